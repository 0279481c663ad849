package jp.selnerex.android.ble.beacon;

/**
 * Callback interface for scan results.
 */
interface IScanCallback {
    /**
     * new beacon found.
     * @param bd Advertising data of beacon.
     */
    void update(ParsedBeaconData bd);

    /**
     * Swept old beacons.
     */
    void sweep(); 

    /**
     * Notifies an error.
     * @param region
     * @param event
     */
    void notifyError(BeaconRegion region, int event);

    /**
     * Display accumulated beacon list.
     */
    void notifyOnDisplay();
}
