package jp.selnerex.android.ble.beacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helper: the host's part under Robolectric. It gives the device the BLE feature and its
 * adapter, starts each test as a new process would, and plays the beacons by handing iBeacon
 * advertisements to the LeScanCallback that the SDK registered.
 */
public final class BeaconHost {
    static final UUID UUID_A = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
    static final UUID UUID_B = UUID.fromString("abcdef01-2345-6789-abcd-ef0123456789");

    /** The managers the app holds: the SDK keeps only weak references to them. */
    private static final List<BeaconLocationManager> MANAGERS = new ArrayList<>();

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = adapter();

    BeaconHost() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter).setEnabled(true);
        // Clears the SDK's static agent so each test starts without one, as a new process would.
        field(BeaconLocationManager.class, "sAgent").set(null, null);
        // Releases the previous test's managers so only this test's are held.
        MANAGERS.clear();
    }

    /** A manager as an app makes and holds it, with the listener set. */
    BeaconLocationManager manager(BeaconLocationListener listener) {
        BeaconLocationManager manager = new BeaconLocationManager(app);
        manager.setListener(listener);
        MANAGERS.add(manager);
        return manager;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** An iBeacon scan record: flags, then Apple's manufacturer data, zero-padded to 62 bytes. */
    public static byte[] iBeacon(UUID uuid, int major, int minor, int measuredPower) {
        ByteBuffer b = ByteBuffer.allocate(62);
        // Flags take 3 bytes, then a structure of length 26: type 0xFF, company 0x4C 0x00, then
        // 0x02 0x15. 0x15 = 21 = 16 UUID + 2 major + 2 minor + 1 power, so the record fills 30 of
        // the 62 bytes.
        b.put(new byte[] {2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        // ByteBuffer is big-endian by default, so UUID, major and minor go in big-endian order.
        // The casts keep only the low 16 or 8 bits, so 0xABCD is stored as AB CD and -59 as one
        // signed byte.
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
        return b.array();
    }

    /** Hands one advertisement of the given beacon to every registered scan callback. */
    void scan(String address, UUID uuid, int major, int minor, int rssi) {
        byte[] record = iBeacon(uuid, major, minor, -59);
        // Iterates a copy, so a callback that unregisters during the call does not change the list
        // being walked.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        }
    }

    boolean scanning() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the queued receivers on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SDK's own thread has handled everything queued so far. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs messages in order, so the latch drops only after everything posted
        // before it.
        sdkHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The handler of the SDK's own thread. */
    static Handler sdkHandler() throws Exception {
        Object agent = field(BeaconLocationManager.class, "sAgent").get(null);
        // Fails with NullPointerException while sAgent is null, as it is right after the
        // constructor.
        return (Handler) field(agent.getClass(), "mHandler").get(agent);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
