/*
 * Checks what BeaconRegion accepts, that parceling keeps its ids and notify flags, and how an id
 * built from a region selects beacons. The last test checks BeaconId.covers and a ScanFilter
 * holding the same id against the same expectations, so the two must agree.
 */
package jp.selnerex.android.ble.beacon;

import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_A;
import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconRegionTest {

    @Test
    public void constructorRejectsMissingAndOutOfRangeValues() {
        // A region given only a UUID reports DEFAULT as its major, and one given a major reports
        // DEFAULT as its minor.
        assertEquals(BeaconRegion.DEFAULT, new BeaconRegion(UUID_A, "uuid").getMajor());
        assertEquals(BeaconRegion.DEFAULT, new BeaconRegion(UUID_A, 0, "major").getMinor());
        assertEquals(65535, new BeaconRegion(UUID_A, 65535, 65535, "one").getMinor());
        assertThrows(NullPointerException.class, () -> new BeaconRegion(null, "x"));
        assertThrows(NullPointerException.class, () -> new BeaconRegion(UUID_A, null));
        // 65535 passes, while 65536 and -2 fail, so explicit ids must lie in 0..65535.
        assertThrows(IllegalArgumentException.class, () -> new BeaconRegion(UUID_A, 65536, "x"));
        assertThrows(IllegalArgumentException.class, () -> new BeaconRegion(UUID_A, -2, "x"));
        assertThrows(IllegalArgumentException.class, () -> new BeaconRegion(UUID_A, 1, 65536, "x"));
        // A minor cannot be given while the major is left as DEFAULT.
        assertThrows(IllegalArgumentException.class, () -> new BeaconRegion(UUID_A, BeaconRegion.DEFAULT, 5, "x"));
    }

    @Test
    public void parcelRoundTripKeepsEveryFieldAndFlag() {
        BeaconRegion region = new BeaconRegion(UUID_A, 3, 4, "r");
        // Each flag is set so the copy's getters show that all three travel through the parcel.
        region.setNotifyOnEntry(false);
        region.setNotifyOnExit(false);
        region.setNotifyEntryStateOnDisplay(true);
        Parcel parcel = Parcel.obtain();
        region.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        BeaconRegion copy = BeaconRegion.CREATOR.createFromParcel(parcel);
        assertEquals(region, copy);
        assertEquals(UUID_A, copy.getUuid());
        assertEquals(3, copy.getMajor());
        assertEquals(4, copy.getMinor());
        assertEquals("r", copy.getIdentifier());
        assertFalse(copy.getNotifyOnEntry());
        assertFalse(copy.getNotifyOnExit());
        assertTrue(copy.getNotifyEntryStateOnDisplay());
    }

    /** Rows: region; then whether it takes beacons A:3:4, A:3:100, A:5:20 and B:3:4. */
    @Test
    public void filtersTakeTheWholeUuidAMajorGroupOrOneBeacon() {
        // Each row lists a region, then what it takes: the UUID-only row takes every UUID_A
        // beacon, the major row only major 3, and the full row only A:3:4. None takes UUID_B.
        Object[][] rows = {
            {new BeaconRegion(UUID_A, "uuid"), true, true, true, false},
            {new BeaconRegion(UUID_A, 3, "group"), true, true, false, false},
            {new BeaconRegion(UUID_A, 3, 4, "one"), true, false, false, false},
        };
        BeaconId[] beacons = {
            new BeaconId(UUID_A, 3, 4), new BeaconId(UUID_A, 3, 100), new BeaconId(UUID_A, 5, 20), new BeaconId(UUID_B, 3, 4),
        };
        for (Object[] row : rows) {
            BeaconRegion region = (BeaconRegion) row[0];
            // The id carries the region's DEFAULT parts unchanged, and the expected columns show
            // those parts acting as wildcards.
            BeaconId id = new BeaconId(region.getUuid(), region.getMajor(), region.getMinor());
            ScanFilter filter = new ScanFilter();
            filter.add(id);
            for (int i = 0; i < beacons.length; i++) {
                String what = region.getIdentifier() + " takes " + i;
                // The expected value sits one column to the right of the beacon index, since
                // column 0 holds the region.
                assertEquals(what, row[i + 1], id.covers(beacons[i]));
                assertEquals(what, row[i + 1], filter.matches(beacons[i]));
            }
        }
    }
}
