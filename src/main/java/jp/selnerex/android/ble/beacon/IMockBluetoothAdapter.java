/*
 * Declares the three adapter calls the scanner relies on (enabled check, LE scan start and stop)
 * so a test double can supply them.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;

/**
 * Interface of {@link BluetoothAdapter}.
 * @see DebugUtils#setUseMock(boolean)
 */
interface IMockBluetoothAdapter {
    boolean isEnabled();
    boolean startLeScan(BluetoothAdapter.LeScanCallback lescb);
    void stopLeScan(BluetoothAdapter.LeScanCallback lescb);
}
