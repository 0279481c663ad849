/*
 * Tests how ParsedBeaconData reads iBeacon scan records built by BeaconHost.iBeacon, and how
 * Beacon orders itself by accuracy. Records that are not iBeacon must parse to null, and a new
 * measured power must reset the RSSI history.
 */
package jp.selnerex.android.ble.beacon;

import static jp.selnerex.android.ble.beacon.BeaconHost.UUID_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    private static BluetoothDevice device(String address) {
        return BeaconHost.adapter().getRemoteDevice(address);
    }

    /**
     * Every record here has UUID_A, major 1 and minor 2, so only the device, RSSI and measured
     * power vary.
     */
    private static ParsedBeaconData parse(String address, int rssi, int measuredPower) {
        return ParsedBeaconData.parse(device(address), rssi, BeaconHost.iBeacon(UUID_A, 1, 2, measuredPower));
    }

    @Test
    public void sortByAccuracyPutsUnknownLast() {
        ParsedBeaconData unknown = parse("00:11:22:33:66:01", -60, -59);
        // With the samples cleared there is nothing to estimate from, so this beacon's accuracy is
        // -1, as checked below.
        unknown.clearHistory();
        Beacon last = new Beacon(unknown);
        Beacon far = new Beacon(parse("00:11:22:33:66:02", -80, -59));
        Beacon near = new Beacon(parse("00:11:22:33:66:03", -50, -59));
        List<Beacon> beacons = new ArrayList<>(Arrays.asList(last, far, near));
        // Ascending accuracy puts -50 before -80, and the -1 unknown goes after both instead of
        // first.
        Beacon.sortByAccuracy(beacons);
        assertEquals(Arrays.asList(near, far, last), beacons);
        assertEquals(-1, last.getAccuracy(), 0);
    }

    @Test
    public void iBeaconRecordGivesBigEndianIdsAndSignedMeasuredPower() {
        UUID uuid = UUID.fromString("f0e1d2c3-b4a5-9687-7869-5a4b3c2d1e0f");
        ParsedBeaconData data = ParsedBeaconData.parse(device("00:11:22:33:66:04"), -60,
                BeaconHost.iBeacon(uuid, 0x1234, 0xABCD, -59));
        assertEquals(uuid, data.getUuid());
        assertEquals(0x1234, data.getMajor());
        assertEquals(0xABCD, data.getMinor());
        assertEquals(-59, data.getMeasuredPower());
    }

    @Test
    public void otherRecordsGiveNothing() {
        BluetoothDevice device = device("00:11:22:33:66:05");
        byte[] otherCompany = BeaconHost.iBeacon(UUID_A, 1, 2, -59);
        // Byte 5 is the low byte of the company id 0x004C that follows type 0xFF, so changing it
        // makes the record another company's.
        otherCompany[5] = 0x75;
        assertNull(ParsedBeaconData.parse(device, -60, otherCompany));
        byte[] shortLength = BeaconHost.iBeacon(UUID_A, 1, 2, -59);
        // Byte 8 is the iBeacon payload length 0x15 (21). At 0x14 the record is rejected.
        shortLength[8] = 0x14;
        assertNull(ParsedBeaconData.parse(device, -60, shortLength));
        // Twenty bytes end partway through the UUID.
        assertNull(ParsedBeaconData.parse(device, -60, Arrays.copyOf(BeaconHost.iBeacon(UUID_A, 1, 2, -59), 20)));
        // Only flags and a zero terminator, with no manufacturer data at all.
        assertNull(ParsedBeaconData.parse(device, -60, new byte[] {2, 0x01, 0x06, 0}));
    }

    @Test
    public void newMeasuredPowerDropsTheOlderSamples() {
        ParsedBeaconData data = parse("00:11:22:33:66:06", -80, -59);
        // The -65 sample has a different measured power. If the -80 sample were kept, the mean
        // would be -65; the expected -50 shows the history was dropped.
        data.update(parse("00:11:22:33:66:06", -50, -65));
        assertEquals(-65, data.getMeasuredPower());
        assertEquals(-50, data.getMeanRssi());
    }
}
