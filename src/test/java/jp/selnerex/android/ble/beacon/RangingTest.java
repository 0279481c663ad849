/*
 * Tests ranging of one region (UUID_A, major 7) that setUp starts and settles before each test.
 * Advertisements from BeaconHost become lists of Beacon that RecordingListener collects. The tests
 * check which beacons are listed, their order, averaged RSSI, expiry, Parcel round trips and the
 * RSSI averaging window.
 */
package jp.selnerex.android.ble.beacon;

import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_A;
import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangingTest {
    private static final String NEAR = "00:11:22:33:55:01";
    private static final String FAR = "00:11:22:33:55:02";
    private BeaconHost host;
    private final RecordingListener listener = new RecordingListener();
    private BeaconLocationManager manager;
    private final BeaconRegion region = new BeaconRegion(UUID_A, 7, "r");

    @Before
    public void setUp() throws Exception {
        host = new BeaconHost();
        manager = host.manager(listener);
        manager.startRangingBeaconsInRegion(region);
        // Ranging must be registered on the SDK thread before any test hands in advertisements.
        BeaconHost.settle();
    }

    @Test
    public void rangingReportsTheRegionsBeaconsNearestFirstUntilTheyExpire() throws Exception {
        assertTrue(manager.getRangedRegions().contains(region));
        assertFalse(manager.getRangedRegions().contains(new BeaconRegion(UUID_A, 7, "other")));
        // FAR sends minor 2 at -75 and -76, and NEAR sends minor 1 at -50, -52 and -51. Major 8
        // and UUID_B fall outside the region and must not be listed.
        host.scan(FAR, UUID_A, 7, 2, -75);
        host.scan(FAR, UUID_A, 7, 2, -76);
        host.scan(NEAR, UUID_A, 7, 1, -50);
        host.scan(NEAR, UUID_A, 7, 1, -52);
        host.scan(NEAR, UUID_A, 7, 1, -51);
        host.scan(NEAR, UUID_A, 8, 1, -40);
        host.scan(NEAR, UUID_B, 7, 1, -40);

        ArrayList<Beacon> beacons = listener.awaitRange(1);
        assertEquals(2, beacons.size());
        Beacon near = beacons.get(0);
        assertEquals(1, near.getMinor());
        assertEquals(Beacon.Proximity.Near, near.getProximity());
        assertEquals(0.40, near.getAccuracy(), 0.005);
        // The mean of -50, -52 and -51 is -51.
        assertEquals(-51, near.getRssi());
        Beacon far = beacons.get(1);
        assertEquals(2, far.getMinor());
        assertEquals(Beacon.Proximity.Far, far.getProximity());
        assertEquals(6.68, far.getAccuracy(), 0.005);
        // The mean of -75 and -76 is -75.5, reported as -75.
        assertEquals(-75, far.getRssi());

        // After eleven seconds without sightings both beacons expire and an empty list is
        // reported. During the 1.5 s real-time wait after that, no further report may arrive.
        BeaconHost.advance(11000);
        BeaconHost.await(() -> listener.ranges().get(listener.ranges().size() - 1).isEmpty());
        int reports = listener.ranges().size();
        Thread.sleep(1500);
        assertEquals(reports, listener.ranges().size());

        manager.stopRangingBeaconsInRegion(region);
        assertTrue(manager.getRangedRegions().isEmpty());
        BeaconHost.await(() -> !host.scanning());
    }

    @Test
    public void rangedBeaconSurvivesAParcelRoundTrip() throws Exception {
        host.scan(NEAR, UUID_A, 7, 1, -50);
        Beacon beacon = listener.awaitRange(1).get(0);
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Beacon copy = Beacon.CREATOR.createFromParcel(parcel);
        assertEquals(beacon, copy);
        // Equal copies must also hash alike, so a set keeps one of them.
        assertEquals(1, new HashSet<>(Arrays.asList(beacon, copy)).size());
        assertEquals(7, copy.getMajor());
        assertEquals(1, copy.getMinor());
        assertEquals(beacon.getProximity(), copy.getProximity());
        assertEquals(beacon.getAccuracy(), copy.getAccuracy(), 0);
        assertEquals(beacon.getRssi(), copy.getRssi());
    }

    @Test
    public void meanRssiIsTheShortWindowSinceTheLastReport() throws Exception {
        for (int i = 0; i < 20; i++) {
            host.scan(NEAR, UUID_A, 7, 1, -80);
        }
        assertEquals(-80, listener.awaitRange(1).get(0).getRssi());
        for (int i = 0; i < 4; i++) {
            host.scan(NEAR, UUID_A, 7, 1, -50);
        }
        int next = listener.ranges().size() + 1;
        assertEquals(-50, listener.awaitRange(next).get(0).getRssi());
    }
}
