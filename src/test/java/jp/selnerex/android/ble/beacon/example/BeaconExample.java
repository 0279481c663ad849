/*
 * Shows the SDK used as an app would use it, with Robolectric standing in for the device. The host
 * sets up a Bluetooth LE adapter that is switched on. The app makes a manager, sets a listener
 * that prints every callback, and starts monitoring and ranging one region. Advertisements are
 * then handed straight to the SDK's scan callbacks. The test waits for the first callback before
 * advertising, sleeps so reports can arrive, and stops both uses at the end.
 */
package jp.selnerex.android.ble.beacon.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.selnerex.android.ble.beacon.Beacon;
import jp.selnerex.android.ble.beacon.BeaconHost;
import jp.selnerex.android.ble.beacon.BeaconLocationListener;
import jp.selnerex.android.ble.beacon.BeaconLocationManager;
import jp.selnerex.android.ble.beacon.BeaconRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it: monitor and range one region and print every callback. Robolectric
 * plays the device; the beacons are advertisements handed to the scan callback the SDK registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample {
    private static final UUID OFFICE = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
    private static final UUID ELSEWHERE = UUID.fromString("abcdef01-2345-6789-abcd-ef0123456789");

    @Test
    public void run() throws Exception {
        // The host's part: a device with Bluetooth LE, switched on.
        Application app = RuntimeEnvironment.getApplication();
        // Without this feature the manager constructor throws.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, starting would only produce Bluetooth-off failures.
        shadowOf(adapter).setEnabled(true);

        // The app's part.
        CountDownLatch started = new CountDownLatch(1);
        BeaconLocationManager manager = new BeaconLocationManager(app);
        manager.setListener(new BeaconLocationListener() {
            @Override public void notifyStartedMonitoringForRegion(BeaconLocationManager m, BeaconRegion region) {
                System.out.println("started monitoring " + region.getIdentifier());
                started.countDown();
            }
            @Override public void notifyEnterRegion(BeaconLocationManager m, BeaconRegion region) {
                System.out.println("entered " + region.getIdentifier());
            }
            @Override public void notifyExitRegion(BeaconLocationManager m, BeaconRegion region) {
                System.out.println("exited " + region.getIdentifier());
            }
            @Override public void failedMonitoringForRegion(BeaconLocationManager m, BeaconRegion region,
                    BeaconLocationManager.Error error) {
                System.out.println("monitoring failed " + region.getIdentifier() + ": " + error.getErrorCode());
            }
            @Override public void notifyRangeBeaconsInRegion(BeaconLocationManager m, ArrayList<Beacon> beacons,
                    BeaconRegion region) {
                System.out.println("ranged " + region.getIdentifier() + ":");
                for (Beacon b : beacons) {
                    System.out.printf("  major %d minor %d: %s, %.2f m, RSSI %d%n",
                            b.getMajor(), b.getMinor(), b.getProximity(), b.getAccuracy(), b.getRssi());
                }
            }
            @Override public void failedRangingBeaconsInRegion(BeaconLocationManager m, BeaconRegion region,
                    BeaconLocationManager.Error error) {
                System.out.println("ranging failed " + region.getIdentifier() + ": " + error.getErrorCode());
            }
            @Override public void notifyDeterminedStateForRegion(BeaconLocationManager m, BeaconRegion.RegionState state,
                    BeaconRegion region) {
                System.out.println("state of " + region.getIdentifier() + ": " + state);
            }
        });
        // Giving only a UUID makes the region take every major and minor under it.
        BeaconRegion office = new BeaconRegion(OFFICE, "office");
        manager.startMonitoringForRegion(office);
        manager.startRangingBeaconsInRegion(office);

        // The beacons' part: two of the region and one of another UUID advertise.
        started.await(5, TimeUnit.SECONDS);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // Two office beacons at -52 and -72, so ranging should list minor 1 before minor 2.
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -52, BeaconHost.iBeacon(OFFICE, 1, 1, -59));
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -72, BeaconHost.iBeacon(OFFICE, 1, 2, -59));
            // A beacon of another UUID; the office region ignores it.
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:03"), -40, BeaconHost.iBeacon(ELSEWHERE, 1, 1, -59));
        }
        // Real time for the SDK thread to handle the advertisements and print its reports.
        Thread.sleep(2500);
        manager.stopRangingBeaconsInRegion(office);
        // With both uses stopped, the region no longer keeps a scan running.
        manager.stopMonitoringForRegion(office);
    }
}
