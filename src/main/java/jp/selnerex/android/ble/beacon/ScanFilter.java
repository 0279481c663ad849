/*
 * Keeps, for each proximity UUID, a list of packed major/minor values that beacons are tested
 * against. add orders each list so the -1 wildcard comes first, values accepted by
 * BeaconId.isMajorGroup follow it, and single ids go last, which lets matches hit the broader
 * entries early. remove drops a UUID once its list becomes empty.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class ScanFilter extends HashMap<UUID, ArrayList<Long>> {
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = ScanFilter.class.getSimpleName() + ".";

    /**
     * Not synchronized itself, but it only reads the id and delegates to the synchronized add.
     */
    boolean add(BeaconId beaconId) {
        final UUID uuid = beaconId.mProximityUuid;
        final long major_minor = beaconId.mMajorMinor;
        return add(uuid, major_minor);
    }
    synchronized boolean add(UUID uuid, int major, int minor) {
        long major_minor = BeaconId.joinMajorMinor(major, minor);
        return add(uuid, major_minor);
    }

    /**
     * 追加処理
     * 全件フィルタ(-1)はリストの先頭に
     * minorがすべてのフィルタ(major,-1)は全件フィルタの次に
     * 個別フィルタ(major,minor)はリストの末尾に
     */
    synchronized boolean add(UUID uuid, long major_minor) {
        ArrayList<Long> list = get(uuid);
        if(list == null) {
            list = new ArrayList<Long>();
            list.add(major_minor);
            put(uuid, list);
            return true;
        } else if(list.contains(major_minor)) {
            return false;
        } else if(major_minor == -1L) {
            // 全件フィルタなら先頭に追加
            list.add(0, major_minor);
        } else if(BeaconId.isMajorGroup(major_minor)) {
            // Reading index 0 is fine here because lists created by add start with one element and
            // remove deletes them once they are empty.
            if(list.get(0) == -1L) {
                // 全件フィルタを除き、minorがすべてのものは先頭に
                list.add(1, major_minor);
            } else {
                // 全件フィルタがない場合は、先頭に追加
                list.add(0, major_minor);
            }
        } else {
            list.add(major_minor);
        }
        return true;
    }
    synchronized boolean remove(BeaconId beaconId) {
        final UUID proximityUuid = beaconId.mProximityUuid;
        final ArrayList<Long> list = get(proximityUuid);
        if(list == null) {
            return false;
        } else if(list.remove(beaconId.mMajorMinor)) {
            if(list.isEmpty()) { remove(proximityUuid); }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks exact membership only; unlike matches, it does not expand wildcards.
     */
    synchronized boolean contains(BeaconId beaconId) {
        ArrayList<Long> list = get(beaconId.mProximityUuid);
        if(list != null) {
            final long major_minor = beaconId.mMajorMinor;
            return list.contains(major_minor);
        }
        return false;
    }
    synchronized boolean matches(BeaconId beaconId) {
        ArrayList<Long> list = get(beaconId.mProximityUuid);
        if(list != null) {
            final long major_minor = beaconId.mMajorMinor;
            // Setting the low 32 bits to all ones gives the form a minor-wildcard entry takes, so
            // a stored value of that form matches every id with the same upper 32 bits; a stored
            // -1 matches anything under the UUID.
            final long major_all = major_minor | 0x00000000_FFFFFFFFL;
            for(long val : list) {
                if(val == major_minor) { return true; }
                if(val == major_all) { return true; }
                if(val == -1L) { return true; }
            }
        }
        return false;
    }
}
