/*
 * Checks how ProximityDeterminer turns a signal strength and measured power into a Proximity,
 * first with no reported transmit level, then after reportTxPowerLevel records one. Devices come
 * from address strings on the Robolectric adapter.
 */
package jp.selnerex.android.ble.proximity;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import jp.selnerex.android.ble.beacon.Beacon.Proximity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProximityDeterminerTest {
    private final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    @Test
    public void withoutTxPowerTheMarginOverMeasuredPowerDecides() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:77:01");
        // RSSI minus measured power is +10 here, giving Immediate; +9 and -10 give Near, and -11
        // gives Far.
        assertEquals(Proximity.Immediate, ProximityDeterminer.determine(device, -49, -59));
        assertEquals(Proximity.Near, ProximityDeterminer.determine(device, -50, -59));
        assertEquals(Proximity.Near, ProximityDeterminer.determine(device, -69, -59));
        assertEquals(Proximity.Far, ProximityDeterminer.determine(device, -70, -59));
    }

    /** Level -6 expects measured power -69; at -59 the standard bounds 53/73/99 become 43/63/89. */
    @Test
    public void reportedTxPowerUsesThePathLossTableUnderEitherAddress() {
        ProximityDeterminer.reportTxPowerLevel(adapter.getRemoteDevice("12:34:56:78:9A:02"), (byte) -6);
        // The second address differs from the reported one only in the top two bits of the first
        // octet (0x12 against 0xD2), yet must give the same results.
        for (String address : new String[] {"12:34:56:78:9A:02", "D2:34:56:78:9A:02"}) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            assertEquals(Proximity.Immediate, ProximityDeterminer.determine(device, -49, -59));
            assertEquals(Proximity.Near, ProximityDeterminer.determine(device, -50, -59));
            assertEquals(Proximity.Near, ProximityDeterminer.determine(device, -69, -59));
            assertEquals(Proximity.Far, ProximityDeterminer.determine(device, -95, -59));
            // -95 is the weakest Far reading; one dB weaker gives Unknown.
            assertEquals(Proximity.Unknown, ProximityDeterminer.determine(device, -96, -59));
        }
    }
}
