/*
 * Holds the device-dependent timing settings for BLE scanning and beacon expiry, chosen from the
 * uppercased device model. At class load, the model string is matched against fixed prefixes, and
 * the results are stored once in NOT_LESCAN_RECOVERY and NEED_LESCAN_RECOVERY. The scan-timeout
 * and restart-delay getters cycle through small value lists using shared static counters, so
 * successive calls get different values. They return -1 on listed models unless the caller passes
 * true. The expiry and proximity timeouts come out to 20/11 seconds or 10/1 seconds, depending on
 * the model and the flag.
 */
package jp.selnerex.android.ble.beacon;

import android.os.Build;
import android.os.SystemClock;

class SdkConfig {

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "BeaconSdk";
    @SuppressWarnings("unused")
    private static final String LOG_NAME = SdkConfig.class.getSimpleName() + ".";
    /**
     * Uppercased once so that each prefix check compares against uppercase literals. It must stay
     * above NOT_LESCAN_RECOVERY, because static fields initialize in textual order and that
     * field's initializer calls the checks that read this one.
     */
    private static final String MODEL = Build.MODEL.toUpperCase();
    private static final long TIMEUNIT_SEC  = 1000L;   // 1[sec]
    private static final long TIMEUNIT_MIN  = 60000L;   // 1[min]
    private static final long TIMEUNIT_HOUR = 3600000L; // 1[hour]
    
    /**
     * Each check below is a startsWith test on the uppercased model, so any model string that
     * extends the prefix also matches.
     */
    public static boolean isNexus4() {
        return MODEL.startsWith("NEXUS 4");
    }
    
    public static boolean isNexus7() {
        return MODEL.startsWith("NEXUS 7");
    }
    
    public static boolean is304SH() {
        return MODEL.startsWith("304SH");
    }
    
    public static boolean isNexus5() {
        return MODEL.startsWith("NEXUS 5");
    }
    
    public static boolean isGalaxyS4Global() {
        return MODEL.startsWith("GT-I9505G");
    }
    
    public static boolean isGalaxyS4Docomo() {
        return MODEL.startsWith("SC-04E");
    }
    
    public static boolean isGalaxyNote3Au() {
        return MODEL.startsWith("SCL22");
    }
    
    public static boolean isGalaxyNote3Docomo() {
        return MODEL.startsWith("SC-01F");
    }
    
    public static boolean isGalaxyJ() {
        return MODEL.startsWith("SC-02F");
    }
    
    public static boolean isGalaxyS5Docomo() {
        return MODEL.startsWith("SC-04F");
    }
    
    public static boolean isGalaxyS5Au() {
        return MODEL.startsWith("SCL23");
    }
    
    public static boolean isGalaxySTab8() {
        return MODEL.startsWith("SM-T700");
    }
    
    public static boolean isGalaxySTab10() {
        return MODEL.startsWith("SM-T800");
    }
    
    public static boolean isXperiaZ2docomo() {
        return MODEL.startsWith("SO-03F");
    }
    
    public static boolean isXperiaZ2Au() {
        return MODEL.startsWith("SOL25");
    }
    
    public static boolean isXperiaZ2TabletDocomo() {
        return MODEL.startsWith("SO-05F");
    }
    
    public static boolean isXperiaZ2TabletAu() {
        return MODEL.startsWith("SOT21");
    }
    
    public static boolean isAsusMemoPad7() {
        return MODEL.startsWith("K013");
    }
    
    public static boolean isAsusMemoPad8() {
        return MODEL.startsWith("K011");
    }
    
    public static boolean isAsusPadTF103C() {
        return MODEL.startsWith("K010");
    }
    
    public static boolean isAsusPadTF303CL() {
        return MODEL.startsWith("K014");
    }
    
    public static boolean isAsusMemoPad8AST() {
        return MODEL.startsWith("AST21");
    }
    
    public static boolean isStreamS302HW() {
        return MODEL.startsWith("302HW");
    }
    
    public static boolean isFLEAZF5() {
        return MODEL.startsWith("CP-F50AK");
    }
    
    public static boolean isVenue8() {
        return MODEL.startsWith("VENUE 8 3840");
    }
    
    
    /**
     * True when the model matches any prefix in this list; it is evaluated only once, into
     * NOT_LESCAN_RECOVERY.
     */
    private static final boolean notLeScanRecovery() {
        return isNexus5() || isGalaxyS4Global() || isGalaxyS4Docomo()
                || isGalaxyNote3Au() || isGalaxyNote3Docomo() || isGalaxyJ() || isGalaxyS5Docomo()
                || isGalaxyS5Au() || isGalaxySTab8() || isGalaxySTab10() || isXperiaZ2docomo()
                || isXperiaZ2Au() ||isXperiaZ2TabletDocomo() || isXperiaZ2TabletAu() 
                || isAsusMemoPad7() || isAsusMemoPad8() || isAsusPadTF103C() 
                || isAsusPadTF303CL() || isAsusMemoPad8AST() || isStreamS302HW()
                || isFLEAZF5() || isVenue8();
    }
    
    /**
     * Fixed at class load, so the getters below read this field rather than rerunning every prefix
     * check.
     */
    public static final boolean NOT_LESCAN_RECOVERY = notLeScanRecovery();
    
    private static final long LESCAN_CALLBACK_TIMEOUT_DEFAULT = 800L;
    
    /*
     * Timeouts are taken from this list in turn so that they do not follow a regular pattern.
     */
    final static long[] LESCAN_CALLBACK_TIMEOUT = { LESCAN_CALLBACK_TIMEOUT_DEFAULT,
            1000L, 700L, 1200L, 1100L };
    /**
     * Starts at -1 so that the first increment lands on index 0 and the first timeout handed out
     * is the 800 ms default.
     */
    private static volatile int sLeScanCallbackTimeoutCounter = -1;

    /**
     * Returns -1 as a marker when recovery is skipped. Otherwise it hands out the list in a cycle:
     * 800, 1000, 700, 1200, 1100, then 800 again. The counter is shared by all callers, so each
     * caller sees its place in one common sequence.
     */
    public final static long getLeScanCallbackTimeout(boolean flg) {
        
        // devices that need no recovery skip it unless the caller asks for it
        if (!flg && NOT_LESCAN_RECOVERY) {
            return -1L;
        }
        
        // The modulo wraps the index back to 0 after the last entry, keeping it inside the array.
        sLeScanCallbackTimeoutCounter = (1 + sLeScanCallbackTimeoutCounter)
                % LESCAN_CALLBACK_TIMEOUT.length;
        
        return LESCAN_CALLBACK_TIMEOUT[sLeScanCallbackTimeoutCounter];
    }

    private static final long LESCAN_RESTART_DELAY_DEFAULT = 200L;
    final static long[] LESCAN_RESTART_DELAY = { LESCAN_RESTART_DELAY_DEFAULT,
            70L, 130L, 110L };
    private static volatile int sLeScanRestartDelayCounter = -1;
    /**
     * Same cycling scheme as the callback timeout: 200, 70, 130, 110 ms, then repeat; -1 when
     * recovery is skipped and flg is false.
     */
    public final static long getLeScanRestartDelay(boolean flg) {
        // devices that need no recovery skip it unless the caller asks for it
        if (!flg && NOT_LESCAN_RECOVERY) {
            return -1L;
        }
        
        sLeScanRestartDelayCounter = (1 + sLeScanRestartDelayCounter)
                % LESCAN_RESTART_DELAY.length;
        
        return LESCAN_RESTART_DELAY[sLeScanRestartDelayCounter];
    }
    
    public static final long BEACON_SWEEP_INTERVAL = 1000L;
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    public static final long LESCAN_AUTOSTOP_TIMEOUT = 30 * TIMEUNIT_MIN;
    public static final long REGION_REQUEST_STATE_TIMEOUT = 3 * TIMEUNIT_SEC; 
    public static final long MONITORING_EXPIRATION_TIMEOUT = 10 * TIMEUNIT_SEC;
    
    /**
     * Returns 900 ms plus the next restart delay, so the first calls give 1100, 970, 1030 and 1010
     * ms. Each call also advances the counter used by getLeScanRestartDelay.
     */
    public final static long getLeScanCallbackTimeoutInSweep(boolean flg) {
    	
        // devices that need no recovery skip it unless the caller asks for it
        if (!flg && NOT_LESCAN_RECOVERY) {
            return -1L;
        }
    	
    	// The early return above passes exactly when getLeScanRestartDelay's own check passes, so
    	// the value added here is never its -1 marker.
    	return 900L + getLeScanRestartDelay(flg);
    }
    
    public static final long BEACON_EXPIRED_TIME(boolean flg) {
        // 20 s only when flg is true and the model is not on the no-recovery list; every other
        // case gets 10 s.
        return (!NOT_LESCAN_RECOVERY && flg) ? 20 * TIMEUNIT_SEC : 
                10 * TIMEUNIT_SEC;
    }
    
    public static final long BEACON_PROXIMITY_TIMEOUT(boolean flg) {
        // Subtracting 9 s gives 11 s in the 20 s case and 1 s in the 10 s case.
        return BEACON_EXPIRED_TIME(flg) - (9 * TIMEUNIT_SEC);
    }
    
    public static long elapsedRealtime() {
        // Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes, so
        // intervals measured with it stay monotonic.
        return SystemClock.elapsedRealtime();
    }

    /**
     * True only for the first two model prefix checks above.
     */
    public static final boolean NEED_LESCAN_RECOVERY = isNexus4() || isNexus7();
    /**
     * 20 s on those two model prefixes and 10 s elsewhere, fixed at load. Unlike
     * BEACON_EXPIRED_TIME(boolean), it does not consult the no-recovery list or any flag.
     */
    public static final long BEACON_EXPIRED_TIME = (NEED_LESCAN_RECOVERY ? 20 * TIMEUNIT_SEC
            : 10 * TIMEUNIT_SEC);
    /**
     * Works out to 11 s or 1 s, matching the method form's arithmetic.
     */
    public static final long       BEACON_PROXIMITY_TIMEOUT = BEACON_EXPIRED_TIME - (9 * TIMEUNIT_SEC); 
}
