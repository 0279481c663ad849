package jp.selnerex.android.ble.beacon;

import java.util.Objects;
import java.util.UUID;

/**
 * BeaconId.
 */
class BeaconId {
    private static final boolean DEBUG = DebugUtils.DEBUG;
    private static final boolean VERBOSE = false;
    private static final String LOG_TAG = DebugUtils.LOG_TAG;
    private static final String LOG_NAME = BeaconId.class.getSimpleName() + ".";

    /**
     * All bits set means any major and any minor.
     */
    static final long ALL_MAJORMINOR = -1;
    /**
     * Low 32 bits set means any minor for the major held in the high 32 bits.
     */
    static final long ALL_MINOR_MASK = 0x00000000FFFFFFFFL;
    
    protected final UUID mProximityUuid;
    protected final long mMajorMinor;
    protected final int mMajor;
    protected final int mMinor;

    /**
     * Constructor.
     * @param proximityUuid UUID of beacon.
     * @param major Major value of beacon.
     * @param minor Minor value of beacon.
     */
    BeaconId(UUID proximityUuid, int major, int minor) {
        mProximityUuid = proximityUuid;
        // Major goes in the high 32 bits and minor in the low 32. The mask stops a negative minor
        // from sign-extending over the major; for example, major 3 with minor 4 gives
        // 0x0000000300000004.
        mMajorMinor = (long)major << 32 | ((long)minor & 0xFFFFFFFFL);
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !(o instanceof BeaconId)) {
            return false;
        }
        BeaconId bid = (BeaconId)o;
        // Identity is the UUID plus the packed value; hashCode uses the same two.
        return mProximityUuid.equals(bid.mProximityUuid) && mMajorMinor == bid.mMajorMinor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mProximityUuid, mMajorMinor);
    }

    int getMajor() { return mMajor; }

    int getMinor() { return mMinor; }

    UUID getUuid() { return mProximityUuid; }

    /**
     * Determines this object covers the argument object.
     * @param bid
     * @return true if this object covers argument object.
     */
    boolean covers(BeaconId bid) {
        if (bid == null || !mProximityUuid.equals(bid.mProximityUuid)) {
            return false;
        }
        // Proximity UUID ensured.
        if (mMajorMinor == bid.mMajorMinor) {
            // Case with same major and minor.
            return true;
        }
        // Matches when this ID is a major group and the argument has the same major. Example:
        // 0x00000003FFFFFFFF covers 0x0000000300000004.
        if (mMajorMinor == (bid.mMajorMinor | ALL_MINOR_MASK)) {
            // Case with same major but different minor.
            return true;
        }
        if (mMajorMinor == ALL_MAJORMINOR) {
            // Case with any major and minor.
            return true;
        }
        return false;
    }

    /**
     * Determines this object is covered by the argument object.
     * @param bid
     * @return true if this object is beed covered by argument object.
     */
    boolean isOneOf(BeaconId bid) {
        return bid != null && bid.covers(this);
    }

    /**
     * Joins major/minor.
     * @param major Major value.
     * @param minor Minor value.
     * @return long value of joined value.
     */
    static long joinMajorMinor(int major, int minor) {
        // A major of -1 means a wildcard whatever the minor is, so both sentinels are checked
        // before packing.
        if (major == -1) {
            // All major: All minor.
            return ALL_MAJORMINOR;
        } else if (minor == -1) {
            // Specific major: all minor.
            return (long)major << 32 | ALL_MINOR_MASK; 
        }
        // Specific major and minor.
        return (long)major << 32 | (long)minor & 0xFFFFFFFFL;
    }

    /**
     * Determines the joined value is major grouping.
     * @param major_minor joined major/minor value.
     * @return true when the joined value is major grouping.
     */
    static boolean isMajorGroup(long major_minor) {
        // A full wildcard (-1) also counts as a major group, because its low bits are all set.
        return (major_minor & ALL_MINOR_MASK) == ALL_MINOR_MASK;
    }
}
