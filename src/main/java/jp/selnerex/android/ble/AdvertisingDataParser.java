/*
 * Walks a byte array of advertising structures, each a length byte followed by a type byte and
 * payload, and passes recognized fields to a ParserListener: 128-bit service UUID bytes, TX power
 * level, and manufacturer-specific data split into a little-endian company identifier and payload.
 * Types it does not handle, payloads of the wrong size, or a null listener leave the payload
 * unread, and it is then skipped using the remaining length. Parsing ends at the first zero length
 * byte; reading past the array's end instead throws EOFException.
 */
package jp.selnerex.android.ble;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Advertising Data parser.
 */
public class AdvertisingDataParser {
    private static final String LOG_NAME = AdvertisingDataParser.class.getSimpleName();

    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_INCOMPLETE16    = 0x02;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE16      = 0x03;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE32      = 0x05;
    private static final int AD_TYPE_SERVICE_CLASS_UUID_COMPLETE128     = 0x07;
    private static final int AD_TYPE_LOCAL_NAME_SHORTENED = 0x08;
    private static final int AD_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int AD_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    public static interface ParserListener {
        void setManufacturerSpecificData(int companyId, byte[] data);
        void setTxPowerLevel(byte tx_power_level);
        void setServiceUUID(byte[] uuid_bytes);
    }

    /**
     * Parses advertising data.
     * @param data AdvertisingData specified in GAP.
     * @param listener data setter interface.
     * @throws IOException when the data ends unexpectedly.
     */
    public void parse(byte[] data, ParserListener listener) throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
        int length;
        // The length counts the type byte plus the payload, e.g. bytes 02 0A F4 give length 2,
        // type 0x0A and one payload byte, a TX power of -12.
        while ((length = din.readUnsignedByte()) >= 1) {
            // Masking keeps the type unsigned, so 0xFF can match the manufacturer-specific
            // constant.
            final int ad_type = 0xFF & din.readByte();
            // Drops the type byte already read, so length now counts only the payload.
            length--;
            switch (ad_type) {
            case AD_TYPE_SERVICE_CLASS_UUID_COMPLETE128:
                if (length > 1 && listener != null) {
                    // Set ServiceUUID.
                    listener.setServiceUUID(readBytes(din, length));
                    // Zero marks the payload as consumed so the skip below does not eat into the
                    // next structure.
                    length = 0;
                }
                break;
            case AD_TYPE_TX_POWER_LEVEL:
                if (length == 1 && listener != null) {
                    // Set TxPowerLevel.
                    listener.setTxPowerLevel(din.readByte());
                    length = 0;
                }
                break;
            case AD_TYPE_MANUFACTURER_SPECIFIC_DATA:
                // More than two bytes are required: two for the company identifier and at least
                // one payload byte; length 5 yields the identifier plus 3 data bytes.
                if (length > 2 && listener != null) {
                    // Little-endian company identifier precedes the payload.
                    int companyAssignedNumber = readUnsignedShortLE(din);
                    // Set ManufacturerSpecificData.
                    listener.setManufacturerSpecificData(
                            companyAssignedNumber,
                            readBytes(din, length - 2));
                    length = 0;
                }
                break;
            default:
                // Unsupported AdvertisingData.
                break;
            }
            // Positive only when the payload was left unread, so the stream moves to the next
            // length byte.
            if (0 < length) {
                ensureSkip(din, length);
            }
        }
    }

    /**
     * Reads bytes.
     * @param in
     * @param length
     * @return byte array.
     * @throws IOException
     */
    private byte [] readBytes(InputStream in, int length) throws IOException {
        byte [] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // A result of -1 means the stream ended before the requested count.
            int data = in.read();
            if (data == -1) {
                throw new IOException("Unexpected EOF.");
            }
            result[i] = (byte)(0xFF & data); 
        }
        return result;
    }

    /**
     * Reads unsigned 16bit little-endian value.
     * @param din DataInputStream
     * @return integer value.
     * @throws IOException
     */
    private int readUnsignedShortLE(DataInputStream din) throws IOException {
        byte low = din.readByte();
        byte high = din.readByte();
        // Low byte first, e.g. 0x4C then 0x00 gives 0x004C, which is 76.
        return ((0xFF & high) << 8)| (0xFF & low);
    }

    /**
     * Skips bytes.
     * @param din DataInputStream
     * @param count bytes to skip.
     * @throws IOException
     */
    private void ensureSkip(DataInputStream din, int count) throws IOException {
        // skipBytes may skip fewer bytes at the end of the data, so a short count is treated as
        // truncated input.
        int skipped = din.skipBytes(count);
        if (skipped != count) {
            throw new EOFException("Unexpected EOF.");
        }
    }
}
