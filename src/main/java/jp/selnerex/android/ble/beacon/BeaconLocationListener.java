package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;

/**
 * Optional delegate object for receiving location-related information.<br>
 * Also see {@link BeaconLocationManager}, {@link Beacon}.
 */
public interface BeaconLocationListener {
    /**
     * Notify that monitoring for region successfully started.
     * @param manager ({@link BeaconLocationManager}) object which has notified the update. 
     * @param region ({@link BeaconRegion}) object which monitoring event has start 
     */
    void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region);

    /**
     * Notify that a beacon enters to the region.
     * @param manager ({@link BeaconLocationManager}) object which has notified the update. 
     * @param region ({@link BeaconRegion}) object which monitoring event has start.
     */
    void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region);

    /**
     * Notify that a beacon exits from the region.
     * @param manager ({@link BeaconLocationManager}) object which has notified the update. 
     * @param region ({@link BeaconRegion}) object which monitoring event has start.
     */
    void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region);

    /**
     * Notify an error occur during monitoring beacon.
     * @param manager ({@link BeaconLocationManager}) object which has notified the update. 
     * @param region ({@link BeaconRegion}) object of monitoring or an
     *     abstracted beacon region containing zero or more beacons currently
     *     being monitored and for which the error occurred.
     * @param error An error object containing the error code that indicates
     *     why monitoring failed.
     */
    void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

    /**
     * Tells the delegate the specified beacons are ranged.
     * @param manager ({@link BeaconLocationManager}) object which has notified
     * the update. 
     * @param region ({@link BeaconRegion}) object of monitoring or an
     * abstracted beacon region containing zero or more beacons currently
     * being monitored and for which the beacons was ranged.
     * @param beacons An array of ({@link Beacon}) objects representing the
     * beacons currently being monitored. This array may be empty.
     */
    void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region);

    /**
     * Notify an error occurred while ranging beacons in a region.
     * 
     * @param manager ({@link BeaconLocationManager} object which has notified
     * the update. 
     * @param region ({@link BeaconRegion} object whose ranging operation failed.
     * @param error An error object containing the error code that indicates
     * why ranging failed.
     */
    void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

    /**
     * Notify current state for the region.
     * @param manager ({@link BeaconLocationManager} object which has notified
     * the update. 
     * @param state A value indicating the state of the beacon region
     * @param region ({@link BeaconRegion} object whose state changed.
     */
    void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region);
}
