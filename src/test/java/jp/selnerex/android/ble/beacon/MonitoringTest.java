/*
 * Drives region monitoring end to end under Robolectric. BeaconHost feeds advertisements and moves
 * the clock, and RecordingListener records the callbacks. The tests check the order of started,
 * state, enter and exit events and when the shared scan starts and stops. They also cover the
 * failures reported for Bluetooth off and for a half-hour timeout, and how several managers share
 * regions. BeaconHost.settle and BeaconHost.await are used to wait for the SDK's own thread before
 * asserting.
 */
package jp.selnerex.android.ble.beacon;

import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_A;
import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private static final String DEVICE = "00:11:22:33:44:01";
    private BeaconHost host;
    private final RecordingListener listener = new RecordingListener();
    private BeaconLocationManager manager;

    @Before
    public void setUp() throws Exception {
        // A new host resets the SDK's static agent and the held managers, so each test starts as a
        // new process would.
        host = new BeaconHost();
        manager = host.manager(listener);
    }

    @Test
    public void availabilityFollowsTheBluetoothLeFeature() {
        assertTrue(BeaconLocationManager.isRegionMonitoringAvailable(host.app));
        assertTrue(BeaconLocationManager.isRangingAvailable(host.app));
        shadowOf(host.app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
        assertFalse(BeaconLocationManager.isRegionMonitoringAvailable(host.app));
        assertFalse(BeaconLocationManager.isRangingAvailable(host.app));
        // Without the BLE feature, constructing a manager throws rather than giving an unusable
        // one.
        assertThrows(RuntimeException.class, () -> new BeaconLocationManager(host.app));
    }

    @Test
    public void monitoringReportsOutsideEnterInsideExit() throws Exception {
        BeaconRegion region = new BeaconRegion(UUID_A, 1, "r");
        manager.startMonitoringForRegion(region);
        listener.await("started:r");
        assertTrue(manager.getMonitoredRegions().contains(region));
        assertFalse(manager.getMonitoredRegions().contains(new BeaconRegion(UUID_A, 1, "other")));
        // Three seconds with no matching sighting is enough for the first state to be Outside.
        BeaconHost.advance(3000);
        listener.await("state:Outside:r");

        // A different UUID and a different major are ignored. settle lets both be handled before
        // the unchanged event list is checked.
        host.scan(DEVICE, UUID_B, 1, 1, -60);
        host.scan(DEVICE, UUID_A, 2, 1, -60);
        BeaconHost.settle();
        assertEquals(Arrays.asList("started:r", "state:Outside:r"), listener.events());

        // Any minor matches, since the region fixes only UUID_A and major 1.
        host.scan(DEVICE, UUID_A, 1, 7, -60);
        listener.await("state:Inside:r");
        // Eleven seconds without a sighting produce exit then Outside, after the earlier enter and
        // Inside.
        BeaconHost.advance(11000);
        assertEquals(Arrays.asList("started:r", "state:Outside:r", "enter:r", "state:Inside:r", "exit:r",
                "state:Outside:r"), listener.await("exit:r"));

        manager.stopMonitoringForRegion(region);
        assertTrue(manager.getMonitoredRegions().isEmpty());
        // Stopping the only region also removes the scan callback, which can happen after the call
        // returns.
        BeaconHost.await(() -> !host.scanning());
    }

    @Test
    public void firstSightingGivesInsideOnlyAndFlagsSilenceEnterAndExit() throws Exception {
        BeaconRegion region = new BeaconRegion(UUID_A, 1, 2, "r");
        region.setNotifyOnEntry(false);
        region.setNotifyOnExit(false);
        manager.startMonitoringForRegion(region);
        listener.await("started:r");
        host.scan(DEVICE, UUID_A, 1, 2, -60);
        listener.await("state:Inside:r");
        BeaconHost.advance(11000);
        listener.await("state:Outside:r");
        host.scan(DEVICE, UUID_A, 1, 2, -60);
        BeaconHost.await(() -> Collections.frequency(listener.events(), "state:Inside:r") == 2);
        assertEquals(Arrays.asList("started:r", "state:Inside:r", "state:Outside:r", "state:Inside:r"),
                listener.events());
    }

    @Test
    public void requestStateAnswersOnceAndStopsItsScan() throws Exception {
        BeaconRegion seen = new BeaconRegion(UUID_A, "seen");
        manager.requestStateForRegion(seen);
        BeaconHost.settle();
        assertTrue(host.scanning());
        host.scan(DEVICE, UUID_A, 3, 4, -60);
        assertEquals(Arrays.asList("state:Inside:seen"), listener.await("state:Inside:seen"));
        BeaconHost.await(() -> !host.scanning());

        // An unseen region is answered Outside after three seconds, and that scan is stopped too.
        manager.requestStateForRegion(new BeaconRegion(UUID_B, "unseen"));
        BeaconHost.settle();
        assertTrue(host.scanning());
        BeaconHost.advance(3000);
        listener.await("state:Outside:unseen");
        BeaconHost.await(() -> !host.scanning());
    }

    @Test
    public void bluetoothOffAtStartFailsMonitoringAndRanging() throws Exception {
        // The adapter is off before anything starts, so no scan is ever registered.
        shadowOf(host.adapter).setEnabled(false);
        BeaconRegion region = new BeaconRegion(UUID_A, "r");
        manager.startMonitoringForRegion(region);
        manager.startRangingBeaconsInRegion(region);
        // Both the monitoring and ranging failures carry the Bluetooth-off error.
        listener.await("failedMonitoring:r:" + BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
        listener.await("failedRanging:r:" + BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
        assertFalse(host.scanning());
    }

    @Test
    public void bluetoothTurnedOffStopsEveryRegion() throws Exception {
        manager.startMonitoringForRegion(new BeaconRegion(UUID_A, "mon"));
        manager.startRangingBeaconsInRegion(new BeaconRegion(UUID_B, "rng"));
        listener.await("started:mon");
        // Ensures the ranging start has been handled before the broadcast, so both regions are
        // running and each gets its own failure.
        BeaconHost.settle();
        host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // A STATE_OFF broadcast fails every running region with code -2 and empties both region
        // lists.
        listener.await("failedMonitoring:mon:-2");
        listener.await("failedRanging:rng:-2");
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertTrue(manager.getRangedRegions().isEmpty());
        BeaconHost.await(() -> !host.scanning());
    }

    @Test
    public void scanningHalfAnHourWithoutNewStartTimesOut() throws Exception {
        manager.startMonitoringForRegion(new BeaconRegion(UUID_A, "r"));
        listener.await("started:r");
        // Half an hour with no new start fails the running region with the timeout error and ends
        // the scan.
        BeaconHost.advance(30 * 60 * 1000);
        listener.await("failedMonitoring:r:" + BeaconLocationManager.Error.ERROR_TIMEOUT);
        BeaconHost.await(() -> !host.scanning());
    }

    @Test
    public void aStoppedScanDoesNotTimeOutLater() throws Exception {
        BeaconRegion first = new BeaconRegion(UUID_A, "first");
        manager.startMonitoringForRegion(first);
        listener.await("started:first");
        manager.stopMonitoringForRegion(first);
        BeaconHost.await(() -> !host.scanning());
        // The SDK's thread is busy while half an hour passes and the next region starts.
        CountDownLatch busy = new CountDownLatch(1);
        BeaconHost.sdkHandler().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        BeaconHost.advance(30 * 60 * 1000);
        manager.startMonitoringForRegion(new BeaconRegion(UUID_A, "next"));
        busy.countDown();
        listener.await("started:next");
        BeaconHost.settle();
        assertFalse(listener.events().contains("failedMonitoring:next:" + BeaconLocationManager.Error.ERROR_TIMEOUT));
        assertTrue(host.scanning());
    }

    @Test
    public void restartedRegionKeepsItsStateWhenTheReplacedEntrysCheckRuns() throws Exception {
        BeaconRegion region = new BeaconRegion(UUID_A, 1, "r");
        // Starting the same region twice reports started twice. After the sighting, three more
        // seconds must not produce an Outside state for either start.
        manager.startMonitoringForRegion(region);
        manager.startMonitoringForRegion(region);
        BeaconHost.await(() -> Collections.frequency(listener.events(), "started:r") == 2);
        host.scan(DEVICE, UUID_A, 1, 1, -60);
        listener.await("state:Inside:r");
        BeaconHost.advance(3000);
        BeaconHost.settle();
        assertEquals(Arrays.asList("started:r", "started:r", "state:Inside:r"), listener.events());
    }

    /**
     * The second manager sees the region the first one started, so monitored regions are shared
     * between managers. Each manager with a listener hears the callbacks.
     */
    @Test
    public void everyListeningManagerIsToldAndTheLastToLeaveStopsMonitoring() throws Exception {
        RecordingListener other = new RecordingListener();
        BeaconLocationManager second = host.manager(other);
        manager.startMonitoringForRegion(new BeaconRegion(UUID_A, "r"));
        listener.await("started:r");
        other.await("started:r");

        // Clearing one listener leaves the region running while another manager still listens.
        // Clearing the last one removes it and stops the scan.
        manager.setListener(null);
        BeaconHost.settle();
        assertEquals(1, second.getMonitoredRegions().size());
        second.setListener(null);
        BeaconHost.settle();
        assertTrue(second.getMonitoredRegions().isEmpty());
        BeaconHost.await(() -> !host.scanning());
    }

    @Test
    public void screenOnReportsInsideOnceForRegionsThatAskForIt() throws Exception {
        BeaconRegion flagged = new BeaconRegion(UUID_A, 1, "flagged");
        flagged.setNotifyEntryStateOnDisplay(true);
        manager.startMonitoringForRegion(flagged);
        manager.startMonitoringForRegion(new BeaconRegion(UUID_A, 2, "plain"));
        listener.await("started:plain");
        host.scan(DEVICE, UUID_A, 1, 1, -60);
        host.scan(DEVICE, UUID_A, 2, 1, -60);
        listener.await("state:Inside:flagged");
        listener.await("state:Inside:plain");

        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BeaconHost.await(() -> Collections.frequency(listener.events(), "state:Inside:flagged") == 2);
        BeaconHost.settle();
        assertEquals(1, Collections.frequency(listener.events(), "state:Inside:plain"));
    }

    @Test
    public void logCanBeSilenced() {
        try {
            BeaconLocationManager.Config.setLogEnabled(false);
            manager.startMonitoringForRegion(new BeaconRegion(UUID_A, "quiet"));
            assertTrue(ShadowLog.getLogsForTag("BeaconSdk").isEmpty());
        } finally {
            // The flag is restored in finally so a failed assertion cannot leave logging off for
            // later tests. The "loud" start then shows that logs under the BeaconSdk tag resume.
            BeaconLocationManager.Config.setLogEnabled(true);
        }
        manager.startMonitoringForRegion(new BeaconRegion(UUID_A, "loud"));
        assertTrue(ShadowLog.getLogsForTag("BeaconSdk").stream().anyMatch(l -> l.msg.contains("startMonitor(loud)")));
    }
}
