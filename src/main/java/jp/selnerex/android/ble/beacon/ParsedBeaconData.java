/*
 * Turns raw BLE advertising bytes into a beacon record and keeps a rolling RSSI history for it.
 * parse hands a copy of the bytes to AdvertisingDataParser, and a manufacturer-specific entry
 * carrying the COMPANY_ID_APPLE identifier is decoded by fromManufacturerSpecificData into a new
 * instance, which seeds the history with its scan RSSI. A long-lived instance absorbs later
 * sightings through update, which only records samples and marks results stale. getMeanRssi,
 * getAccuracy and getProximity recompute lazily through the inner Statistics object, which writes
 * the outer fields mMeanRssi, mAccuracy, mProximity and mNeedCalc.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

import jp.selnerex.android.ble.AdvertisingDataParser;
import jp.selnerex.android.ble.proximity.ProximityDeterminer;

class ParsedBeaconData extends BeaconId {
    private static final boolean DEBUG           = false;
    private static final boolean VERBOSE         = false;
    private static final boolean VERBOSE_DUMP    = false;
    private static final boolean VERBOSE_DUMP_RAW= false;
    private static final boolean VERBOSE_DUMP_BLD= false;
    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = ParsedBeaconData.class.getSimpleName() + ".";

    private static final int COMPANY_ID_APPLE = 0x004C;

    /**
     * 統計処理クラス
     *
     */
    private class Statistics {
        private static final int RSSI_SHORTWINDOW = 16; // 計算用ウィンドウサイズ(ショート):2の乗数
        private static final int RSSI_BUFSIZE = 64;     // 履歴バッファ保持数:最大:64
        /**
         * Masking with 63 works as a modulo only because RSSI_BUFSIZE is a power of two; a size
         * that is not a power of two would break the indexing.
         */
        private static final int RSSI_IDXMASK = RSSI_BUFSIZE - 1;
        /**
         * mCurrIndex counts every sample ever added and is masked into the buffer, so the newest
         * sample sits at (mCurrIndex - 1) & RSSI_IDXMASK. mLastIndex is mCurrIndex as of the last
         * calculate, so their difference is the number of samples not yet used for the short mean.
         */
        private int mCurrIndex = 0;
        private int mLastIndex = 0;
        private final int[] mRssi = new int[RSSI_BUFSIZE];
        /**
         * リングバッファにRSSIを追加
         *
         * @param rssi
         */
        synchronized void addRssi(int rssi) {
            // A zero reading is dropped entirely and does not mark the results stale.
            if(rssi == 0) {return;}
            final int index = mCurrIndex & RSSI_IDXMASK;
            mRssi[index] = rssi;
            ++mCurrIndex;
            mNeedCalc = true;
        }

        /**
         * 平均値と標準偏差を計算しセット
         */
        synchronized void calculate() {
            long rssi_sum=0, rssi_sq_sum=0;
            // ロングウィンドウ平均
            final int numlong = Math.min(mCurrIndex, RSSI_BUFSIZE);
            // ショートウィンドウ平均
            final int numshort = Math.min(Math.min(mCurrIndex - mLastIndex, RSSI_SHORTWINDOW), numlong);
            // Nothing has been added since the last calculation, so the previous results stay.
            if(numshort == 0) { return; }

            // Example: with mCurrIndex 70 and mLastIndex 60, numlong is 64 and numshort is 10.
            // Walking back from index 69, the first loop sums the 10 newest samples, and the
            // second loop keeps the same running sums to cover the remaining 54, so both windows
            // are read in one pass.
            int i, index = mCurrIndex - 1;
            for(i = 0; i < numshort; ++i) {
                final int val = mRssi[index & RSSI_IDXMASK];
                rssi_sum += val;
                rssi_sq_sum += val * val;
                --index;
            }
            // Integer division truncates toward zero, so samples -77 and -78 give -77. This short
            // mean covers only the samples added since the previous calculate, at most 16 of them.
            final int rssi_short = (int) (rssi_sum / numshort);

            for (; i < numlong; ++i) {
                final int val = mRssi[index & RSSI_IDXMASK];
                rssi_sum += val;
                rssi_sq_sum += val * val;
                --index;
            }
            final double ave = (double)rssi_sum / (double)numlong;
            // Population variance over the long window, taken as the mean of squares minus the
            // squared mean.
            final double var = (double)rssi_sq_sum / (double)numlong - ave*ave;
            final double sdev = Math.sqrt(var);
            final double lower = ave - sdev;
            final double upper = ave + sdev;

            // A second pass drops samples outside one standard deviation of the mean; for example,
            // ave -70 with sdev 5 keeps only -75 to -65. If every sample is dropped, the plain
            // mean is used instead.
            long rssi_sum2 = rssi_sum;
            int numlong2 = numlong;
            index = mCurrIndex - 1;
            for(i = 0; i < numlong; ++i) {
                final int val = mRssi[index & RSSI_IDXMASK];
                if(val < lower || upper < val) {
                    rssi_sum2 -= val;
                    --numlong2;
                }
                --index;
            }
            final double ave2;
            if(0 < numlong2) {
                ave2 = rssi_sum2 / (double)numlong2;
            } else {
                ave2 = ave;
            }

            // mMeanRssi reports the recent short mean, while proximity and accuracy both use the
            // trimmed long mean.
            mMeanRssi = rssi_short;
            mProximity = ProximityDeterminer.determine(mDevice, (int)ave2, mMeasuredPower);
            // Accuracy is 10^((measuredPower - ave2) / 20). With measured power -59 and ave2 -79
            // the exponent is 1, giving 10.0; a signal stronger than the measured power gives a
            // value below 1.
            double distance = ave2 - mMeasuredPower;
            distance /= 20.0d;
            distance = -distance;
            mAccuracy = Math.pow(10.0d, distance);

            // Marks all current samples as consumed, so the next short window starts after them.
            mLastIndex = mCurrIndex;
            mNeedCalc = false;
        }
        /**
         * Resetting the counters is enough to forget old samples: calculate reads only the newest
         * min(mCurrIndex, 64) slots, so stale buffer contents are never reached. The -1 accuracy
         * and Unknown proximity restore the no-data state.
         */
        synchronized void clearHistory() {
            mLastIndex = 0;
            mCurrIndex = 0;
            mAccuracy = -1;
            mMeanRssi = 0;
            mProximity = Beacon.Proximity.Unknown;
            mNeedCalc = false;
        }
    } // private class Statistics

    private final BluetoothDevice   mDevice;
    private int                     mMeasuredPower;
    private final Statistics        mStatistics = new Statistics();
    /**
     * mScanRssi and mScanTime hold only the latest sighting, while mMeanRssi, mAccuracy and
     * mProximity are cached results that stay valid while mNeedCalc is false.
     */
    private int                     mScanRssi;
    private int                     mMeanRssi = 0;
    private double                  mAccuracy = -1;
    private Beacon.Proximity        mProximity = Beacon.Proximity.Unknown;
    private long                    mScanTime;
    private boolean                 mNeedCalc = false;
    /**
     * Set by parse when a service UUID entry is reported after the beacon record exists.
     */
    private boolean                 mServiceUUID = false;

    private ParsedBeaconData (BluetoothDevice device, UUID proximityUuid,
            int major, int minor, int measuredPower, int scanRssi, long scanTime) {
        super(proximityUuid, major, minor);
        this.mDevice = device;
        this.mMeasuredPower = measuredPower;
        this.mScanRssi = scanRssi;
        this.mScanTime = scanTime;
        // The first sighting becomes the first history sample unless its RSSI is zero.
        mStatistics.addRssi(scanRssi);
    }

    BluetoothDevice getDevice() { return this.mDevice; }
    /**
     * Returns true only when o is a ParsedBeaconData whose device equals this one. Two null
     * devices also count as the same, while a null on only one side does not.
     */
    boolean isSameDevice(Object o) {
        if(o != null && o instanceof ParsedBeaconData) {
            BluetoothDevice opbd = ((ParsedBeaconData) o).getDevice();
            if((opbd == null && mDevice != null) || (opbd != null && !opbd.equals(mDevice))) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires both super.equals and isSameDevice to pass, so the same identifiers seen from two
     * different devices give two unequal records.
     */
    @Override public boolean equals(Object o) {
        return super.equals(o) && isSameDevice(o);
    }

    @Override public String toString() {
        // The string is built once and cached in mStr; major and minor are padded to five digits,
        // so 258 appears as 00258.
        if(mStr == null) {
            mStr = String.format("PBeacon[%s:%05d:%05d]%s",
                    mProximityUuid.toString(), getMajor(), getMinor(), mDevice);
        }
        return mStr;
    }

    private String mStr = null;

    /**
     * 新しい広告データがあったときに呼び出す
     * @param newData
     */
    void update(ParsedBeaconData newData) {
        // Old samples were taken against the previous measured power, so history is cleared before
        // the new power is stored and the new RSSI is added.
        if(mMeasuredPower != newData.mMeasuredPower) {
            if(DebugUtils.ERROR_LOG) Log.w(LOG_TAG, LOG_NAME + "update" + " - different measured-power: for "
                    + toString() + "\n"
                    + "  old{mpw:" + mMeasuredPower + ", rssi:" + mScanRssi + ", dev:" + mDevice + "}\n"
                    + "  new{mpw:" + newData.mMeasuredPower + ", rssi:" + newData.mScanRssi + ", dev:" + newData.mDevice + "}"
                    );
            clearHistory();
            mMeasuredPower = newData.mMeasuredPower;
        }
        mScanRssi = newData.mScanRssi;
        mScanTime = newData.mScanTime;
        mStatistics.addRssi(newData.mScanRssi);
    }

    void clearHistory() { mStatistics.clearHistory(); }

    long           getScanTime()      { return mScanTime; }
    int            getMeasuredPower() { return mMeasuredPower; }
    int            getMeanRssi()      {
        // Results are recomputed only when a sample has arrived since the last calculation;
        // otherwise the cached values are returned.
        if(mNeedCalc) { mStatistics.calculate(); }
        return mMeanRssi;
    }
    double         getAccuracy()      {
        if(mNeedCalc) { mStatistics.calculate(); }
        return mAccuracy;
    }
    boolean getServiceUUID()  { return mServiceUUID; }
    Beacon.Proximity getProximity()   {
        if(mNeedCalc) { mStatistics.calculate(); }
        return mProximity;
    }

    static ParsedBeaconData parse(final BluetoothDevice device, final int rssi, byte[] data) {
        // The bytes are copied before parsing, so the parser works on its own array.
        final byte[] advData = new byte[data.length];
        System.arraycopy(data, 0, advData, 0, data.length);
        // A one-element array lets the anonymous listener hand its result back out.
        final ParsedBeaconData[] result = new ParsedBeaconData[1];
        AdvertisingDataParser parser = new AdvertisingDataParser();
        try {
            parser.parse(advData, new AdvertisingDataParser.ParserListener() {
                @Override public void setManufacturerSpecificData(int companyId, byte[] specData) {
                    if (companyId == COMPANY_ID_APPLE) {
                        // A later matching entry overwrites an earlier result.
                        result[0] = fromManufacturerSpecificData(device, specData, rssi);
                    }
                }
                @Override public void setTxPowerLevel(byte level) {
                    // The Tx power level is reported for the device whether or not the packet
                    // holds a beacon.
                    ProximityDeterminer.reportTxPowerLevel(device, level);
                }
                @Override public void setServiceUUID(byte[] serviceUUID) {
                    // Only marks a record that has already been built, so a service UUID reported
                    // before the manufacturer data is not recorded.
                    if (result[0] != null) {
                        result[0].mServiceUUID = true;
                    }
                }
            });
        } catch (Exception e) {
            // 解析不能なBLEパケットなのでまったくスルー
            return null;
        }
        // Null when no matching manufacturer data was found or when decoding rejected it.
        return result[0];
    }

    private static ParsedBeaconData fromManufacturerSpecificData(BluetoothDevice device, byte[] data, int rssi) {
        // [0]     種別
        // [1]     長さ
        // [2-17]  UUID
        // [18-19] Major:16bit
        // [20-21] Minor:16bit
        // [22]    Measured power:1byte
        byte flag       = data[0];
        // The second byte is read as unsigned. A declared length shorter than the bytes after the
        // header, or shorter than 21, rejects the data.
        int length   = 0x00FF & data[1];
        if(length < data.length - 2)                                       { return null; }    // iBeacon 以外
        if(length < 21)                                                    { return null; }    // iBeacon 以外

        int i = 2;
        long l1 = 0;
        // Bytes 2-9 and 10-17 are folded big-endian into the high and low halves of the UUID.
        for(; i < 10; ++i) {l1 <<= 8; l1 |= 0x000000FF & data[i];}
        long l2 = 0;
        for(; i < 18; ++i) {l2 <<= 8; l2 |= 0x000000FF & data[i];}
        final UUID uuid = new UUID(l1, l2);

        // Major and minor are unsigned big-endian 16-bit values, so bytes 0x01 0x02 give 258.
        int major   = ((0x000000FF & data[i]) << 8) | (0x000000FF & data[i + 1]);
        i+=2;
        int minor = ((0x000000FF & data[i]) << 8) | (0x000000FF & data[i + 1]);
        i+=2;
        // Measured power stays a signed byte, so 0xC5 becomes -59.
        int measuredPower = data[i];

        final long scan_time = SdkConfig.elapsedRealtime();
        return new ParsedBeaconData(device, uuid, major, minor, measuredPower, rssi, scan_time);
    }
}
