package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * This class represents a beacon.
 */
public class Beacon implements Parcelable {
    private static final boolean DEBUG = DebugUtils.DEBUG;
    private static final boolean VERBOSE = false;
    private static final String LOG_TAG = DebugUtils.LOG_TAG;
    private static final String LOG_NAME = Beacon.class.getSimpleName() + ".";

    /**
     * Proximity value of Beacon. 
     */
    public enum Proximity {
        /** The proximity is unknown. */
        Unknown,
        /** The device is immediate to contact. */
        Immediate,
        /** The device is near to contact. */
        Near,
        /** The device is far to contact. */
        Far,
    }

    private final BluetoothDevice mDevice;
    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private Proximity mProximity;
    /**
     * -1 marks an unknown accuracy. The comparator sorts any negative value last.
     */
    private double mAccuracy = -1;
    private int mdBm;
    private long mScanTime;
    private int mRssiAverage;

    /**
     * Constructor.
     * @param device {@link BluetoothDevice}
     * @param uuid UUID of the beacon.
     * @param major Major of the beacon.
     * @param minor Minor of the beacon.
     */
    private Beacon(BluetoothDevice device, UUID uuid, int major, int minor) {
        mDevice = device;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
    }
    /* package */ Beacon(ParsedBeaconData bd) {
        this(bd.getDevice(), bd.getUuid(), bd.getMajor(), bd.getMinor());
        mRssiAverage = bd.getMeanRssi();
        mProximity = bd.getProximity();
        mAccuracy = bd.getAccuracy();
        mScanTime = bd.getScanTime();
        mdBm = bd.getMeasuredPower();
    }

    public UUID getUuid() { return mUuid; }

    /**
     * @return Major value.
     */
    public int getMajor() { return mMajor; }

    /**
     * @return Minor value.
     */
    public int getMinor() { return mMinor; }

    /**
     * @return proximity value.
     */
    public Proximity getProximity() { return mProximity; }

    /**
     * @return accuracy value.-1 when unknown.
     */
    public double getAccuracy() { return mAccuracy; }

    /**
     * @return RSSI value measured by local terminal.
     */
    public int getRssi() { return mRssiAverage; }

    /**
     * @return measured power of the beacon.
     */
    /* package */ int getPeripheralMeasuredPower() { return mdBm; }

    /**
     * @return milli second of scanned time.
     */
    /* package */ long getScanTime() { return mScanTime; }

    /**
     * @return BluetoothDevice that was scanned.
     */
    /* package */ BluetoothDevice getBluetoothDevice() { return mDevice; }

    /**
     * Cached on first use. This holds only because the fields it formats are final.
     */
    private String mStr = null;
    @Override
    public String toString() {
        if (mStr == null) {
            mStr = String.format(
                "Beacon[%s:%05d:%05d]%s",
                getUuid(),
                getMajor(),
                getMinor(),
                mDevice);
        }
        return mStr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof Beacon)) {
            return false;
        }
        Beacon that = (Beacon)o;
        // Compare Bluetooth Address.
        final BluetoothDevice obd = that.getBluetoothDevice();
        // Devices are compared by BluetoothDevice.equals, and two null devices count as equal.
        // hashCode uses the same fields.
        if (obd == null && mDevice != null || obd != null && !obd.equals(mDevice)) {
            return false;
        }
        // Compare UUID.
        if (!mUuid.equals(that.getUuid())) {
            return false;
        }
        if (mMajor != that.getMajor()) {
            return false;
        }
        if (mMinor != that.getMinor()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDevice, mUuid, mMajor, mMinor);
    }

    /**
     * Sorts beacon list with accuracy.
     * @param beaconList List of beacons.
     */
    public static void sortByAccuracy(List<Beacon> beaconList) {
        Collections.sort(beaconList, sComparator);
    }

    /**
     * Comparator object. Unknown (negative) accuracy sorts last.
     */
    private static class BeaconAccuracyComparator implements Comparator<Beacon> {
        @Override
        public int compare(Beacon lhs, Beacon rhs) {
            // Negative (unknown) accuracy maps to Double.MAX_VALUE so those beacons sort after
            // every measured one.
            final double ld = lhs.mAccuracy < 0 ? Double.MAX_VALUE : lhs.mAccuracy;
            final double rd = rhs.mAccuracy < 0 ? Double.MAX_VALUE : rhs.mAccuracy;
            final double diff = ld - rd;
            // Reduces the double difference to -1/0/1, since casting a fractional difference to
            // int would truncate small gaps to 0.
            return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
        }
    }

    private static BeaconAccuracyComparator sComparator = new BeaconAccuracyComparator();


    /**
     * The read order must exactly match writeToParcel. Changing either one alone corrupts every
     * field after the change.
     */
    protected Beacon(Parcel in) {
        // Uses the class loader of Beacon's own classes, which also holds BluetoothDevice and
        // Proximity in the app's class space.
        mDevice = in.readParcelable(Beacon.class.getClassLoader());
        mUuid = (UUID)in.readSerializable();
        mMajor = in.readInt();
        mMinor = in.readInt();
        mAccuracy = in.readDouble();
        mProximity = (Proximity)in.readValue(Beacon.class.getClassLoader());
        mdBm = in.readInt();
        mScanTime = in.readLong();
        mRssiAverage = in.readInt();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, 0);
        dest.writeSerializable(mUuid);
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeDouble(mAccuracy);
        dest.writeValue(mProximity);
        dest.writeInt(mdBm);
        dest.writeLong(mScanTime);
        dest.writeInt(mRssiAverage);
	}

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
