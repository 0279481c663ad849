/*
 * Tracks iBeacon regions. Every BeaconLocationManager is a thin front end over one process-wide
 * Agent. The Agent holds three pools: monitored regions keyed by identifier and shared by all
 * managers, pending one-shot state requests, and ranged regions kept per manager. Public calls
 * update the pools under the Agent's lock and post messages to a handler on a looper thread, and
 * that handler starts and stops ScanWorker filters and calls the listeners. Scan results arrive as
 * RES_UPDATE messages and sweeps, which derive Inside/Outside from expiration times and report
 * changes and ranged beacon lists. Managers are held through weak references, and finalize asks
 * the Agent to drain their reference queues.
 */
package jp.selnerex.android.ble.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import jp.selnerex.android.ble.beacon.BeaconRegion.RegionState;

/**
 * 
 * iBeacon を監視する BeaconLocationManager クラスです。<br>
 * iBeacon のスキャンを行うには次を実行して下さい。<br>
 * <hr>
 * 
 * <h3>1) BeaconLocationListener</h3> iBeacon のスキャン結果を次のコールバック
 * BeaconLocationListener で通知します。<br>
 * {@link #setListener(BeaconLocationListener)} で
 * BeaconLocationListener を BeaconLocationManager に登録して下さい。<br>
 * {@link BeaconLocationListener} のプロトタイプは次になります。<br>
 * <code>
 * public interface BeaconLocationListener {
 * 	 public void notifyDeterminedStateForRegion(BeaconLocationManager mgr, RegionState state, BeaconRegion region);
 * 	 public void notifyEnterRegion(BeaconLocationManager mgr, BeaconRegion region);
 * 	 public void notifyExitRegion(BeaconLocationManager mgr, BeaconRegion region);
 * 	 public void notifyRangeBeaconsInRegion(BeaconLocationManager mgr, ArrayList<Beacon> beacons, BeaconRegion region);
 * 	 public void notifyStartedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region);
 * 	 public void failedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error);
 * 	 public void failedRangingBeaconsInRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error);
 * }
 * </code>
 */
public final class BeaconLocationManager {
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	/**
	 * Tag passed to every Log call in this class; LOG_NAME fields add the class or instance prefix
	 * to the message.
	 */
	private static final String LOG_TAG = "BeaconSdk";

	private static final String sLOG_NAME = BeaconLocationManager.class.getSimpleName() + ".-.";

	/**
	 * BeaconManager 一般の設定を行うヘルパークラスです。
	 */
	public static class Config {
		/**
		 * Package-private constructor; the class is used only through its static method.
		 */
		Config() {
		}

		/**
		 * ログ出力を行うかどうかを設定
		 * @param enabled
		 */
		public static void setLogEnabled(final boolean enabled) {
			// Only forwards the flag to DebugUtils; this class keeps no logging state of its own.
			DebugUtils.setEnabledMinimalLog(enabled);
		}
	}

	private static int sId = 0;
	/**
	 * Each instance takes the next value of the static counter, so the first manager gets 1, the
	 * second 2. The number goes into LOG_NAME to tell instances apart in logs.
	 */
	private final int mId = ++sId;
	private final String LOG_NAME = BeaconLocationManager.class.getSimpleName() + "." + mId + ".";
	/**
	 * Used twice: as the initial expiration of every new MonitorInfo, and as the delay of the
	 * REQ_CHECK_STATE message that settles a still-Unknown region to Outside.
	 */
	private static final long REGION_REQUEST_STATE_TIMEOUT = SdkConfig.REGION_REQUEST_STATE_TIMEOUT;
	/**
	 * Added to a beacon's scan time, or to the sweep time while the worker still sees a match, to
	 * push a region's expiration forward while it is Inside.
	 */
	private static final long MONITORING_EXPIRATION_TIMEOUT = SdkConfig.MONITORING_EXPIRATION_TIMEOUT;
	private final String mString = super.toString() + "[" + mId + "]";

	/**
	 * The shared singleton from getAgent; every manager in the process points at the same object.
	 * It is set to null in finalize.
	 */
	private Agent mAgent;
	/**
	 * Read on the handler thread by the Agent's notify methods; null means this manager gets no
	 * callbacks.
	 */
	private BeaconLocationListener mListener;

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * コンストラクタ
	 * @param context
	 */
	public BeaconLocationManager(Context context) {
		// Throws before any Agent is created, so a device without Bluetooth LE never starts the
		// looper thread.
		if (!isBluetoothLeAvailable(context)) {
			throw new RuntimeException("Bluetooth LE not available");
		}

		// The Agent is static and outlives this manager, so it is handed the application context
		// rather than the caller's context.
		final Context appContext = context.getApplicationContext();

		// Agent生成
		mAgent = getAgent(appContext);
	}

	/**
	 * 監視機能が利用可能かどうかを返します。
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRegionMonitoringAvailable(Context context) {
		return isBluetoothLeAvailable(context);
	}

	/**
	 * 測距機能が利用可能かどうかを返します。
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRangingAvailable(Context context) {
		return isBluetoothLeAvailable(context);
	}

	/**
	 * Bluetooth LE が利用可能かチェック
	 * @param context
	 * @return
	 */
	private static boolean isBluetoothLeAvailable(Context context) {
		// Asks the package manager for the Bluetooth LE system feature.
		return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
	}

	/**
	 * BeaconLocationListener へのコールバック通知
	 * @param listener
	 */
	public void setListener(BeaconLocationListener listener) {
		// A non-null listener adds this manager to the Agent's listening list through a
		// REQ_MGR_ADD message. Null removes it through REQ_MGR_REMOVE, and when that leaves the
		// list empty the handler stops all monitoring. Monitoring and one-shot state callbacks go
		// only to managers in that list.
		mListener = listener;

		mAgent.setListeningManagers(this, (listener != null));
	}

	/**
	 * 領域監視を行います。<br>
	 * 監視は iBeacon の最新受信時刻に基づいて一定時間ごとに
	 * {@link BeaconLocationListener#notifyDeterminedStateForRegion(BeaconLocationManager, BeaconRegion.RegionState, BeaconRegion)}
	 * でチェックされます。
	 * 
	 * @param region
	 */
	public void startMonitoringForRegion(BeaconRegion region) {
		// The Agent keeps the clone rather than the caller's object. Monitoring is shared across
		// managers and keyed by identifier only, so starting an identifier that is already
		// monitored replaces that entry for every manager.
		BeaconRegion r = (BeaconRegion) region.clone();
		mAgent.startMonitor(r);
	}

	/**
	 * 領域監視を終了します。
	 * 
	 * @param region
	 */
	public void stopMonitoringForRegion(BeaconRegion region) {
		// Removes the entry by identifier from the shared pool, so it stops monitoring that region
		// for all managers, not only this one.
		mAgent.stopMonitor(region);
	}

	/**
	 * 領域内のiBeaconの位置情報を取得
	 * 
	 */
	public void startRangingBeaconsInRegion(BeaconRegion region) {
		// Ranging entries are stored under this manager, so two managers may range regions with
		// the same identifier independently.
		BeaconRegion r = (BeaconRegion) region.clone();
		mAgent.startRange(this, r);
	}

	/**
	 * 領域内のiBeaconの位置情報を停止
	 * 
	 */
	public void stopRangingBeaconsInRegion(BeaconRegion region) {
		// Affects only this manager's entry with the region's identifier.
		mAgent.stopRange(this, region);
	}

	/**
	 * 現在の領域状態を1度だけ通知
	 * 
	 */
	public void requestStateForRegion(BeaconRegion region) {
		// One-shot query, reported through notifyDeterminedStateForRegion to every listening
		// manager. The report is Inside on the first matching beacon, Outside if none is seen
		// within REGION_REQUEST_STATE_TIMEOUT, and Unknown if the scan cannot start. A request for
		// a region equal to one still pending is dropped with no callback.
		mAgent.requestState(this, (BeaconRegion) region.clone());
	}

	/**
	 * 領域監視リストを取得
	 * 
	 * @return 監視中のリージョン
	 */
	public Set<BeaconRegion> getMonitoredRegions() {
		// Returns clones of all monitored regions, including those started through other managers.
		return mAgent.getMonitoredRegions();
	}

	/**
	 * 領域内探索リストの取得
	 * 
	 * @return 探索中のリージョン
	 */
	public Set<BeaconRegion> getRangedRegions() {
		// Returns clones of only this manager's ranged regions; an empty set if it ranges nothing.
		return mAgent.getRangedRegions(this);
	}

	/**
	 * エラーコードクラス
	 */
	public static class Error {
		/**
		 * Bluetooth OFF または 存在しない場合
		 */
		public static final int ERROR_BLUETOOTH_OFF = -2;
		/**
		 * 原因特定出来ないエラー
		 */
		public static final int ERROR_OTHER = -1;
		/**
		 * タイムアウトした場合
		 */
		public static final int ERROR_TIMEOUT = -3;
		/**
		 * One of the ERROR_ constants or a nonzero code from ScanWorker.startScan, passed through
		 * unchanged.
		 */
		private final int mCode;

		/**
		 * Package-private constructor, so listeners receive Error objects but cannot create them.
		 */
		Error(int errorId) {
			mCode = errorId;
		}

		/**
		 * エラーコードの取得
		 * @return
		 */
		public int getErrorCode() {
			return mCode;
		}
	}

	private static Agent sAgent = null;

	/**
	 * Synchronized on the class so concurrent first constructions still build only one Agent; the
	 * context of the first manager built is the one the Agent keeps.
	 */
	private static synchronized Agent getAgent(Context context) {
		if (sAgent == null) {
			sAgent = new Agent(context);
		}
		return sAgent;
	}

	/**
	 * Catches and logs any exception thrown by the listener, so one failing callback does not stop
	 * sweepOnHandler from reporting the remaining regions. The true/false result tells whether the
	 * call completed.
	 */
	private boolean notifyRangeBeaconsInRegion(final BeaconLocationListener lsn, final ArrayList<Beacon> beacons, final BeaconRegion region) {
		try {
			lsn.notifyRangeBeaconsInRegion(this, beacons, region);
			return true;
		} catch (Exception e) {
			if (DebugUtils.ERROR_LOG) {
				Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
			}
			return false;
		}
	}

	private void failedRanging(BeaconRegion region, BeaconLocationManager.Error err) {
		// Reads mListener once into a local, so a setListener(null) from another thread between
		// the null check and the call cannot cause a NullPointerException.
		final BeaconLocationListener lsn = mListener;
		if (lsn != null) {
			try {
				lsn.failedRangingBeaconsInRegion(this, region, err);
			} catch (Exception e) {
				if (DebugUtils.ERROR_LOG) {
					Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
				}
			}
		}
	}

	/**
	 * Owns all scanning state for the process. Methods called from managers are synchronized on
	 * the Agent and mostly just update pools and post messages. The AgentHandler then does the
	 * scanner work and the callbacks on its looper thread.
	 */
	private static final class Agent {
		private static final String LOG_NAME = Agent.class.getSimpleName() + ".";

		/**
		 * Message "what" codes handled by AgentHandler.handleMessage. REQ_ codes are posted by the
		 * Agent's methods or by the handler itself; RES_ codes come from BeaconScanCallback or
		 * from sweep scheduling.
		 */
		private static final int REQ_START_MON = 1;
		private static final int REQ_STOP_MON = 3;
		private static final int REQ_START_RNG = 4;
		private static final int REQ_STOP_RNG = 5;
		private static final int REQ_GET_STATE = 6;
		private static final int REQ_CHECK_STATE = 7;
		private static final int RES_UPDATE = 9;
		private static final int RES_SWEEP = 10;
		private static final int RES_ON_DISPLAY = 13;
		private static final int RES_ERROR = 14;
		private static final int REQ_MGR_ADD = 15;
		private static final int REQ_MGR_REMOVE = 16;
		private static final int REQ_MGR_SWEEP = 17;

		/**
		 * Background thread that runs a Looper for the AgentHandler.
		 */
		private static final class LooperThread extends Thread {
			private static final String LOG_NAME = LooperThread.class.getSimpleName() + ".";

			private Looper mLooper;

			LooperThread() {
			}

			@Override
			public void run() {
				Looper.prepare();
				synchronized (this) {
					mLooper = Looper.myLooper();

					notifyAll();
				}

				Looper.loop();
			}

			/**
			 * Waits at most timeout milliseconds for run to publish the Looper; returns null if it
			 * has not appeared by then or the wait is interrupted.
			 */
			private synchronized Looper waitLooper(final long timeout) {
				if (mLooper == null) {
					try {
						wait(timeout);
					} catch (InterruptedException ee) {
					}
				}
				return mLooper;
			}

			/**
			 * Starts the thread and blocks the caller until its Looper exists or the timeout
			 * passes.
			 */
			static Looper createLooper(final long timeout) {
				final LooperThread th = new LooperThread();
				th.start();
				Thread.yield();
				return th.waitLooper(timeout);
			}
		}

		@SuppressWarnings("serial")
		private class ListeningManagerList extends ArrayList<ManagerRef> {
			/**
			 * Receives each ManagerRef from this list once the collector clears its manager;
			 * sweepManagerOnHandler drains it.
			 */
			final ReferenceQueue<BeaconLocationManager> mRemovedMgrsMon = new ReferenceQueue<BeaconLocationManager>();

			public ListeningManagerList(int initialCapacity) {
				super(initialCapacity);
			}

			/**
			 * Compares referents by identity; a cleared reference returns null and so never
			 * matches a live manager.
			 */
			private boolean containsManager(BeaconLocationManager mgr) {
				boolean ret = false;
				try {
					ManagerRef mgrRef;
					for (Iterator<ManagerRef> iterator = iterator(); iterator.hasNext();) {
						mgrRef = iterator.next();
						if (mgrRef != null && mgrRef.get() == mgr) {
							ret = true;
							break;
						}
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "ListeningManagerList.containsManager(" + mgr + "): " + e);
					}
				}
				return ret;
			}

			/**
			 * Ignores null and managers already listed, returning false in both cases; otherwise
			 * it registers a new weak reference with mRemovedMgrsMon.
			 */
			boolean addManager(BeaconLocationManager mgr) {
				if (mgr != null) {
					if (!containsManager(mgr)) {
						final ManagerRef mgrRef = new ManagerRef(mgr, mRemovedMgrsMon);
						add(mgrRef);
						return true;
					}
				}
				return false;
			}

			/**
			 * Removes the first entry whose referent is mgr; false if mgr is null or not found.
			 */
			boolean removeManager(BeaconLocationManager mgr) {
				if (mgr != null) {
					try {
						ManagerRef mgrRef;
						for (Iterator<ManagerRef> iterator = iterator(); iterator.hasNext();) {
							mgrRef = iterator.next();
							if (mgrRef != null && mgrRef.get() == mgr) {
								iterator.remove();
								return true;
							}
						}
						return false;
					} catch (Exception e) {
						if (DebugUtils.ERROR_LOG) {
							Log.w(LOG_TAG, LOG_NAME + "ListeningManagerList.removeManager(" + mgr + "): " + e);
						}
					}
				}
				return false;
			}

			/**
			 * Matches by reference identity rather than referent, because references taken from
			 * the queue have already been cleared.
			 */
			boolean removeManager(final ManagerRef ref) {
				try {
					ManagerRef mgrRef;
					for (Iterator<ManagerRef> iterator = iterator(); iterator.hasNext();) {
						mgrRef = iterator.next();
						if (mgrRef == ref) {
							iterator.remove();
							return true;
						}
					}
					return false;
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "ListeningManagerList.removeManager(" + ref + "): " + e);
					}
				}
				return false;
			}
		}

		/**
		 * The listening list, created with initial capacity 1.
		 */
		private final ListeningManagerList mMonitoringMgrs = new ListeningManagerList(1);

		/**
		 * WeakReference keeps Object identity equality and hashing, so as a HashMap key a
		 * ManagerRef can only be found through the same reference object.
		 */
		private static class ManagerRef extends WeakReference<BeaconLocationManager> {
			public ManagerRef(BeaconLocationManager r, ReferenceQueue<BeaconLocationManager> queue) {
				super(r, queue);
			}

			@Override
			public String toString() {
				return super.toString();
			}
		}

		/**
		 * Monitoring state for one region, also used for one-shot state requests. It inherits
		 * uuid/major/minor from BeaconId, and the equals used by startMonitor and
		 * isFilterConditionAlive to compare scan filters comes from there.
		 */
		private static class MonitorInfo extends BeaconId {
			/**
			 * Callback codes stored in mReservedCallback; 0 means nothing is pending.
			 */
			private static final int CALLBACK_MON_DETERMINED = 2;
			private static final int CALLBACK_MON_ENTERED = 3;
			private static final int CALLBACK_MON_EXITED = 4;

			final BeaconRegion mRegion;
			/**
			 * Starts Unknown. update and refresh move it to Inside or Outside, and
			 * checkStateOnHandler can set Outside directly.
			 */
			RegionState mRegionState = RegionState.Unknown;
			/**
			 * Time, on the SdkConfig.elapsedRealtime clock, at which a region with no matching
			 * beacon is judged Outside.
			 */
			private long mExpirationTime;

			/**
			 * Set by update or refresh and read and reset by the handler, which turns it into
			 * listener calls after the pool's lock is released.
			 */
			int mReservedCallback = 0;

			public MonitorInfo(BeaconRegion region) {
				super(region.getUuid(), region.getMajor(), region.getMinor());
				mRegion = region;

				// not scanned..
				mExpirationTime = SdkConfig.elapsedRealtime() + REGION_REQUEST_STATE_TIMEOUT;
			}

			@Override
			public String toString() {
				return super.toString();
			}

			/**
			 * Does nothing while Inside, so repeated sightings do not extend expiration here;
			 * refresh does that. A covered beacon moves Outside to Inside with ENTERED when the
			 * region asks for entry notification, and any other entry, including Unknown to
			 * Inside, gets DETERMINED. Example: Outside, notifyOnEntry true, beacon scanned at t.
			 * The result is Inside with ENTERED, and expiration becomes at least t plus
			 * MONITORING_EXPIRATION_TIMEOUT.
			 */
			boolean update(final ParsedBeaconData beaconData) {
				if (mRegionState == RegionState.Inside) {
					// does not call callback
					return false;
				}

				if (covers(beaconData)) {
					if (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry()) {
						// notify enter if enable
						mReservedCallback = CALLBACK_MON_ENTERED;
					} else {
						mReservedCallback = CALLBACK_MON_DETERMINED;
					}
					mRegionState = RegionState.Inside;

					mExpirationTime = Math.max(mExpirationTime, beaconData.getScanTime() + MONITORING_EXPIRATION_TIMEOUT);

					return true;
				}
				return false;
			}

			/**
			 * @param currentTime {@link SdkConfig#elapsedRealtime()} による現在時刻
			 * @return 領域状態が変化した場合 true
			 */
			boolean refresh(final long currentTime, boolean hasBeacon) {
				if (hasBeacon) {
					mExpirationTime = Math.max(mExpirationTime, currentTime + MONITORING_EXPIRATION_TIMEOUT);

					if (mRegionState != RegionState.Inside) {
						if (mRegionState == RegionState.Outside && mRegion.getNotifyOnEntry()) {
							// notify enter if enable
							mReservedCallback = CALLBACK_MON_ENTERED;
						} else {
							mReservedCallback = CALLBACK_MON_DETERMINED;
						}
						mRegionState = RegionState.Inside;

						return true;
					}
					return false;
				}

				if (mExpirationTime <= currentTime && mRegionState != RegionState.Outside) {
					// 領域外
					if (mRegionState == RegionState.Inside && mRegion.getNotifyOnExit()) {
						// notify exit if enable
						mReservedCallback = CALLBACK_MON_EXITED;
					} else {
						mReservedCallback = CALLBACK_MON_DETERMINED;
					}
					mRegionState = RegionState.Outside;

					return true;
				}
				return false;
			}

			void resetReservedCallback() {
				mReservedCallback = 0;
			}
		}

		/**
		 * Monitored regions keyed by identifier, shared by all managers. Its methods lock on the
		 * pool itself, which is also the lock taken by isFilterConditionAlive, stopMonitoringAll
		 * and getMonitoredRegions.
		 */
		private class MonitorInfoPool extends HashMap<String, MonitorInfo> {
			/**
			 * Earliest expiration still after the last update or refresh time, or Long.MAX_VALUE
			 * when none is. Example: expirations at now+3000 and now-10 give now+3000.
			 * sweepOnHandler reads it to schedule the next sweep.
			 */
			private long mNextExpirationTime = Long.MAX_VALUE;

			/**
			 * mMonitorInfos is this same pool. The result is {new} or {new, replaced}, so
			 * startMonitor can stop a replaced entry's scan.
			 */
			synchronized MonitorInfo[] putMonitoredRegion(final BeaconRegion region) {
				final MonitorInfo info = new MonitorInfo(region);
				final MonitorInfo old = mMonitorInfos.put(region.getIdentifier(), info);
				return old == null ? new MonitorInfo[] { info } : new MonitorInfo[] { info, old };
			}

			/**
			 * Applies one scan result to every entry and returns those whose state changed, or
			 * null when the pool is empty or nothing changed.
			 */
			synchronized ArrayList<MonitorInfo> updateMonitoredRegion(final ParsedBeaconData beaconData) {
				if (!isEmpty()) {
					final long currentTime = SdkConfig.elapsedRealtime();
					long nextExpirationTime = Long.MAX_VALUE;
					ArrayList<MonitorInfo> updatedList = null;
					for (MonitorInfo info : values()) {
						if (info.update(beaconData)) {
							if (updatedList == null)
								updatedList = new ArrayList<MonitorInfo>();
							updatedList.add(info);
						}

						if (currentTime < info.mExpirationTime && info.mExpirationTime < nextExpirationTime)
							nextExpirationTime = info.mExpirationTime;
					}
					mNextExpirationTime = nextExpirationTime;
					return updatedList;
				}
				return null;
			}

			/**
			 * Same as updateMonitoredRegion but driven by time and by whether the worker still
			 * holds a matching beacon.
			 */
			synchronized ArrayList<MonitorInfo> refresh(final long currentTime) {
				if (!isEmpty()) {
					long nextExpirationTime = Long.MAX_VALUE;
					ArrayList<MonitorInfo> updatedList = null;
					for (MonitorInfo info : values()) {
						boolean hasBeacon = mWorker.hasBeacon(info);
						if (info.refresh(currentTime, hasBeacon)) {
							if (updatedList == null)
								updatedList = new ArrayList<MonitorInfo>();
							updatedList.add(info);
						}

						if (currentTime < info.mExpirationTime && info.mExpirationTime < nextExpirationTime)
							nextExpirationTime = info.mExpirationTime;
					}
					mNextExpirationTime = nextExpirationTime;
					return updatedList;
				}
				return null;
			}

			synchronized boolean containsIdentifier(final String identifier) {
				return containsKey(identifier);
			}

			synchronized MonitorInfo removeIdentifier(final String identifier) {
				return remove(identifier);
			}

			synchronized MonitorInfo getMonitorInfo(final String identifier) {
				return get(identifier);
			}

			/**
			 * Returns a copy so the handler can iterate and call listeners, which may start or
			 * stop monitoring, without holding the pool's lock.
			 */
			synchronized List<MonitorInfo> getMonitorInfoList() {
				return new ArrayList<MonitorInfo>(values());
			}
		}

		/**
		 * Pending one-shot state requests; entries leave the list when answered, when their check
		 * times out or when their scan fails.
		 */
		private class ReqStateInfoPool extends ArrayList<MonitorInfo> {
			/**
			 * Removes and returns the requests this beacon answered, so each request is answered
			 * at most once. Null when none matched.
			 */
			synchronized ArrayList<MonitorInfo> pickupInfos(final ParsedBeaconData beaconData) {
				if (!isEmpty()) {
					ArrayList<MonitorInfo> updatedList = null;
					for (MonitorInfo info : this) {
						if (info.update(beaconData)) {
							if (updatedList == null)
								updatedList = new ArrayList<MonitorInfo>();
							updatedList.add(info);
						}
					}

					if (updatedList != null) {
						removeAll(updatedList);
					}
					return updatedList;
				}
				return null;
			}

			synchronized boolean addRequestingInfo(final MonitorInfo info) {
				return add(info);
			}

			synchronized boolean removeRequestingInfo(final MonitorInfo info) {
				return remove(info);
			}
		}

		/**
		 * One ranged region of one manager; mBeacons holds the list last reported, null before the
		 * first sweep that reports it.
		 */
		static private class RangeInfo extends BeaconId {
			final ManagerRef mMgrRef;
			final BeaconRegion mRegion;
			ArrayList<Beacon> mBeacons;

			RangeInfo(ManagerRef mgrRef, BeaconRegion region) {
				super(region.getUuid(), region.getMajor(), region.getMinor());
				mRegion = region;
				mMgrRef = mgrRef;
			}

			@Override
			public String toString() {
				return super.toString();
			}
		}

		/**
		 * Identifier to RangeInfo for one manager.
		 */
		private class RangeInfoPoolInternal extends HashMap<String, RangeInfo> {
		}

		/**
		 * Ranging entries grouped by the manager's weak reference. Methods lock on this pool, as
		 * do isFilterConditionAlive and getRangedRegions.
		 */
		private class RangeInfoPool extends HashMap<ManagerRef, RangeInfoPoolInternal> {
			/**
			 * Every ManagerRef created in putRangedRegion is registered here, including those that
			 * never become a map key. For those, removeAllRangedRegion finds nothing and returns
			 * null.
			 */
			final ReferenceQueue<BeaconLocationManager> mRemovedMgrsRan = new ReferenceQueue<BeaconLocationManager>();

			/**
			 * Keys hash by reference identity, so a manager is found by scanning for a key whose
			 * referent is mgr; null if none.
			 */
			synchronized Agent.ManagerRef getManagerRef(BeaconLocationManager mgr) {
				try {
					Agent.ManagerRef mgrRef;
					final Set<ManagerRef> mgrRefs = keySet();
					for (Iterator<ManagerRef> iterator = mgrRefs.iterator(); iterator.hasNext();) {
						mgrRef = iterator.next();
						if (mgrRef.get() == mgr) {
							return mgrRef;
						}
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "RangeInfoPool.getManagerRef(" + mgr + "): " + e);
					}
				}
				return null;
			}

			/**
			 * Removes and returns the whole map stored under exactly this reference, or null when
			 * ref is null or not a key.
			 */
			synchronized RangeInfoPoolInternal removeAllRangedRegion(Agent.ManagerRef ref) {
				if (ref == null)
					return null;

				try {
					Agent.ManagerRef mgrRef;
					final Set<ManagerRef> mgrRefs = keySet();
					RangeInfoPoolInternal rangeInfos = null;
					for (Iterator<ManagerRef> iterator = mgrRefs.iterator(); iterator.hasNext();) {
						mgrRef = iterator.next();
						if (mgrRef == ref) {
							rangeInfos = get(mgrRef);
							iterator.remove();
							return rangeInfos;
						}
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "RangeInfoPool.removeAllRangedRegion(" + ref + "): " + e);
					}
				}
				return null;
			}

			/**
			 * Returns the removed entry or null; the manager's inner map stays in the pool even
			 * when it becomes empty.
			 */
			synchronized RangeInfo removeRangedRegion(final BeaconLocationManager mgr, final String identifier) {
				RangeInfo info = null;
				final Agent.ManagerRef mgrRef = getManagerRef(mgr);

				if (mgrRef != null) {
					final RangeInfoPoolInternal map = get(mgrRef);
					if (map != null) {
						info = map.remove(identifier);
					}
				}

				return info;
			}

			synchronized RangeInfoPoolInternal getRangeInfos(BeaconLocationManager mgr) {
				try {
					final Set<ManagerRef> mgrRefs = keySet();
					for (Iterator<ManagerRef> iterator = mgrRefs.iterator(); iterator.hasNext();) {
						ManagerRef mgrRef = iterator.next();
						if (mgrRef.get() == mgr) {
							return get(mgrRef);
						}
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "RangeInfoPool.getRangeInfos(" + mgr + "): " + e);
					}
				}
				return null;
			}

			/**
			 * The first region of a manager creates its inner map under the new entry's
			 * ManagerRef; later ones go into the existing map. The result is {new} or {new,
			 * replaced}, as in MonitorInfoPool.
			 */
			synchronized RangeInfo[] putRangedRegion(final BeaconLocationManager mgr, final BeaconRegion region) {

				final RangeInfo newInfo = new RangeInfo(new ManagerRef(mgr, mRemovedMgrsRan), region);

				RangeInfo oldInfo = null;
				final RangeInfoPoolInternal map = getRangeInfos(mgr);
				if (map != null) {
					final String identifier = region.getIdentifier();
					oldInfo = map.put(identifier, newInfo);
				} else {
					final RangeInfoPoolInternal newMap = new RangeInfoPoolInternal();
					final String identifier = region.getIdentifier();
					newMap.put(identifier, newInfo);
					put(newInfo.mMgrRef, newMap);
				}
				return oldInfo == null ? new RangeInfo[] { newInfo } : new RangeInfo[] { newInfo, oldInfo };
			}

			/**
			 * Fetches the current beacons for every entry. An entry is reported when the new list
			 * is non-empty or the last reported list was non-empty, so one empty report follows
			 * the last sighting and then the region goes quiet. Example: last [b1] and now [] is
			 * reported once as empty; the next sweep with last [] and now [] is skipped. Reported
			 * lists are sorted by accuracy first.
			 */
			synchronized ArrayList<RangeInfo> refresh(final long currentTime) {
				if (!isEmpty()) {
					ArrayList<RangeInfo> updatedList = null;
					ArrayList<Beacon> beacons, lastBeacons;
					for (RangeInfoPoolInternal list : values()) {
						for (RangeInfo info : list.values()) {
							beacons = mWorker.getBeacons(info);
							lastBeacons = info.mBeacons;

							if ((lastBeacons != null) && !(lastBeacons.isEmpty()) || !beacons.isEmpty()) {
								Beacon.sortByAccuracy(beacons);
								info.mBeacons = beacons;

								if (updatedList == null)
									updatedList = new ArrayList<RangeInfo>();
								updatedList.add(info);
							}
						}
					}
					return updatedList;
				}
				return null;
			}

			/**
			 * False once the owning manager is collected. It checks only that the identifier is
			 * present, so an entry replaced under the same identifier still counts as present.
			 */
			synchronized boolean containsInfo(final RangeInfo info) {
				if (info == null || info.mMgrRef.get() == null) {
					return false;
				}

				final RangeInfoPoolInternal map = getRangeInfos(info.mMgrRef.get());
				if (map != null) {
					if (map.containsKey(info.mRegion.getIdentifier())) {
						return true;
					}
				}
				return false;
			}

			synchronized List<RangeInfoPoolInternal> getRangeInfoList() {
				return new ArrayList<RangeInfoPoolInternal>(values());
			}
		}

		/**
		 * The three pools whose entries decide which scan filters must stay running.
		 */
		private final MonitorInfoPool mMonitorInfos = new MonitorInfoPool();
		private final ReqStateInfoPool mReqStateInfos = new ReqStateInfoPool();
		private final RangeInfoPool mRangeInfos = new RangeInfoPool();

		/**
		 * Milliseconds the constructor waits for the looper thread to publish its Looper.
		 */
		private final static long TIMEOUT_CREATE_HANDLER = 500;

		private final AgentHandler mHandler;

		private final ScanWorker mWorker;

		Agent(Context context) {
			// looperスレッドの起動
			Looper looper = LooperThread.createLooper(TIMEOUT_CREATE_HANDLER);
			// If the thread's Looper does not appear in time, the handler falls back to the main
			// Looper, so handling and listener callbacks then run on the main thread.
			if (looper == null) {
				// Looperを取得できなかった場合はメインLooperを使う
				looper = Looper.getMainLooper();
			}
			mHandler = new AgentHandler(looper);
			// The worker reports through BeaconScanCallback and is given the handler as well.
			mWorker = new ScanWorker(context, new BeaconScanCallback(), mHandler);
		}

		private class BeaconScanCallback implements IScanCallback {

			private final String LOG_NAME = BeaconScanCallback.class.getSimpleName() + ".";

			@Override
			public void update(final ParsedBeaconData beaconData) {
				// Posts the scan result so all pool updates and the callbacks they cause happen on
				// the handler thread.
				mHandler.sendMessage(mHandler.obtainMessage(RES_UPDATE, beaconData));
			}

			@Override
			public void sweep() {
				// Calls sweepOnHandler directly rather than posting RES_SWEEP, so it runs on the
				// caller's thread.
				mHandler.sweepOnHandler();
			}

			@Override
			public void notifyError(BeaconRegion region, int errorId) {
				// The error code travels in arg1 and the region, which may be null, in obj.
				mHandler.postResponse(RES_ERROR, region, errorId);
			}

			@Override
			public void notifyOnDisplay() {
				if (DebugUtils.MINIMAL_LOG) {
					Log.i(LOG_TAG, LOG_NAME + "notifyOnDisplay()");
				}

				if (!mMonitorInfos.isEmpty()) {
					// 現在ON_DISPLAY 状態で監視時はsweepをすぐに行う
					mHandler.sendEmptyMessage(RES_ON_DISPLAY);
				}
			}
		}

		/**
		 * Runs every queued request and response on the Agent's looper thread.
		 */
		private class AgentHandler extends Handler {
			AgentHandler(Looper looper) {
				super(looper);
			}

			/**
			 * Packs errorId into arg1 and the region into obj; RES_ERROR reads them back in that
			 * order.
			 */
			void postResponse(final int resId, BeaconRegion region, final int errorId) {
				sendMessage(obtainMessage(resId, errorId, 0, region));
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REQ_START_MON:
					startMonitorOnHandler((MonitorInfo) msg.obj);
					break;
				case REQ_STOP_MON:
					// Stopping monitoring and stopping ranging share stopScan, which keeps the
					// filter if any other entry still uses it.
					stopScan((BeaconId) msg.obj);
					break;
				case REQ_START_RNG:
					startRangeOnHandler((RangeInfo) msg.obj);
					break;
				case REQ_STOP_RNG:
					stopScan((BeaconId) msg.obj);
					break;
				case REQ_GET_STATE:
					reqStateOnHandler((BeaconRegion) msg.obj);
					break;
				case REQ_CHECK_STATE:
					checkStateOnHandler((MonitorInfo) msg.obj);
					break;

				case RES_UPDATE:
					updateBeaconDataOnHandler((ParsedBeaconData) msg.obj);
					break;

				case RES_SWEEP:
					sweepOnHandler();
					break;

				case RES_ON_DISPLAY:
					// Sweeps first, so the Inside states reported below reflect the current
					// expiration check.
					sweepOnHandler();
					// Regions asking for it report their Inside state once more when the screen turns on.
					for (MonitorInfo info : mMonitorInfos.getMonitorInfoList()) {
						if (info.mRegion.getNotifyEntryStateOnDisplay() && info.mRegionState == RegionState.Inside) {
							notifyDeterminedRegionState(info.mRegion, RegionState.Inside);
						}
					}
					break;

				case RES_ERROR:
					// Region may be null; notifyErrorOnHandler tears down all regions whatever
					// this value is.
					BeaconRegion region = (BeaconRegion) msg.obj;
					final int errorId = msg.arg1;
					notifyErrorOnHandler(region, errorId);
					break;

				case REQ_MGR_ADD:
					addListeningManager((BeaconLocationManager) msg.obj);
					break;

				case REQ_MGR_REMOVE:
					removeListeningManager((BeaconLocationManager) msg.obj);
					break;

				case REQ_MGR_SWEEP:
					sweepManagerOnHandler();
					break;
				}
			}

			/**
			 * Drains both reference queues. A collected manager loses all its ranging entries.
			 * Removing it from the listening list stops all monitoring when no listening manager
			 * remains.
			 */
			private void sweepManagerOnHandler() {
				ManagerRef mgrRef = null;
				while ((mgrRef = (ManagerRef) mRangeInfos.mRemovedMgrsRan.poll()) != null) {
					stopRangingAll(mgrRef);
				}

				while ((mgrRef = (ManagerRef) mMonitoringMgrs.mRemovedMgrsMon.poll()) != null) {
					removeListeningManager(mgrRef);
				}
			}

			/**
			 * A scanner error stops every monitored and ranged region. Monitoring failures go to
			 * all listening managers; a ranging failure goes only to the manager that owns the
			 * entry. Pending one-shot requests are left as they are.
			 */
			private void notifyErrorOnHandler(final BeaconRegion region, final int errorId) {

				if (DebugUtils.MINIMAL_LOG) {
					Log.i(LOG_TAG, LOG_NAME + "AgentHandler.notifyErrorOnHandler(" + region + ", " + errorId + ")");
				}

				Error err = new Error(errorId);

				ArrayList<MonitorInfo> list;

				// Works from copies, because stopMonitor and stopRange remove entries from the
				// pools being walked.
				list = new ArrayList<MonitorInfo>(mMonitorInfos.getMonitorInfoList());
				for (MonitorInfo info : list) {
					stopMonitor(info.mRegion);
					failedMonitoring(info.mRegion, err);
				}

				final ArrayList<RangeInfo> rangeInfoList = new ArrayList<RangeInfo>();
				final List<RangeInfoPoolInternal> rangeInfoMaps = mRangeInfos.getRangeInfoList();
				for (RangeInfoPoolInternal sub : rangeInfoMaps) {
					rangeInfoList.addAll(sub.values());
				}

				BeaconLocationManager mgr;
				for (RangeInfo info : rangeInfoList) {
					if (info != null) {
						mgr = info.mMgrRef.get();
						if (mgr != null) {
							stopRange(mgr, info.mRegion);
							mgr.failedRanging(info.mRegion, err);
						}
					}
				}
			}

			/**
			 * Skips the start if the identifier is no longer monitored. On success it reports the
			 * start and queues REQ_CHECK_STATE, which settles the region to Outside if nothing is
			 * seen in time. On failure it reports the error and removes the entry. The RES_ERROR
			 * posted by startScan runs later and so no longer finds this entry.
			 */
			private void startMonitorOnHandler(MonitorInfo info) {
				if (info == null) {
					return;
				}

				if (!mMonitorInfos.containsIdentifier(info.mRegion.getIdentifier())) {
					// すでに停止されている
					return;
				}

				int errId = BeaconLocationManager.Error.ERROR_OTHER;

				try {
					errId = startScan(info);

					if (errId == 0) {
						notifyStartedMonitoring(info.mRegion);
						// queue callback event for determining region state..
						sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, info), REGION_REQUEST_STATE_TIMEOUT);
						return;
					}
					
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.1", e);
					}
					errId = BeaconLocationManager.Error.ERROR_OTHER;
				}
				try {
					failedMonitoring(info.mRegion, new Error(errId));
					mMonitorInfos.removeIdentifier(info.mRegion.getIdentifier());
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.2", e);
					}
				}
			}

			/**
			 * Same flow as startMonitorOnHandler but without a state check. If the owning manager
			 * is already collected, nothing is reported and the entry is left in place.
			 */
			private void startRangeOnHandler(RangeInfo info) {
				if (info == null || info.mRegion == null) {
					return;
				}

				if (!mRangeInfos.containsInfo(info)) {
					// すでにエントリの削除などで停止されている
					return;
				}

				int errId = BeaconLocationManager.Error.ERROR_OTHER;

				try {
					errId = startScan(info);
					
					if (errId == 0) {
						return;
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.1", e);
					}
					errId = BeaconLocationManager.Error.ERROR_OTHER;
				}
				try {
					BeaconLocationManager mgr = info.mMgrRef.get();
					if (mgr != null) {
						mgr.failedRanging(info.mRegion, new Error(errId));
						mRangeInfos.removeRangedRegion(mgr, info.mRegion.getIdentifier());
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.2", e);
					}
				}
			}

			/**
			 * An equal pending request makes addReqState return null, and then nothing is scanned
			 * or reported. On success the timeout check is queued. On failure listeners get
			 * Unknown, and the scan is stopped only if the request was still pending.
			 */
			private void reqStateOnHandler(final BeaconRegion region) {
				MonitorInfo info = null;
				try {
					info = addReqState(region);

					if (info != null) {
						if (startScan(info) == 0) {
							// SUCCESS
							// queue callback event for determining region
							// state..
							sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, info), REGION_REQUEST_STATE_TIMEOUT);
							return;
						}
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.1", e);
					}
				}
				if (info != null) {
					// FAILED
					try {
						notifyDeterminedRegionState(region, RegionState.Unknown);
						if (mReqStateInfos.removeRequestingInfo(info)) {
							stopScan(info);
						}
					} catch (Exception e) {
						if (DebugUtils.ERROR_LOG) {
							Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.2", e);
						}
					}
				}
			}

			/**
			 * Runs REGION_REQUEST_STATE_TIMEOUT after a scan started and acts only if no beacon
			 * set the state. A pending request is answered Outside and its scan stopped. A
			 * monitored entry is set Outside and reported, but only if it is still the entry
			 * stored under its identifier.
			 */
			private void checkStateOnHandler(MonitorInfo info) {
				try {
					if (info.mRegionState == RegionState.Unknown) {
						if (mReqStateInfos.removeRequestingInfo(info)) {
							// stop scanner
							notifyDeterminedRegionState(info.mRegion, RegionState.Outside);
							stopScan(info);
						} else if (mMonitorInfos.containsIdentifier(info.mRegion.getIdentifier())) {
							// can be removed by user operation (that is,
							// stopping monitoring, or destroying instance, or
							// alternative corruption..)
							MonitorInfo currentInfo = mMonitorInfos.getMonitorInfo(info.mRegion.getIdentifier());
							// The region may have been restarted with a new MonitorInfo under the
							// same identifier; that entry has its own check queued, so this stale
							// check leaves it alone.
							if (currentInfo != info) {

								return;
							}
							info.mRegionState = RegionState.Outside;
							notifyDeterminedRegionState(info.mRegion, RegionState.Outside);
						}
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "AgentHandler.checkStateOnHandler - failed", e);
					}
				}
			}

			/**
			 * A nonzero result is an error code; posting RES_ERROR makes it end up in
			 * notifyErrorOnHandler and tear down every region.
			 */
			private int startScan(final BeaconId beaconId) {
				// スキャン開始に失敗した場合はエラーを通知する
				int errId = mWorker.startScan(beaconId);
				if (errId != 0) {
					postResponse(RES_ERROR, null, errId);
				}
				return errId;
			}

			/**
			 * Callers remove the entry from its pool before calling, so the entry does not keep
			 * its own filter alive. Example: two managers ranging the same uuid/major/minor keep
			 * the scan running until both stop.
			 */
			private void stopScan(final BeaconId beaconId) {
				if (DebugUtils.MINIMAL_LOG) {
					Log.i(LOG_TAG, LOG_NAME + "AgentHandler.stopScan(" + beaconId + ")");
				}

				if (!isFilterConditionAlive(beaconId)) {
					mWorker.stopScan(beaconId);
				}
			}

			/**
			 * Monitored regions are handled before one-shot requests. EXITED cannot come from
			 * update, so only ENTERED and DETERMINED are handled here.
			 */
			private void updateBeaconDataOnHandler(final ParsedBeaconData beaconData) {
				ArrayList<MonitorInfo> updatedList;
				updatedList = mMonitorInfos.updateMonitoredRegion(beaconData);
				if (updatedList != null && !updatedList.isEmpty()) {
					for (MonitorInfo info : updatedList) {
						switch (info.mReservedCallback) {
						case MonitorInfo.CALLBACK_MON_ENTERED:
							notifyEntered(info.mRegion);
							//$FALL-THROUGH$ (Eclipse)
						case MonitorInfo.CALLBACK_MON_DETERMINED:
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;
						}
					}
				}

				updatedList = mReqStateInfos.pickupInfos(beaconData);
				if (updatedList != null && !updatedList.isEmpty()) {
					for (MonitorInfo info : updatedList) {
						// The answered request has already been removed by pickupInfos, so
						// stopScan keeps the filter only if another entry still uses it.
						stopScan(info);
						notifyDeterminedRegionState(info.mRegion, RegionState.Inside);
					}
				}
			}

			/**
			 * Refreshes monitoring and ranging against the worker, schedules the next sweep and
			 * reports changes. Example: the next expiration is 2000 ms away and the worker holds
			 * no beacons, so RES_SWEEP is posted in 2000 ms. If the worker still holds beacons, no
			 * RES_SWEEP is scheduled here.
			 */
			void sweepOnHandler() {
				long currentTime = SdkConfig.elapsedRealtime();
				long delayTime = Long.MAX_VALUE;

				ArrayList<MonitorInfo> updatedList = mMonitorInfos.refresh(currentTime);
				ArrayList<RangeInfo> rangedList = mRangeInfos.refresh(currentTime);

				if ((updatedList != null || rangedList != null || mMonitorInfos.mNextExpirationTime != Long.MAX_VALUE)) {
					if (mMonitorInfos.mNextExpirationTime < Long.MAX_VALUE) {
						long dt = mMonitorInfos.mNextExpirationTime - currentTime;
						if (0 < dt) {
							delayTime = dt;
						}
					}
				}

				if (!mWorker.hasBeacon(null)) {
					//
					// there is no beacon been scanned, then sweep aggressively.
					//
					if (delayTime < Long.MAX_VALUE) {
						sendEmptyMessageDelayed(RES_SWEEP, delayTime);
					}
				}

				if (updatedList != null) {
					if (DebugUtils.MINIMAL_LOG) {
						Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - updated " + updatedList.size());
					}
					for (MonitorInfo info : updatedList) {
						switch (info.mReservedCallback) {
						// An exit is reported as notifyExitRegion followed by the Outside state.
						case MonitorInfo.CALLBACK_MON_EXITED:
							notifyExited(info.mRegion);
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;
						case MonitorInfo.CALLBACK_MON_ENTERED:
							notifyEntered(info.mRegion);
							//$FALL-THROUGH$ (Eclipse)
						case MonitorInfo.CALLBACK_MON_DETERMINED:
							notifyDeterminedRegionState(info.mRegion, info.mRegionState);
							info.resetReservedCallback();
							break;
						}
					}
				}

				if (rangedList != null) {
					if (DebugUtils.MINIMAL_LOG) {
						Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - ranged " + rangedList.size());
					}

					BeaconLocationManager mgr;
					// Each ranged entry is reported only to its own manager, and is skipped when
					// that manager is collected or has no listener.
					for (RangeInfo info : rangedList) {
						mgr = info.mMgrRef.get();
						if (mgr == null) {
							continue;
						}

						final BeaconLocationListener lsn = mgr.mListener;
						if (lsn != null) {
							mgr.notifyRangeBeaconsInRegion(lsn, info.mBeacons, info.mRegion);
						}
					}
				}
			}

			/**
			 * Monitoring callbacks go to every listening manager, not only the one that started
			 * the region. Collected managers and those without a listener are skipped. Each
			 * listener's exceptions are caught and logged, so the rest are still notified; the
			 * other notify methods below follow the same pattern.
			 */
			private void notifyStartedMonitoring(BeaconRegion region) {
				BeaconLocationManager mgr;
				for (ManagerRef mgrRef : mMonitoringMgrs) {
					mgr = mgrRef.get();
					if (mgr == null) {
						continue;
					}

					final BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyStartedMonitoringForRegion(mgr, region);
						} catch (Exception e) {
							if (DebugUtils.ERROR_LOG) {
								Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
							}
						}
					}
				}
			}

			private void failedMonitoring(final BeaconRegion region, Error err) {
				BeaconLocationManager mgr;
				for (Agent.ManagerRef mgrRef : mMonitoringMgrs) {
					mgr = mgrRef.get();
					if (mgr == null) {
						continue;
					}

					final BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.failedMonitoringForRegion(mgr, region, err);
						} catch (Exception e) {
							if (DebugUtils.ERROR_LOG) {
								Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
							}
						}
					}
				}
			}

			private void notifyDeterminedRegionState(final BeaconRegion region, final RegionState state) {
				BeaconLocationManager mgr;
				for (ManagerRef mgrRef : mMonitoringMgrs) {
					mgr = mgrRef.get();
					if (mgr == null) {
						continue;
					}

					final BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try  {
							lsn.notifyDeterminedStateForRegion(mgr, state, region);
						} catch (Exception e) {
							if (DebugUtils.ERROR_LOG) {
								Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
							}
						}
					}
				}
			}

			private void notifyEntered(final BeaconRegion region) {
				BeaconLocationManager mgr;
				for (ManagerRef mgrRef : mMonitoringMgrs) {
					mgr = mgrRef.get();
					if (mgr == null) {
						continue;
					}

					final BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyEnterRegion(mgr, region);
						} catch (Exception e) {
							if (DebugUtils.ERROR_LOG) {
								Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
							}
						}
					}
				}
			}

			private void notifyExited(final BeaconRegion region) {
				BeaconLocationManager mgr;
				for (ManagerRef mgrRef : mMonitoringMgrs) {
					mgr = mgrRef.get();
					if (mgr == null) {
						continue;
					}

					final BeaconLocationListener lsn = mgr.mListener;
					if (lsn != null) {
						try {
							lsn.notifyExitRegion(mgr, region);
						} catch (Exception e) {
							if (DebugUtils.ERROR_LOG) {
								Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
							}
						}
					}
				}
			}
		}

		boolean isOnHandler() {
			// True only on the looper thread that runs mHandler; used in asserts.
			return Thread.currentThread().equals(mHandler.getLooper().getThread());
		}

		/**
		 * Reports whether any monitored entry, pending request or ranged entry still equals this
		 * filter. It uses BeaconId equality and locks each pool in turn.
		 */
		private boolean isFilterConditionAlive(final BeaconId beaconId) {
			synchronized (mMonitorInfos) {
				if (mMonitorInfos.containsValue(beaconId))
					return true;
			}
			synchronized (mReqStateInfos) {
				if (mReqStateInfos.contains(beaconId))
					return true;
			}
			synchronized (mRangeInfos) {
				RangeInfoPoolInternal map;
				final Set<Entry<ManagerRef, RangeInfoPoolInternal>> entries = mRangeInfos.entrySet();
				for (Iterator<Entry<ManagerRef, RangeInfoPoolInternal>> iterator = entries.iterator(); iterator.hasNext();) {
					final Entry<ManagerRef, RangeInfoPoolInternal> entry = iterator.next();
					map = entry.getValue();
					if (map.containsValue(beaconId))
						return true;
				}
			}
			return false;
		}

		/**
		 * Called only from REQ_MGR_ADD, so the list changes only on the handler thread.
		 */
		private void addListeningManager(BeaconLocationManager mgr) {
			assert isOnHandler();

			mMonitoringMgrs.addManager(mgr);
		}

		private void removeListeningManager(BeaconLocationManager mgr) {
			assert isOnHandler();

			// Only an actual removal that empties the list stops monitoring; removing an unlisted
			// manager changes nothing.
			if (mMonitoringMgrs.removeManager(mgr) && mMonitoringMgrs.size() <= 0) {
				stopMonitoringAll();
			}
		}

		private void removeListeningManager(ManagerRef mgrRef) {
			assert isOnHandler();

			if (mMonitoringMgrs.removeManager(mgrRef) && mMonitoringMgrs.size() <= 0) {
				stopMonitoringAll();
			}
		}

		/**
		 * Does not touch the list; it posts the change so it is applied on the handler thread in
		 * call order.
		 */
		synchronized void setListeningManagers(BeaconLocationManager mgr, boolean add) {
			if (mgr == null)
				return;

			if (add) {
				mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_ADD, 0, 0, mgr));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_REMOVE, 0, 0, mgr));
			}
		}

		/**
		 * Posted from finalize; the handler then drains whatever manager references the collector
		 * has queued by then.
		 */
		synchronized void sweepManager() {
			mHandler.sendEmptyMessage(REQ_MGR_SWEEP);
		}

		/**
		 * Returns null when an equal region is already pending, which makes reqStateOnHandler do
		 * nothing.
		 */
		private synchronized MonitorInfo addReqState(BeaconRegion region) {
			for (MonitorInfo info : mReqStateInfos) {
				if (region.equals(info.mRegion)) {
					return null;
				}
			}

			final MonitorInfo info = new MonitorInfo(region);
			mReqStateInfos.addRequestingInfo(info);
			return info;
		}

		/**
		 * Replaces any entry with the same identifier. A replaced entry with a different filter
		 * gets REQ_STOP_MON queued before REQ_START_MON. With an equal filter the running scan is
		 * kept, and the old entry's pending state check finds itself replaced and returns.
		 */
		synchronized void startMonitor(final BeaconRegion region) {
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "startMonitor(" + region.getIdentifier() + ")");
			}

			final MonitorInfo[] info = mMonitorInfos.putMonitoredRegion(region);
			MonitorInfo newInfo = info[0];
			if (1 < info.length) {
				final MonitorInfo oldInfo = info[1];
				if (!newInfo.equals(oldInfo)) {
					// stop scan of the replaced entry with a different filter
					mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, oldInfo));
				}
			}
			mHandler.sendMessage(mHandler.obtainMessage(REQ_START_MON, newInfo));
		}

		synchronized void stopMonitor(final BeaconRegion region) {

			// Removing here before REQ_STOP_MON is handled means stopScan does not count this
			// entry as still using its filter.
			final MonitorInfo info = mMonitorInfos.removeIdentifier(region.getIdentifier());
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "stopMonitor(" + region.getIdentifier() + "): " + info);
			}
			if (info != null) {
				mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
			}
		}

		synchronized void startRange(final BeaconLocationManager mgr, final BeaconRegion region) {
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "startRange(" + mgr + "," + region.getIdentifier() + ")");
			}

			// Same replacement rule as startMonitor, applied within this manager's ranged regions.
			final RangeInfo[] info = mRangeInfos.putRangedRegion(mgr, region);
			RangeInfo newInfo = info[0];
			if (1 < info.length) {
				final RangeInfo oldInfo = info[1];
				if (!newInfo.equals(oldInfo)) {
					// stop scan of the replaced entry with a different filter
					mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, oldInfo));
				}
			}
			mHandler.sendMessage(mHandler.obtainMessage(REQ_START_RNG, newInfo));
		}

		synchronized void stopRange(final BeaconLocationManager mgr, final BeaconRegion region) {
			final RangeInfo info = mRangeInfos.removeRangedRegion(mgr, region.getIdentifier());
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "stopRange(" + mgr + "," + region.getIdentifier() + "): " + info);
			}
			if (info != null) {
				mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
			}
		}

		/**
		 * Stops every ranged region of one manager; a reference that is not a pool key finds
		 * nothing.
		 */
		synchronized void stopRangingAll(final ManagerRef mgrRef) {
			final RangeInfoPoolInternal list = mRangeInfos.removeAllRangedRegion(mgrRef);
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "stopRangingAll(" + mgrRef + "): " + list);
			}

			if (list != null) {
				for (RangeInfo info : list.values()) {
					mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
				}
			}
		}

		/**
		 * Empties the shared monitoring pool and queues REQ_STOP_MON for each entry; returns at
		 * once if nothing is monitored.
		 */
		synchronized void stopMonitoringAll() {
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "stopMonitoringAll()");
			}

			synchronized (mMonitorInfos) {
				if (mMonitorInfos == null || mMonitorInfos.size() <= 0) {
					return;
				}

				try {
					String identifier;
					MonitorInfo info;
					final Set<String> identifiers = mMonitorInfos.keySet();
					// Removes through the key iterator, so the pool is emptied while it is walked
					// under its own lock.
					for (Iterator<String> iterator = identifiers.iterator(); iterator.hasNext();) {
						identifier = iterator.next();
						if (identifier == null) {
							iterator.remove();
							continue;
						}
						info = mMonitorInfos.get(identifier);
						iterator.remove();

						if (info != null)
							mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
					}
				} catch (Exception e) {
					if (DebugUtils.ERROR_LOG) {
						Log.w(LOG_TAG, LOG_NAME + "stopMonitoringAll(): " + e);
					}
				}
			}
		}

		/**
		 * The manager is used only in the log line; the answer goes to all listening managers.
		 */
		synchronized void requestState(final BeaconLocationManager mgr, final BeaconRegion region) {
			if (DebugUtils.MINIMAL_LOG) {
				Log.i(LOG_TAG, LOG_NAME + "requestState(" + mgr + "," + region.getIdentifier() + ")");
			}

			mHandler.sendMessage(mHandler.obtainMessage(REQ_GET_STATE, region));
		}

		/**
		 * Returns clones, so callers cannot change stored regions through the set.
		 */
		synchronized HashSet<BeaconRegion> getMonitoredRegions() {

			final HashSet<BeaconRegion> set = new HashSet<BeaconRegion>();
			synchronized (mMonitorInfos) {
				for (MonitorInfo info : mMonitorInfos.values()) {
					set.add((BeaconRegion) info.mRegion.clone());
				}
			}
			return set;
		}

		synchronized HashSet<BeaconRegion> getRangedRegions(final BeaconLocationManager mgr) {
			final HashSet<BeaconRegion> set = new HashSet<BeaconRegion>();
			synchronized (mRangeInfos) {
				RangeInfoPoolInternal list = mRangeInfos.getRangeInfos(mgr);
				if (list != null) {
					for (RangeInfo info : list.values()) {
						set.add((BeaconRegion) info.mRegion.clone());
					}
				}
			}
			return set;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		mListener = null;

		if (mAgent != null) {
			mAgent.sweepManager();
			mAgent = null;
		}

		super.finalize();
	}
}
