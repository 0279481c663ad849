/*
 * Test helper that turns each listener callback into a short string and keeps each ranged list.
 * Callbacks arrive on the SDK's thread while the test thread reads. All access goes through this
 * object's lock, and readers get copies, so polling never races an append.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records each callback as a line such as "state:Inside:r" or "failedRanging:r:-2",
 * and each ranged list.
 */
class RecordingListener implements BeaconLocationListener {
    /**
     * Guarded by this object's lock; tests read it through events().
     */
    final List<String> events = new ArrayList<>();
    /**
     * Lists in report order. awaitRange(n) reads entry n - 1.
     */
    final List<ArrayList<Beacon>> ranges = new ArrayList<>();

    private synchronized void add(String event) {
        events.add(event);
    }

    synchronized List<String> events() {
        // A copy, so callers can iterate while the SDK thread keeps adding.
        return new ArrayList<>(events);
    }

    synchronized List<ArrayList<Beacon>> ranges() {
        return new ArrayList<>(ranges);
    }

    /** Waits for the event and gives back all that was recorded up to then. */
    List<String> await(String event) throws InterruptedException {
        // Polls through BeaconHost.await for up to five seconds, then fails the test.
        BeaconHost.await(() -> events().contains(event));
        return events();
    }

    /** Waits for the n-th ranged list (counted from 1) and gives it back. */
    ArrayList<Beacon> awaitRange(int n) throws InterruptedException {
        BeaconHost.await(() -> ranges().size() >= n);
        // Waiting for at least n lists ensures index n - 1 exists.
        return ranges().get(n - 1);
    }

    @Override
    public void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region) {
        add("started:" + region.getIdentifier());
    }

    @Override
    public void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region) {
        add("enter:" + region.getIdentifier());
    }

    @Override
    public void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region) {
        add("exit:" + region.getIdentifier());
    }

    @Override
    public void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region,
            BeaconLocationManager.Error error) {
        add("failedMonitoring:" + region.getIdentifier() + ":" + error.getErrorCode());
    }

    /**
     * Synchronized like add, because this appends to ranges directly instead of going through add.
     */
    @Override
    public synchronized void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons,
            BeaconRegion region) {
        ranges.add(beacons);
    }

    @Override
    public void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region,
            BeaconLocationManager.Error error) {
        add("failedRanging:" + region.getIdentifier() + ":" + error.getErrorCode());
    }

    @Override
    public void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state,
            BeaconRegion region) {
        add("state:" + state + ":" + region.getIdentifier());
    }
}
