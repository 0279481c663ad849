package jp.selnerex.android.ble.beacon;

/**
 * Debug Helper Utility Class for logging, mocking informations.
 */
class DebugUtils {
    /** Flag for debug mode. */
    static final boolean DEBUG = false;
    /** Flag for stack trace dumping mode. */
    static final boolean DEBUG_STACKTRACE = DEBUG && false;
    
    /** デバッグログの出力制限。 */
    static final boolean VERBOSE_ADVDUMP = DEBUG && false;
    /**
     * Each verbose flag is ANDed with its parent, so it can only be on when the parent is also on.
     */
    static final boolean VERBOSE_ADVDUMP_RAW = VERBOSE_ADVDUMP && false;
    static final boolean VERBOSE_ADVDUMP_BLD = VERBOSE_ADVDUMP && false;
    
    static final String LOG_TAG = "BeaconSdk";
    
    /** Flag for minimal logging level. */
    static boolean MINIMAL_LOG = true;

    /** Enabled or not error log. */
    static boolean ERROR_LOG = MINIMAL_LOG;

    /** Unit testing flag. */
    static final boolean UNIT_TEST = DEBUG && false;

    /**
     * Never read or written in this class. isUseMock always returns false.
     */
    private static boolean sUseMock;

    /**
     * Setter for minimal logging level flag.
     * @param enabled true when enabled.
     */
    static void setEnabledMinimalLog(boolean enabled) {
        // Both flags are assigned together, so error logging follows the minimal-log setting.
        ERROR_LOG = enabled;
        MINIMAL_LOG = enabled;
    }

    /**
     * Debug hook for dumping a stack trace. Does nothing.
     * @param label 
     */
    static void dumpStackTrace(String label) { }

    /** Mock for {@link BluetoothAdapter} */
    private static IMockBluetoothAdapter sMockBluetoothAdapter = null;

    /**
     * Setter for mock object of {@link BluetoothAdapter}
     * @param mock
     */
    static void setMockBluetoothAdapter(IMockBluetoothAdapter mock) { }

    /**
     * Enables or disables use of the mock object of {@link BluetoothAdapter}
     * @param useMock true for enabling to use mock
     */
    static void setUseMock(boolean useMock) { }

    /**
     * Determines whether to use mock object of {@link BluetoothAdapter}
     * @return true when using mock object of {@link BluetoothAdapter}.
     */
    static boolean isUseMock() { return false; }

    /**
     * Getter for mock object of {@link BluetoothAdapter}
     * @return mock object, or null.
     */
    static IMockBluetoothAdapter getMockBluetoothAdapter() { 
        return null;
    }
}
