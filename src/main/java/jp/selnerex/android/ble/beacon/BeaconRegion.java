package jp.selnerex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import java.util.UUID;

/**
 * BeaconRegion.<br>
 * A class represents beacons which has same UUID.<br>
 * 
 * <p>
 * Classification of beacon region<br>
 * UUID only:  A type of specifies all beacon that has this UUID.<br>
 * UUID+Major:  A type of specifies group.<br>
 * UUID+Major+Minor:  A type of specifies exactly the beacon.<br>
 *
 */
public class BeaconRegion implements Cloneable, Parcelable {
    private static final boolean DEBUG = DebugUtils.DEBUG;
    private static final boolean VERBOSE = false;
    private static final String LOG_TAG = DebugUtils.LOG_TAG;
    private static final String LOG_NAME = BeaconRegion.class.getSimpleName() + ".";

    /**
     * Constant value indicating that this value had been not set.  
     */
    static final public int DEFAULT = -1;
    /**
     * Minimum value of the Major or the Minor.
     */
    static final public int VALID_MIN = 0x0000;
    /**
     * Maximum value of the Major or the Minor.
     */
    static final public int VALID_MAX = 0xFFFF;

    private final String mIdentifier;
    private final UUID mUuid;
    private final int mMajor; // -1 matches any major
    private final int mMinor; // -1 matches any minor
    private boolean mNotifyOnEntry = true;
    private boolean mNotifyOnExit = true;
    private boolean mNotifyOnDisplay = false;

    /**
     * Constructor.
     * @param uuid UUID of the Region.
     * @param identifier identifier of the Region.
     * @throws NullPointerException UUID or Identifier is a null.
     * @throws IllegalArgumentException Argument that was a not specifiable value.
     */
    public BeaconRegion(UUID uuid, String identifier) throws NullPointerException, IllegalArgumentException {
        this(uuid, DEFAULT, DEFAULT, identifier);
    }

    /**
     * Constructor.
     * @param uuid UUID of the Region.
     * @param major Major of the region. The value -1 is specific for all value.
     * @param identifier identifier of the Region.
     * @throws NullPointerException UUID or Identifier is a null.
     * @throws IllegalArgumentException Argument that was a not specifiable value.
     */
    public BeaconRegion(UUID uuid, int major, String identifier) throws NullPointerException, IllegalArgumentException {
        this(uuid, major, DEFAULT, identifier);
    }

    /**
     * Constructor.
     * @param uuid UUID of the Region.
     * @param major Major of the region. The value -1 is specific for all value.
     * @param minor minor of the region. The value -1 is specific for all value.
     * @param identifier identifier of the Region.
     * @throws NullPointerException UUID or Identifier is a null.
     * @throws IllegalArgumentException Argument that was a not specifiable format.
     */
    public BeaconRegion(UUID uuid, int major, int minor, String identifier)
        throws NullPointerException, IllegalArgumentException {
        if (uuid == null || identifier == null) {
            throw new NullPointerException();
        }
        // check argument values
        if (major != DEFAULT) {
            if (major < VALID_MIN || VALID_MAX < major) {
                // invalid major specified explicitly
                throw new IllegalArgumentException("invalid major value");
            }
            if (minor != DEFAULT && (minor < VALID_MIN || VALID_MAX < minor)) {
                // invalid minor specified explicitly
                throw new IllegalArgumentException("invalid minor value");
            }
        } else if (minor != DEFAULT) {
            // invalid minor specified implicitly
            throw new IllegalArgumentException("invalid minor for implicit major");
        }
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mIdentifier = identifier;
    }

    /**
     * The field order must match writeToParcel, and booleans travel as bytes 0 and 1.
     */
    protected BeaconRegion(Parcel in) {
        mUuid = (UUID)in.readSerializable();
        mMajor = in.readInt();
        mMinor = in.readInt();
        mIdentifier = in.readString();
        mNotifyOnEntry = in.readByte() != 0;
        mNotifyOnExit = in.readByte() != 0;
        mNotifyOnDisplay = in.readByte() != 0;
    }

    /**
     * @return value of identifier.
     */
    public String getIdentifier() { return mIdentifier; }

    /**
     * @return value of UUID.
     */
    public UUID getUuid() { return mUuid; }

    /**
     * @return value of Major.
     */
    public int getMajor() { return mMajor; }

    /**
     * @return value of Minor.
     */
    public int getMinor() { return mMinor; }

    /**
     * Sets the flag whether to notify entry event of the region.
     * @param val flag value.
     */
    public void setNotifyOnEntry(boolean val) { mNotifyOnEntry = val; }

    /**
     * Gets the flag whether to notify entry event of the region.
     * @return flag value.
     */
    public boolean getNotifyOnEntry() { return mNotifyOnEntry; }

    /**
     * Sets the flag whether to notify exit event of the region.
     * @param val flag value.
     */
    public void setNotifyOnExit(boolean val) { mNotifyOnExit = val; }

    /**
     * Gets the flag whether to notify exit event of the region.
     * @return flag value.
     */
    public boolean getNotifyOnExit() { return mNotifyOnExit; }

    /**
     * Sets the flag whether to notify monitor state of the region.
     * @param val flag value.
     */
    public void setNotifyEntryStateOnDisplay(boolean val) { mNotifyOnDisplay = val; }

    /**
     * Gets the flag whether to notify monitor state of the region.
     * @return flag value.
     */
    public boolean getNotifyEntryStateOnDisplay() { return mNotifyOnDisplay; }

    @Override
    public String toString() {
        // A wildcard -1 is printed as "-0001" by %05d.
        return String.format(
            "Region[%s:%05d:%05d]%d,%d,%d:%s",
            getUuid(),
            getMajor(),
            getMinor(),
            getNotifyOnEntry() ? 1 : 0,
            getNotifyOnExit() ? 1 : 0,
            getNotifyEntryStateOnDisplay() ? 1 : 0,
            getIdentifier());
    }

    /**
     * State of the region.
     */
    public enum RegionState {
        /** Unknown state. */
        Unknown,
        /** Beacon is inside the region. */
        Inside,
        /** Beacon is outside the region. */
        Outside,
    }

    /**
     * Determines this region is contains the beacon.<br>
     * Compare UUID:Major:Minor with longest-prefixed-matching.<br>
     * granular region(uuid+major+minor) &lt; major grouped region(uuid+major) &lt; all major(uuid)<br>
     * <hr>
     * Region-A: 12345678-9ABC-DEF0-1234-56789ABCDEF0:3:-1&nbsp;&nbsp;&nbsp;(Major grouping type)<br>
     * Region-B: 12345678-9ABC-DEF0-1234-56789ABCDEF0:3:4&nbsp;&nbsp;&nbsp;&nbsp;(Specifying type)<br>
     * Region-C: 12345678-9ABC-DEF0-1234-56789ABCDEF0:-1:-1&nbsp;&nbsp;&nbsp;(Any:Any type)<br>
     * <hr>
     * Beacon-1: 12345678-9ABC-DEF0-1234-56789ABCDEF0:3:4  -&gt; to be matched 'Region-A,B,C'<br>
     * Beacon-2: 12345678-9ABC-DEF0-1234-56789ABCDEF0:3:100  -&gt; to be matched 'Region-A,C'<br>
     * Beacon-3: 12345678-9ABC-DEF0-1234-56789ABCDEF0:5:20  -&gt; to be matched 'Region-C'<br>
     * Beacon-4: ABCDEF01-2345-6789-ABCD-EF0123456789:128:100  -&gt; to be matched 'None'<br>
     * <hr>
     * @param beacon a beacon {@link Beacon} object.
     * @return True when the beacon is in this region.
     */
    boolean regionMatch(Beacon beacon) {
        // DEFAULT (-1) fields act as wildcards. Because the constructor forbids a specific minor
        // without a major, only the three documented region types occur.
        if (!mUuid.equals(beacon.getUuid())) {
            // UUID MISNATCH
            return false;
        }
        // UUID MATCH
        if (mMajor != DEFAULT && mMajor != beacon.getMajor()) {
            // MAJOR MISMATCH
            return false;
        }
        if (mMinor != DEFAULT && mMinor != beacon.getMinor()) {
            // MINOR MISMATCH
            return false;
        }
        // ALL MATCH
        return true;
    }

    @Override
    public boolean equals(Object object) {
        if (null == object) {
            return false;
        }
        else if (this == object) {
            return true;
        }
        else if (!(object instanceof BeaconRegion)) {
            return false;
        }
        else {
            BeaconRegion that = (BeaconRegion) object;
            // Notify flags are not compared, so regions that differ only in those flags are equal.
            // hashCode uses the same fields.
            if (this.mMajor != that.mMajor || this.mMinor != that.mMinor) {
                return false;
            }
            if (null != this.mIdentifier) {
                // mIdentifier が null でない
                if (!this.mIdentifier.equals(that.mIdentifier)) {
                    return false;
                }
            }
            else {
                // mIdentifier が（強制的に）null
                if (null != that.mIdentifier) {
                    return false;
                }
            }
            if (null != this.mUuid) {
                // mUUID が null でない
                if (!this.mUuid.equals(that.mUuid)) {
                    return false;
                }
            }
            else {
                // mUUID が（強制的に）null
                if (null != that.mUuid) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUuid, mMajor, mMinor, mIdentifier);
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy. UUID and String are immutable, so sharing them is harmless.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mUuid);
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeString(mIdentifier);
        dest.writeByte((byte)(mNotifyOnEntry ? 1 : 0));
        dest.writeByte((byte)(mNotifyOnExit ? 1 : 0));
        dest.writeByte((byte)(mNotifyOnDisplay ? 1 : 0));
	}

    public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            return new BeaconRegion(source);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };
}
