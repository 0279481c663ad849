/*
 * Tests the advertising-data parser against hand-built length/type/value byte arrays. A listener
 * records each callback as a string, so one list comparison checks which structures were reported,
 * in what order and with what decoded values.
 */
package jp.selnerex.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdvertisingDataParserTest {
    /**
     * Callback log in arrival order, filled by the listener below and compared whole by the tests.
     */
    private final List<String> seen = new ArrayList<>();
    private final AdvertisingDataParser.ParserListener listener = new AdvertisingDataParser.ParserListener() {
        @Override public void setManufacturerSpecificData(int companyId, byte[] data) {
            seen.add("maker:" + companyId + ":" + Arrays.toString(data));
        }
        @Override public void setTxPowerLevel(byte level) {
            seen.add("tx:" + level);
        }
        @Override public void setServiceUUID(byte[] uuid) {
            seen.add("uuid:" + Arrays.toString(uuid));
        }
    };

    @Test
    public void parseHandsOnSupportedStructuresAndStopsAtZeroLength() throws IOException {
        byte[] uuid = new byte[16];
        uuid[0] = 1;
        uuid[15] = 16;
        byte[] data = new byte[40];
        // Flags (type 0x01) and a short name (type 0x09) come first and must produce no callback.
        // Then TX power -12 (type 0x0A), then the header of a 17-byte structure: type 0x07 plus
        // the 16 UUID bytes copied in next.
        System.arraycopy(new byte[] {2, 0x01, 0x06, 3, 0x09, 'a', 'b', 2, 0x0A, -12, 17, 0x07}, 0, data, 0, 12);
        System.arraycopy(uuid, 0, data, 12, 16);
        // Length 6 covers type 0xFF, company bytes 0x34 0x12 (read little-endian as 0x1234) and
        // data 1, 2, 3. The 0 at index 35 ends parsing, so the later TX power 5 must never be
        // reported.
        System.arraycopy(new byte[] {6, (byte) 0xFF, 0x34, 0x12, 1, 2, 3, 0, 2, 0x0A, 5}, 0, data, 28, 11);
        new AdvertisingDataParser().parse(data, listener);
        assertEquals(Arrays.asList("tx:-12", "uuid:" + Arrays.toString(uuid), "maker:" + 0x1234 + ":[1, 2, 3]"), seen);
    }

    @Test
    public void truncatedDataThrows() {
        AdvertisingDataParser parser = new AdvertisingDataParser();
        // The length claims six bytes but only four follow.
        assertThrows(IOException.class, () -> parser.parse(new byte[] {6, (byte) 0xFF, 0x4C, 0x00, 1}, listener));
        assertThrows(IOException.class, () -> parser.parse(new byte[] {4, 0x09, 'a'}, listener));
        // This structure fills the array exactly with no zero length after it, and it is still
        // expected to throw.
        assertThrows(IOException.class, () -> parser.parse(new byte[] {2, 0x01, 0x06}, listener));
    }
}
