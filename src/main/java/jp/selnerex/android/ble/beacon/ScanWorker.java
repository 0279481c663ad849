/*
 * Runs Bluetooth LE scanning for beacons that match a set of registered ids, keeps matching
 * results in a pool keyed by proximity UUID, and reports updates, sweeps, errors and screen-on
 * events to the callback. startScan adds an id to the filter and starts LeScan when it is not
 * already running; stopScan removes an id and stops scanning once the filter is empty. Each scan
 * result goes through mLeScanCallback, parseScannedRecord and the filter into the pool, while a
 * timer task posts sweep messages that age entries out. Timed work runs as messages on a handler
 * bound to the caller's looper: auto-stop after a deadline, Bluetooth off, screen on, and LeScan
 * restarts. Restarts stop and restart the scan when no matching beacon has arrived for a while,
 * and they only happen after a beacon carrying a service UUID has been seen. mScanning, the pool
 * and the restart flag are shared by the scan callback, the timer thread and the handler.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Instance state is touched from the scan callback, the timer thread and the handler, so start,
 * stop, restart and switchTimer all lock on this instance.
 */
final class ScanWorker {

    /** Tag名 */
    private static final String LOG_TAG = "BeaconSdk";

    /** ログに表示するクラス名 */
    private static final String LOG_NAME = ScanWorker.class.getSimpleName() + ".";

    /** デバッグログ出力するか */
    private static final boolean DEBUG = false;
    /** デバッグログ出力するか(verbose) */
    private static final boolean VERBOSE = false;


    /** コンテキスト */
    private final Context mContext;

    /** BluetoothAdapter - BluetoothAdapterのラッパ */
    private final BluetoothAdapterWrapper mWrapper;

    /** Powerの管理 */
    private final PowerManager mPowerManager;

    /** コールバック */
    private final IScanCallback mCallback;

    /** Filter */
    private final ScanFilter mFilter = new ScanFilter();

    /** ビーコンプール */
    private final BeaconPool mBeaconPool = new BeaconPool();

    /** スキャン中フラグ */
    private boolean mScanning;

    /** 自動終了までの時間(ミリ秒) */
    private long mAutoStopTimeout = LESCAN_AUTOSTOP_TIMEOUT;

    /** 自動終了チェック時間 ミリ秒。自動終了タイムアウト時間を超えたらスキャンを終了する。 */
    private long mAutoStopTime;

    /** BeaconExpiredTimerTask - Beaconのタイムアウト、切れたら Removeする */
    private BeaconExpireTask mExpireTask;

    /** ハンドラ */
    private final Handler mHandler;

    /** LeScanの復旧処理を行わないか */
    private static final boolean NOT_LESCAN_RECOVERY = SdkConfig.NOT_LESCAN_RECOVERY;
    /** LESCAN_RESTART */
    private static final int MSG_LESCAN_RESTART = 1010;
    /** LESCAN_RESTART (Sweep時) */
    private static final int MSG_LESCAN_RESTART_IN_SWEEP = MSG_LESCAN_RESTART + 1;

    /** LESCAN再開中フラグ */
    private volatile boolean mInRestartDelay = false;

    /** サービスUUIDを検出したかのフラグ */
    private static boolean sServiceUuidDetected = false;

    /** BroadcastReceiver */
    private HandsetEventReceiver mHandsetEventReceiver;

    /** BeaconPool Sweep interval */
    private static final long BEACON_SWEEP_INTERVAL = SdkConfig.BEACON_SWEEP_INTERVAL;

    /** LeScan自動終了時間 */
    private static final long LESCAN_AUTOSTOP_TIMEOUT = SdkConfig.LESCAN_AUTOSTOP_TIMEOUT;

    /** MSG: Sweep */
    private static final int MSG_SWEEP = 1002;
    /** MSG: MSG_SCREEN_ON */
    private static final int MSG_SCREEN_ON = 1003;
    /** MSG: BLUETOOTH_DISABLED */
    private static final int MSG_BLUETOOTH_DISABLED = 1004;
    /** MSG: MSG_AUTOSTOP */
    private static final int MSG_AUTOSTOP = 1005;
    /** MSG: BLUETOOTH_ENABLED */
    private static final int MSG_BLUETOOTH_ENABLED = 1006;


    /**
     * BroadcastReceiver
     *
     * Bluetoothの状態変化と画面のON/OFFを受け取り、ハンドラへ通知する。
     */
    private class HandsetEventReceiver extends BroadcastReceiver {

        /**
         * コンストラクタ
         */
        public HandsetEventReceiver() {
        }

        /**
         * インテントフィルタを取得する
         * @return インテントフィルタ
         */
        public IntentFilter getIntentFilter() {
            // Screen-off is registered here but onReceive does nothing with it.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            return filter;
        }

        /**
         * 特定のインテント以降で処理を行う
         * @param intent インテント
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); //インテントのアクションを取得

            //Bluetoothのデバイス接続状態を取得
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // ERROR is the fallback when the extra is missing, and it matches neither branch
                // below, so no message is sent.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                        BluetoothAdapter.ERROR);

                // Only STATE_ON counts as enabled, so STATE_TURNING_ON is ignored.
                if (BluetoothAdapter.STATE_ON == state) {
                    mHandler.sendEmptyMessage(MSG_BLUETOOTH_ENABLED);
                } else if ((BluetoothAdapter.STATE_OFF == state)
                                 || (BluetoothAdapter.STATE_TURNING_OFF == state)) {
                    // STATE_TURNING_OFF is treated like STATE_OFF, so the scan is stopped before
                    // the adapter is fully off.
                    mHandler.sendEmptyMessage(MSG_BLUETOOTH_DISABLED);
                }

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Every event is handed to mHandler instead of being handled here, so scan state
                // only changes on the handler's looper.
                mHandler.sendEmptyMessage(MSG_SCREEN_ON);

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

            }
        }
    }

    /**
     * BluetoothAdapterのラッパークラス
     */
    private class BluetoothAdapterWrapper {

        /** BluetoothAdapter */
        private final BluetoothAdapter mAdapter;

        /** Mockを使うか */
        private final boolean mUseMock;

        /** startLeScan 経過時間判定 */
        private volatile long mStartLeScanLasting = -1;


        /**
         * コンストラクタ
         */
        BluetoothAdapterWrapper(Context context) {
            // Whether to use the mock is decided once, but the mock adapter is fetched on each
            // call, and the real adapter is used whenever that returns null.
            mUseMock = DebugUtils.isUseMock();
            if (mUseMock && DebugUtils.MINIMAL_LOG) {
                Log.i(LOG_TAG, LOG_NAME + "::::: USE_MOCK :::::");
            }

            BluetoothManager manager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                // The ScanWorker constructor lets this exception propagate, so a device with no
                // Bluetooth service fails at construction.
                throw new RuntimeException("Bluetooth not available.");
            }
            mAdapter = manager.getAdapter();
        }


        /**
         * Bluetoothが有効かどうかを取得する
         *
         * @return true:有効 / false:無効
         */
        public boolean isEnabled() {
            if (mUseMock) {
                IMockBluetoothAdapter mockAdapter = DebugUtils.getMockBluetoothAdapter();
                if (mockAdapter != null) {
                    return mockAdapter.isEnabled();
                }
            }
            return mAdapter.isEnabled();
        }


        /**
         * LeScan を開始する
         *
         * @param callback LeScanCallback
         * @return true:成功 / false:失敗
         */
        public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            // The timestamp is taken before the start attempt, so even a failed start resets the
            // elapsed time that sweep compares against.
            mStartLeScanLasting = SdkConfig.elapsedRealtime();
            if (mUseMock) {
                IMockBluetoothAdapter mockAdapter = DebugUtils.getMockBluetoothAdapter();
                if (mockAdapter != null) {
                    return mockAdapter.startLeScan(callback);
                }
            }
            return mAdapter.startLeScan(callback);
        }


        /**
         * LeScan を終了する
         *
         * @param callback LeScanCallback
         */
        public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            if (mUseMock) {
                IMockBluetoothAdapter mockAdapter = DebugUtils.getMockBluetoothAdapter();
                if (mockAdapter != null) {
                    mockAdapter.stopLeScan(callback);
                    return;
                }
            }
            // NullPointerException の場合は1回だけ再試行する
            int retry = 1;
            // With retry at 1 the loop runs at most twice; a second NullPointerException is
            // swallowed and the method returns without stopping.
            for (int i = 0; i <= retry; ++i) {
                try {
                    mAdapter.stopLeScan(callback);
                    return;
                } catch (NullPointerException ne) {
                    if (VERBOSE) Log.d(LOG_TAG, "stopLeScan, Caught " + ne);
                }
            }
        }

        /**
         * 指定の時間を取得する
         * @return 開始直近のLeScanからの経過時間(ms)
         */
        public long getElapsedFromLastLeScan() {
            // -1 means LeScan has never been started; otherwise the value is milliseconds since
            // the most recent startLeScan call.
            return mStartLeScanLasting < 0 ?
                            -1
                            : (SdkConfig.elapsedRealtime() - mStartLeScanLasting);
        }
    }

    /**
     * BeaconHandler - スキャンに関するメッセージを処理する
     */
    private class BeaconHandler extends Handler {

        /**
         * コンストラクタ
         */
        public BeaconHandler(Looper looper) {
            // Using the caller's looper makes every message and posted Runnable below run on that
            // thread.
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception from a message is caught and logged so that it does not escape
            // handleMessage onto the looper.
            try {
                if (msg.what == MSG_SWEEP) {
                    this.sweepBeacons();

                } else if (msg.what == MSG_BLUETOOTH_DISABLED) {
                    this.bluetoothDisabled();

                } else if (msg.what == MSG_SCREEN_ON) {
                    this.screenTurnedOn();

                } else if (msg.what == MSG_AUTOSTOP) {
                    this.autostop();

                } else if ((!NOT_LESCAN_RECOVERY) && sServiceUuidDetected) { // サービスUUIDを含むビーコンが見つかったときのみ
                    switch (msg.what) {
                    case MSG_LESCAN_RESTART_IN_SWEEP:
                        // A sweep-triggered restart cancels any pending watchdog restart so the
                        // two do not both stop and start the scan.
                        removeMessages(MSG_LESCAN_RESTART);
                        // fall through
                    case MSG_LESCAN_RESTART:
                        leScanRestart();
                        break;

                    } // switch

                } else if (msg.what == MSG_BLUETOOTH_ENABLED) {
                    // leScanRestart returns at once unless a scan is running, so this has no
                    // effect when Bluetooth comes back while the worker is idle.
                    leScanRestart();

                }

            } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                    Log.e(LOG_TAG, "handler caught " + e, e);

                }
            } // try - catch

        }

        /**
         * 自動終了
         */
        private void autostop() {
            // startScan moves mAutoStopTime forward on every call, so an expiring message can
            // arrive early. It then re-arms for the time left. Example: timeout 30 min and
            // startScan called again at 10 min, giving a deadline of 40 min; the message fires at
            // 30 min, dt is 10 min, and it is posted again for 40 min. A message left over from a
            // scan that has already stopped does nothing.
            if (!mScanning) return;
            // Remaining time to the latest deadline set by startScan; zero or negative means it
            // has passed.
            long dt = mAutoStopTime - SdkConfig.elapsedRealtime();
            if (dt <= 0) {
                if (DebugUtils.ERROR_LOG) Log.w(LOG_TAG,
                                                    "Automatically stops LeScan for timeout.");
                if (mCallback != null) {
                    // The error goes to the callback before stopScanInternal clears the pool and
                    // unregisters the receiver.
                    mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_TIMEOUT);
                }
                stopScanInternal();
            } else {
                // Re-arms for exactly the remaining time, so the next check lands on the current
                // deadline.
                this.sendEmptyMessageDelayed(MSG_AUTOSTOP, dt);
            }
        }

        /**
         * SWEEP
         */
        private void sweepBeacons() {
            long currentTime = SdkConfig.elapsedRealtime();
            // Removes expired entries and clears proximity history on stale ones, and may queue a
            // sweep-time restart.
            mBeaconPool.sweep(currentTime);
            if (mCallback != null) {
                mCallback.sweep();
            }

            // Once the pool is empty the expire timer is stopped; parseScannedRecord starts it
            // again through switchTimer when the next matching beacon is pooled.
            if (mBeaconPool.isEmpty()) {
                switchTimer();
            }
        }

        /**
         * Bluetooth無効
         */
        private void bluetoothDisabled() {
            // A Bluetooth-off message while idle is ignored; the error is only reported for a
            // running scan.
            if (mScanning) {
                if (mCallback != null) {
                    mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
                }
                stopScanInternal();
            }
        }

        /**
         * 画面ON
         */
        private void screenTurnedOn() {
            // The screen state is checked again because the broadcast may be handled after the
            // screen has already changed.
            if (!mPowerManager.isScreenOn()) return;

            if (mScanning) {
                if (mCallback != null) {
                    mCallback.notifyOnDisplay();
                }
            }
        }

    }


    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param callback コールバック
     * @param handler ハンドリングするクラスのハンドラ
     */
    ScanWorker(Context context, IScanCallback callback, Handler handler) {
        assert context != null;
        mContext = context;
        // Throws RuntimeException when the system has no BluetoothManager, so a constructed worker
        // always has a wrapper.
        mWrapper = new BluetoothAdapterWrapper(context);
        if (mWrapper == null) {
            throw new RuntimeException("BluetoothAdapter not available.");
        }
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mCallback = callback;
        // Only the looper of the given handler is used; messages go to the worker's own
        // BeaconHandler.
        mHandler = new BeaconHandler(handler.getLooper());
    }


    /**
     * スキャンを開始する
     *
     * @param beaconId 対象となるビーコンのID
     * @return 0:成功 / 負：失敗
     */
    int startScan(BeaconId beaconId) {
        // The deadline moves forward on every call, even when a scan is already running or the
        // start below fails.
        mAutoStopTime = SdkConfig.elapsedRealtime() + mAutoStopTimeout;
        if (!mScanning) {
            // On failure the id is not added to the filter; the error code is chosen by checking
            // the adapter again, giving Bluetooth-off when it is disabled and the generic error
            // otherwise.
            if (!startScanInternal()) {
                return !mWrapper.isEnabled() ? BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF
                                                : BeaconLocationManager.Error.ERROR_OTHER;
            }

        } else if (!NOT_LESCAN_RECOVERY && sServiceUuidDetected && !mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
            // スキャン中ならLeScanの再開を要求する
            // サービスUUIDを含むビーコンが見つかったときのみ
            mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);

        }

        // Reached only when the scan is running or was already running, so the filter holds only
        // ids whose start succeeded.
        mFilter.add(beaconId);

        return 0;
    }

    /**
     * スキャンを終了する
     *
     * @param beaconId 対象となるビーコンのID
     * @return true:スキャン動作継続中 / false:スキャン停止
     */
    boolean stopScan(BeaconId beaconId) {
        // Removing the last id stops LeScan and clears the pool; the result is true while other
        // ids still keep the scan running.
        mFilter.remove(beaconId);
        if (mFilter.isEmpty()) {
            stopScanInternal();
        }
        return mScanning;
    }

    /**
     * スキャンを実際に開始する
     *
     * @return スキャンに成功した場合は true
     */
    private synchronized boolean startScanInternal() {
        // Already scanning counts as success, so repeated calls do not start LeScan twice.
        if (mScanning) return true;

        if (!mWrapper.isEnabled()) {
            if (DebugUtils.ERROR_LOG) Log.w(LOG_TAG,
                                                "startLeScan - BT device not enabled.");
            return false;

        }
        try {
            // The receiver is registered before the scan starts; the finally block unregisters it
            // again if the start does not succeed.
            this.startHandsetEventReceiver();

            // 自動終了タイマの開始
            mHandler.removeMessages(MSG_AUTOSTOP);
            // The auto-stop message is armed even if startLeScan fails below; autostop returns
            // early when mScanning is false, so a leftover message does nothing.
            mHandler.sendEmptyMessageDelayed(MSG_AUTOSTOP, mAutoStopTimeout);

            if (!mWrapper.startLeScan(mLeScanCallback)) {
                if (DebugUtils.ERROR_LOG) Log.w(LOG_TAG,
                                                    "startScanInternal - failed.");
                return false;
            }

            // Set only after startLeScan reports success, which is what the finally block and the
            // return value depend on.
            mScanning = true;

            if ((!NOT_LESCAN_RECOVERY) && sServiceUuidDetected) { // サービスUUIDを含むビーコンが見つかったときのみ
                // 再開待ちのメッセージが有るならキャンセル
                if (mInRestartDelay) {
                    // Clearing the flag makes a delayed restart Runnable that is still queued
                    // return without starting LeScan a second time.
                    mInRestartDelay = false;
                    mHandler.removeMessages(MSG_LESCAN_RESTART);
                }
            }

        } catch (Exception e) {
            // A thrown exception leaves mScanning false, so the method returns false and the
            // receiver is unregistered.
            if (DebugUtils.ERROR_LOG) Log.e(LOG_TAG,
                                                "startScanInternal - caught " + e, e);

        } finally {
            if (!mScanning) {
                this.stopHandsetEventReceiver();

            }
        }
        return mScanning;
    }

    /**
     * スキャンを終了する
     */
    private synchronized void stopScanInternal() {
        // Stopping when not scanning is a no-op, so stopScan may call this on every empty filter.
        if (!mScanning) return;

        try {
            // If this throws, mScanning stays true and the steps below are skipped, but the
            // receiver is still unregistered in finally.
            mWrapper.stopLeScan(mLeScanCallback);
            mScanning = false;
            // sServiceUuidDetected is static, so this reset also affects every other ScanWorker in
            // the process.
            sServiceUuidDetected = false;

            // 期限切れ Beacon の削除を行うタイマの停止
            if (mExpireTask != null) {
                // The task is dropped after stopping because a TimerTask cannot be scheduled
                // again; switchTimer makes a new one next time.
                mExpireTask.stop();
                mExpireTask = null;
            }

            // ビーコンプールのクリア
            mBeaconPool.clear();

        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) Log.e(LOG_TAG, "stopScanInternal - caught " + e, e);

        } finally {
            // Runs on every path past the early return, so the receiver never outlives a stop
            // attempt.
            this.stopHandsetEventReceiver();

        }
    }

    /**
     * ブロードキャストのレシーバーを登録する。
     */
    private void startHandsetEventReceiver() {
        if (mHandsetEventReceiver != null) {
            // An old receiver is unregistered first, so at most one is registered at a time.
            this.stopHandsetEventReceiver();
        }

        try {
            mHandsetEventReceiver = new HandsetEventReceiver();
            // Registration uses the application context, and stopHandsetEventReceiver unregisters
            // from the same context, as the pair must match.
            mContext.getApplicationContext()
                    .registerReceiver(mHandsetEventReceiver, mHandsetEventReceiver.getIntentFilter());

        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) Log.e(LOG_TAG, "startHandsetEventReceiver(): " + e, e);
        }
    }


    /**
     * ブロードキャストのレシーバーを解除する。
     */
    private void stopHandsetEventReceiver() {
        // レシーバーの解除
        if (mHandsetEventReceiver != null) {
            try {
                // Unregistering a receiver that was never registered throws, which the catch below
                // absorbs.
                mContext.getApplicationContext().unregisterReceiver(mHandsetEventReceiver);
            } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) Log.e(LOG_TAG, LOG_NAME + "stopHandsetEventReceiver(): " + e, e);

            } finally {
                // The field is cleared even when unregistering fails, so the next start registers
                // a fresh receiver.
                mHandsetEventReceiver = null;

            }
        }
    }

    /** 自動終了チェック用カウンタ */
    private int mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;

    /** チェック間隔 */
    private static final int AUTOSTOP_CHECK_INTERVAL_COUNT = 64;

    /** スキャンコールバック */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The clock is read only every 64 results. The counter starts at 64 and reaches 0 on
            // the 64th callback, which checks the deadline and resets the counter if it has not
            // passed. Once it has passed, the counter is not reset, so every later callback posts
            // MSG_AUTOSTOP until the scan stops.
            if (--mCount <= 0) {
                if (mAutoStopTime < SdkConfig.elapsedRealtime()) {
                    if (DebugUtils.MINIMAL_LOG) Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");

                    // The record that found the expired deadline is not parsed.
                    mHandler.sendEmptyMessage(MSG_AUTOSTOP);
                    return ;

                } else {
                    mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;

                }
            }
            // 対象のレコードは無視
            if (!mScanning || (scanRecord == null)) return ;

            // Passing true stores the callback's array without copying it.
            ScannedRecordInfo scannedInfo = new ScannedRecordInfo(device, rssi, scanRecord, true);
            parseScannedRecord(scannedInfo);
        }
    };

    /**
     * スキャンしたレコードを格納するクラス
     */
    private class ScannedRecordInfo {

        /** BluetoothDevice */
        BluetoothDevice device;
        /** レコードデータ */
        byte[] scanRecord;
        /** RSSI */
        int rssi;

        /** コンストラクタ */
        ScannedRecordInfo(BluetoothDevice device, int rssi, byte[] scanRecord, boolean direct) {
            this.device = device;
            this.rssi = rssi;
            // With direct false the record is copied, so later changes to the caller's array do
            // not reach this object.
            if (direct) {
                this.scanRecord = scanRecord;
            } else {
                this.scanRecord = new byte[scanRecord.length];
                System.arraycopy(scanRecord, 0, this.scanRecord, 0, scanRecord.length);
            }
        }

    }

    /**
     * スキャンしたレコード情報を解析する
     * @param scannedInfo スキャン情報
     */
    private void parseScannedRecord(ScannedRecordInfo scannedInfo) {
        // Also checked here because results can still arrive after stopScanInternal has cleared
        // mScanning.
        if (!mScanning) return;

        BluetoothDevice device = scannedInfo.device;
        int rssi = scannedInfo.rssi;
        byte[] scanRecord = scannedInfo.scanRecord;

        // Records that do not parse (null) or do not match a registered id are dropped without
        // touching the pool or callback.
        ParsedBeaconData beaconData = ParsedBeaconData.parse(device, rssi, scanRecord);
        if ((beaconData != null) && mFilter.matches(beaconData)) {

            // サービスUUIDを含むビーコンが見つかったときのみ
            if (beaconData.getServiceUUID()) {
                // Once set, the flag stays true until stopScanInternal resets it.
                sServiceUuidDetected = true;
            }

            // サービスUUIDが見つかったときのみ
            if ((!NOT_LESCAN_RECOVERY) && sServiceUuidDetected) {
                // Acts as a watchdog: each matching beacon pushes MSG_LESCAN_RESTART back by the
                // callback timeout, so it only fires when no matching beacon arrives within that
                // time.
                mHandler.removeMessages(MSG_LESCAN_RESTART);
                mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART,
                        SdkConfig.getLeScanCallbackTimeout(sServiceUuidDetected));
            }

            // Adds a new entry or updates the existing equal one in place.
            mBeaconPool.add(beaconData);

            if (mCallback != null) {
                mCallback.update(beaconData);
            }

            // The first pooled beacon starts the expire timer; later calls find it already running
            // and do nothing.
            switchTimer();
        }
    }

    /**
     * 再開
     */
    private void leScanRestart() {
        // Uses the same lock as startScanInternal, stopScanInternal and switchTimer, so a restart
        // cannot interleave with a start or stop.
        synchronized (this) {
            if (!mScanning) return;
            if (mWrapper == null) {
                return ;
            }
            // 再開待ち中なら何もしない
            if (mInRestartDelay) return;

            // Set before stopping, so further restart requests return early until the restart
            // completes or startScanInternal clears the flag.
            mInRestartDelay = true;

            // 待っているメッセージがあれば、キャンセルする
            mHandler.removeMessages(MSG_LESCAN_RESTART);

            // LeScanを一旦停止する
            mWrapper.stopLeScan(mLeScanCallback);

            // Both values are read once and captured, so the delayed Runnable uses the settings in
            // force when the restart began.
            final long scanTimeout = SdkConfig.getLeScanCallbackTimeout(sServiceUuidDetected);
            final long restartDelay = SdkConfig.getLeScanRestartDelay(sServiceUuidDetected);
            // A delay of zero or more restarts LeScan later through a posted Runnable; a negative
            // delay restarts it immediately below.
            if (0 <= restartDelay) {
                // LeScanを遅延後に再開する
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ScanWorker.this) {
                            // A cleared flag means startScanInternal already restarted the scan,
                            // so this Runnable does nothing.
                            if (!mInRestartDelay) return;
                            mInRestartDelay = false;

                            // A scan stopped during the delay is left stopped.
                            if (!mScanning) return;
                            if (mWrapper == null) {
                                return ;
                            }
                            mWrapper.startLeScan(mLeScanCallback);

                            // 再開時にタイムアウトチェックを行う
                            mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, scanTimeout);
                        }
                    }
                }, restartDelay);

            } else {
                // LeScanを再開する
                mInRestartDelay = false;
                // Same restart as in the Runnable, done at once, followed by the same watchdog
                // message.
                mWrapper.startLeScan(mLeScanCallback);

                // 再開時にタイムアウトチェックを行う
                mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, scanTimeout);
            }
        }
    }

    /**
     * プールが空でなければ期限切れ削除タイマを開始し、空なら停止する
     */
    private synchronized void switchTimer() {
        // Keeps the timer running exactly while the pool holds beacons, creating one task per
        // non-empty period.
        if (!mBeaconPool.isEmpty()) {
            if (mExpireTask == null) {
                mExpireTask = new BeaconExpireTask();
                mExpireTask.start();
            }
        } else if (mExpireTask != null) {
            mExpireTask.stop();
            mExpireTask = null;
        }
    }

    /**
     * 期限切れビーコンの掃除を定期的に要求するTimerTask
     */
    private class BeaconExpireTask extends TimerTask {

        /** タイマ */
        private Timer mTimer;

        /**
         * コンストラクタ
         */
        public BeaconExpireTask() {
        }

        /**
         * 開始
         */
        public void start() {
            // A daemon thread so the timer does not keep the process alive; the first run comes
            // one interval after start.
            mTimer = new Timer("BeaconExpiredTimer" + this.hashCode(), true);
            // Schedules this task instance, and a TimerTask can only be scheduled once, which is
            // why a stopped task is discarded.
            mTimer.scheduleAtFixedRate(this, BEACON_SWEEP_INTERVAL, BEACON_SWEEP_INTERVAL);
        }

        /**
         * 終了
         */
        public void stop() {
            if (mTimer != null) {
                // Cancelling does not interrupt a run already in progress, so one MSG_SWEEP may
                // still arrive after stop.
                mTimer.cancel();
            }
            mTimer = null;
        }

        @Override
        public void run() {
            // The timer thread only posts a message; the sweep itself runs on the handler thread
            // under the pool's lock.
            mHandler.sendEmptyMessage(MSG_SWEEP);
        }

    }

    /**
     * BeaconPool
     *
     * 近接UUIDごとに検出したビーコンを保持する。
     */
    private class BeaconPool extends HashMap<UUID, ArrayList<ParsedBeaconData>> {

        /** コンストラクタ */
        BeaconPool() {
            super();
        }

        synchronized void add(final ParsedBeaconData parsedData) {
            // Beacons are grouped by proximity UUID, and within a group duplicates are found with
            // ParsedBeaconData's equals.
            UUID uuid = parsedData.mProximityUuid;
            ArrayList<ParsedBeaconData> list = get(uuid);
            if (list ==  null) {
                list = new ArrayList<ParsedBeaconData>();
                list.add(parsedData);
                put(uuid, list);
                return ;

            }
            // An equal entry is updated in place, so its object and list position stay the same
            // and earlier history is kept.
            int index = list.indexOf(parsedData);
            if (index < 0) {
                list.add(parsedData);
            } else {
                ParsedBeaconData data = list.get(index);
                data.update(parsedData);
            }
        }

        synchronized void sweep(final long currentTime) {
            boolean restartRequested = false;
            long restartTimeout = -1;
            // A sweep-time restart is considered only while a scan runs and a service-UUID beacon
            // has been seen.
            if ((!NOT_LESCAN_RECOVERY) && sServiceUuidDetected && mScanning && mWrapper != null) {
                // サービスUUIDを含むビーコンが見つかったときのみ
                final long timeoutInSweep = SdkConfig.getLeScanCallbackTimeoutInSweep(sServiceUuidDetected);
                // restartTimeout stays -1 unless LeScan was last started at least timeoutInSweep
                // ago. Example: timeoutInSweep 10000 ms and last start 12000 ms ago set
                // restartTimeout to 10000.
                if (timeoutInSweep <= mWrapper.getElapsedFromLastLeScan()) {
                    restartTimeout = timeoutInSweep;
                }
            }

            // 削除対象となるコレクション
            ArrayList<UUID> keysToRemove = null;
            // Only the inner lists change inside this loop; empty keys are collected and removed
            // afterwards so the key set is not modified while iterating.
            for (UUID uuid: keySet()) {
                ArrayList<ParsedBeaconData> list = get(uuid);
                if (list == null) continue;
                for (Iterator<ParsedBeaconData> iter = list.iterator(); iter.hasNext(); ) {
                    ParsedBeaconData beaconData = iter.next();
                    // dt is the age of the entry in milliseconds since it was last scanned,
                    // measured against the sweep's time.
                    long dt = (currentTime - beaconData.getScanTime());
                    // Entries past the expiry age are removed; younger entries past the proximity
                    // timeout only lose their history and stay in the pool.
                    if (SdkConfig.BEACON_EXPIRED_TIME(sServiceUuidDetected) < dt) {

                        // スキャンした情報が、期限切れの場合
                        iter.remove();
                    } else if (SdkConfig.BEACON_PROXIMITY_TIMEOUT(sServiceUuidDetected) < dt) {

                        // スキャン情報が、近接判定の期限切れとなった場合
                        beaconData.clearHistory();
                    }

                    // サービスUUIDを含むビーコンが見つかったときのみ
                    if ((!NOT_LESCAN_RECOVERY) && sServiceUuidDetected && !restartRequested) {
                        // At most one restart is posted per sweep, for the first entry older than
                        // restartTimeout, and none when one is already queued. Continuing the
                        // example, an entry last seen 11000 ms ago is older than 10000, so a
                        // restart is posted; the check uses dt even for an entry just removed.
                        if (0 <= restartTimeout && restartTimeout < dt
                                && !mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
                            restartRequested = true;
                            mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
                        }
                    }
                }
                // A UUID whose entries have all expired is dropped from the map, so an empty pool
                // really has no keys.
                if (list.isEmpty()) {
                    if (keysToRemove == null) {
                        keysToRemove = new ArrayList<UUID>();
                    }
                    keysToRemove.add(uuid);
                }
            }

            // 削除対象があれば、削除を行う
            if (keysToRemove != null) {
                for (UUID uuid: keysToRemove) {
                    remove(uuid);
                }
            }
        }

        /**
         * ハッシュにIDがあるかを判定する。
         * 引数を Null とした場合、ハッシュが空でないかを判定する。
         *
         * @param beaconId 対象ビーコンID
         * @return true:ある / false:ない
         */
        synchronized boolean hasBeacon(BeaconId beaconId) {
            // A null id asks whether any beacon at all is pooled.
            if (beaconId == null) {
                return !BeaconPool.this.isEmpty();
            }

            // Looks up the id's UUID group and returns true at the first entry the id covers.
            ArrayList<ParsedBeaconData> list = get(beaconId.mProximityUuid);
            if (list != null) {
                for (ParsedBeaconData data: list) {
                    if (beaconId.covers(data)) {
                        // 見つかった時点で処理終了 true を返す
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 指定の uuid, Major, Minor に一致したビーコンの一覧を取得する
         *
         * @param beaconId 対象ビーコンID
         * @return 条件に一致したビーコンリスト。未検出の場合は空。
         */
        synchronized ArrayList<Beacon> getBeacons(BeaconId beaconId) {
            ArrayList<Beacon> ret = new ArrayList<Beacon>();
            // A null id gives an empty list here, unlike hasBeacon, where null matches any beacon.
            if (beaconId == null) {
                return ret;
            }
            ArrayList<ParsedBeaconData> list = get(beaconId.mProximityUuid);
            if (list != null) {
                for (ParsedBeaconData data: list) {
                    // Each matching entry is wrapped in a new Beacon, so callers receive new
                    // objects rather than pooled entries.
                    if (beaconId.covers(data)) {
                        // Beaconに変換して返す
                        ret.add(new Beacon(data));
                    }
                }
            }
            return ret;
        }

    }


    /**
     * 引数で指定されたBeaconIDのデバイスが検出されたかを取得する。
     * 引数を Null とした場合、ハッシュが空でないかを判定する。
     *
     * @param beaconId 対象ビーコンID
     * @return ビーコンが検出されていた場合はTrue
     */
    boolean hasBeacon(BeaconId beaconId) {
        // Delegates to the pool, which locks on itself rather than on this worker.
        return mBeaconPool.hasBeacon(beaconId);
    }

    /**
     * 指定の uuid, Major, Minor に一致したビーコンの一覧を取得する
     *
     * @param beaconId 対象ビーコンID
     * @return 条件に一致したビーコンリスト。未検出の場合は空。
     */
    ArrayList<Beacon> getBeacons(BeaconId beaconId) {
        // Returns an empty list when nothing matches, never null.
        return mBeaconPool.getBeacons(beaconId);
    }
}
