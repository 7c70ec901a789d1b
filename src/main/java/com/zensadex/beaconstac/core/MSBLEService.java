/*
 * Runs a Bluetooth LE scan as an Android service. It keeps only advertisements whose parsed UUID
 * equals a stored filter UUID, and turns them into region, camp and exit events. Scan callbacks
 * update the shared rangedBeacons and mMSBeaconTimeMap maps, switch to active mode and call
 * buildEventMap. buildEventMap picks the strongest beacon to camp on and sends broadcasts,
 * analytics events and rule-processor facts. The main Runnable, posted on mBLEScanHandler,
 * alternates startScan and stopScan and drops to passive mode once nothing has been ranged for a
 * while. init must run before scanning, and campingInProgress guards the beacon maps and camping
 * state.
 */
package com.zensadex.beaconstac.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zensadex.beaconstac.R;
import com.zensadex.beaconstac.models.MSAction;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.utils.MSBeaconParser;
import com.zensadex.beaconstac.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSScanResult;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one live instance in mInstance, set in onCreate and cleared in onDestroy.
 */
public class MSBLEService extends Service {

	/**
	 * Scan window lengths read from Beaconstac in init; scanDuration is set to one of them
	 * whenever the mode changes.
	 */
	private int GLOBAL_SCAN_DURATION_ACTIVE;
	private int GLOBAL_SCAN_DURATION_PASSIVE;

	private BluetoothAdapter mBluetoothAdapter;
	private int scanDuration;
	private Context mContext;

	/**
	 * Lock shared by the scan loop, buildEventMap and the pre-Lollipop callback, so the beacon
	 * maps and campedOnBeacon change under one monitor.
	 */
	private final Object campingInProgress = new Object();

	private MSRuleProcessor ruleProcessor;

	private IntentFilter screenStateFilter;
	private IntentFilter bleFilter;
	/**
	 * Static handle for getInstance; only the first created service sets it.
	 */
	private static MSBLEService mInstance;

	private MSAnalytics analytics;
	private UUID mBeaconUUID;
	private String mRegionIdentifier;

	/**
	 * Returns null before onCreate and after onDestroy.
	 */
	public static MSBLEService getInstance()
	{
		return mInstance;
	}

	/**
	 * Each field is built only while it is still null or zero, so repeated calls from
	 * onStartCommand and the Bluetooth-on receiver keep existing maps, callbacks and camping
	 * state. Everything inside the enabled branch needs Bluetooth on at call time.
	 */
	public synchronized void init() {

		if (mBluetoothAdapter == null) {
			// getDefaultAdapter returns null on hardware without Bluetooth, which the next check
			// reports.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (mBluetoothAdapter == null) {
			MSLogger.error("BluetoothAdapter is not available on an emulator. Please make sure that you use the SDK on an actual Android device");
		}else {

			if (mBluetoothAdapter.isEnabled()) {
				// Once set, main stops returning early; nothing here sets it back to false.
				bluetoothStateOn=true;
				Beaconstac beaconstac=Beaconstac.getInstance(this);
				GLOBAL_SCAN_DURATION_ACTIVE = beaconstac.getActiveScanDuration();
				GLOBAL_SCAN_DURATION_PASSIVE = beaconstac.getPassiveScanDuration();
				// Starts in the active window; goActive and checkAndGoPassive switch it later.
				scanDuration = GLOBAL_SCAN_DURATION_ACTIVE;

				if (rangedBeacons == null) {
					rangedBeacons = new HashMap<String, MSBeacon>();
				}
				if(mMSBeaconTimeMap == null){
					mMSBeaconTimeMap = new HashMap<String, Long>();
				}
				if (mBeaconUUID == null) {
					// Filter UUID compared against each parsed advertisement in
					// getBeaconFromScanResult.
					mBeaconUUID = UUID.fromString(MSSharedPreference.getString(this, "filter_uuid", ""));
				}
				if(mRegionIdentifier == null){
					mRegionIdentifier = MSSharedPreference.getString(this, "region_identifier", "");
				}
				if (beaconAffinity == null) {
					// Falls back to Medium (value 4) when nothing is saved; a saved int that
					// matches no constant yields null from getMSBeaconAffinityType.
					int savedAffinity = MSSharedPreference.getInt(this, "msbeaconaffinity", MSBeaconAffinity.MSBeaconAffinityMedium.value);
					beaconAffinity = MSBeaconAffinity.getMSBeaconAffinityType(savedAffinity);
				}

				if (scanMode == null) {
					// First setup enters active mode without a region-enter broadcast, since no
					// beacon has been seen yet.
					goActive(false);
				}

				if(lastRanged == 0){
					// Seeds the ranging clock so checkAndGoPassive measures its wait from startup
					// rather than from zero.
					lastRanged = System.currentTimeMillis();
				}

				// Registered once; the null check stops a second registration on repeat init
				// calls.
				if(screenStateFilter==null) {
					screenStateFilter = new IntentFilter();
					screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
					screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
					registerReceiver(screenStateReceiver, screenStateFilter);
				}

				//Login analytics event
				if (isAnalyticsEnabled()) {
					HashMap<String, String> eventDict = new HashMap<String, String>();
					eventDict.put("regionIdentifier",mRegionIdentifier);//event specific parameters
					if (getAnalytics() != null) {
						getAnalytics().logEvent("login", eventDict);
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (mScanSettings == null) {
						// On first setup goActive has just set mScanningMode, so the first
						// settings use low latency.
						mScanSettings = new ScanSettings.Builder().setScanMode(mScanningMode).build();
					}

					// Kept across repeated inits, so stopScan stops the scan it started.
					if (mScanCallBack == null) mScanCallBack = new ScanCallback() {
						@Override
						@TargetApi(Build.VERSION_CODES.LOLLIPOP)
						public void onScanResult(int callbackType, final ScanResult result) {
							// A non-null beacon means a matching UUID. goActive then refreshes
							// lastRanged, and buildEventMap reruns camping.
							MSBeacon beacon = getBeaconFromScanResult(new MSScanResult(result));
							if(beacon != null) {
								goActive(true);
								buildEventMap();
							}
						}

						@Override
						@TargetApi(Build.VERSION_CODES.LOLLIPOP)
						public void onBatchScanResults(List<ScanResult> results) {
							MSBeacon beacon;
							// Every result is converted so each matching beacon is recorded; the
							// list is only checked for size.
							ArrayList<MSBeacon> list = new ArrayList<MSBeacon>();
							for (ScanResult res : results) {
								beacon = getBeaconFromScanResult(new MSScanResult(res));
								list.add(beacon);
							}
							if(list.size() > 0){
								goActive(true);
								buildEventMap();
							}
						}

						@Override
						public void onScanFailed(int errorCode) {
							MSLogger.error("Scan failed. Error code : "+errorCode);
						}
					};

				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

					// This callback runs on a binder thread, so it takes the lock the scan loop holds.
					if (oldScanCallBack == null) oldScanCallBack = new BluetoothAdapter.LeScanCallback() {
						@Override
						public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
							synchronized (campingInProgress) {
								MSBeacon beacon = getBeaconFromScanResult(new MSScanResult(device, rssi, scanRecord));
								if(beacon != null) {
									goActive(true);
									buildEventMap();
								}
							}
						}
					};
				}

			}

			// Called even when the adapter is disabled; main then returns at once until
			// bluetoothStateOn is true. A loop already scheduled is dropped, so only one runs.
			mBLEScanHandler.removeCallbacks(main);
			main.run();
		}

	}

	/**
	 * Set in init when the adapter is enabled; main does nothing while it is false.
	 */
	private boolean bluetoothStateOn = false;

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the service, and main runs there.
	 */
	private Handler mBLEScanHandler = new Handler();
	/**
	 * ScanSettings mode: low latency while active, low power while passive, on Lollipop and later
	 * only.
	 */
	private int mScanningMode;

	/**
	 * Registered once, in onStartCommand.
	 */
	private final BroadcastReceiver bleStateChangeReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
								BluetoothAdapter.ERROR);
						switch (state) {
							case BluetoothAdapter.STATE_ON:

								// Waits one second after STATE_ON before touching the adapter. If
								// scanMode is still null, init never reached active mode (for
								// example, Bluetooth was off at start), so init runs now;
								// otherwise only the scan is restarted.
								Handler h=new Handler();
								h.postDelayed(new Runnable() {
									@Override
									public void run() {
										if(scanMode == null) {
											init();
										}else{
											startScan();
										}
									}
								},1000);

								break;
							case BluetoothAdapter.STATE_TURNING_OFF:
								// Stops scanning as the adapter shuts down.
								stopScan();
								break;
							default:
								break;
						}
					}
				}
			};

	/**
	 * Only records screen state in Beaconstac; startAutoScan reads it.
	 */
	private final BroadcastReceiver screenStateReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Beaconstac bstac=Beaconstac.getInstance(context);

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				MSLogger.debug("screenStateReceiver","ACTION_SCREEN_OFF");
				bstac.setIsScreenOn(false);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				MSLogger.debug("screenStateReceiver","ACTION_SCREEN_ON");
				bstac.setIsScreenOn(true);
			}
		}
	};

	private Handler autoScanHandler=new Handler();
	/**
	 * Starts a self-rescheduling Handler loop that toggles the Bluetooth adapter. The setting and
	 * screen checks run once here, so the loop keeps going until stopAutoScan clears
	 * autoScanHandler, even after the screen turns on.
	 */
	protected void startAutoScan(){

		Beaconstac bstac=Beaconstac.getInstance(this);
		if(bstac.isAutoManageBluetooth() && mBluetoothAdapter !=null && !bstac.isScreenOn()){
			//perform autoscan only if autoManageBluetooth is enabled and the screen is in off state

			autoScanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// Trace: an off adapter is enabled, marked as turned on by this loop and
					// rechecked after AUTO_ENABLE_BT_DURATION. On that pass it is on and marked,
					// so it is disabled and rechecked after AUTO_DISABLE_BT_DURATION. An adapter
					// this loop did not enable is left on and rechecked every 10000 ms.
					int duration=10000;
					if(!mBluetoothAdapter.isEnabled()){
						mBluetoothAdapter.enable();
						isAutoScanRunning=true;
						duration=MSConstants.AUTO_ENABLE_BT_DURATION;
					}else{
						if(isAutoScanRunning){
							mBluetoothAdapter.disable();
							isAutoScanRunning=false;
							duration=MSConstants.AUTO_DISABLE_BT_DURATION;
						}
					}
					autoScanHandler.postDelayed(this,duration);

				}
			},10000);


		}
	}

	/**
	 * True only while the adapter is on because the auto-scan loop enabled it.
	 */
	private boolean isAutoScanRunning=false;
	protected void stopAutoScan(){
		// Drops every pending Runnable on this handler, ending the toggle loop.
		autoScanHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Time of the last matching advertisement; checkAndGoPassive compares its age with
	 * RANGING_WAIT_DURATION.
	 */
	private long lastRanged;
	/**
	 * Refreshes lastRanged on every call, but the body below runs only on a transition into active
	 * mode. With beaconDetected true, as from the scan callbacks, the transition also sends
	 * ENTERED_REGION; init passes false. It also creates ruleProcessor, which handleRuleEvents
	 * relies on.
	 */
	private void goActive(boolean beaconDetected) {
		lastRanged = System.currentTimeMillis();
		if (this.scanMode!=ScanMode.Active) {

			this.scanMode=ScanMode.Active;
			scanDuration = GLOBAL_SCAN_DURATION_ACTIVE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mScanningMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
			}

			// New settings take effect at the next startScan, since a running scan keeps the
			// settings it was started with.
			changeScanSettings();

			if (isRuleProcessingEnabled() && ruleProcessor == null) {
				ruleProcessor = new MSRuleProcessor(this);
				ruleProcessor.syncWithServer(false);
			}

			if (isAnalyticsEnabled() && analytics == null) {
				analytics = new MSAnalytics(this);
			}

			// Clears camping without exit events, so buildEventMap picks a beacon afresh.
			this.campedOnBeacon = null;

			if(beaconDetected) {
				//Send region enter broadcast.
				logEventsAndSendBeaconstacBroadcast(ENTERED_REGION);
			}

		}
	}

	/**
	 * Called once per main tick. If lastRanged is older than RANGING_WAIT_DURATION while active,
	 * it switches to the passive window and low-power mode. It then exits any camped beacon,
	 * resets every beacon through campOnBeacon with an empty key, and sends EXITED_REGION. While
	 * passive, nothing happens here until a scan callback calls goActive.
	 */
	private void checkAndGoPassive() {
		if (System.currentTimeMillis() - lastRanged > MSConstants.RANGING_WAIT_DURATION && scanMode == ScanMode.Active) {
			this.scanMode=ScanMode.Passive;
			scanDuration = GLOBAL_SCAN_DURATION_PASSIVE;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mScanningMode = ScanSettings.SCAN_MODE_LOW_POWER;
			}

			changeScanSettings();
			if (campedOnBeacon != null) {
				if (campedOnBeacon.getBeaconKey().length() > 0) {
					exitBeacon(campedOnBeacon,null);
					campedOnBeacon = null;
				}
			}
			campOnBeacon("");

			logEventsAndSendBeaconstacBroadcast(EXITED_REGION);
		}
	}

	/**
	 * Both flags are read from boolean resources on every call.
	 */
	private boolean isRuleProcessingEnabled(){
		return getResources().getBoolean(R.bool.ruleProcessingEnabled);
	}

	private boolean isAnalyticsEnabled(){
		return getResources().getBoolean(R.bool.analyticsEnabled);
	}

	/**
	 * Returns null when analytics is disabled; otherwise lazily creates one MSAnalytics and reuses
	 * it.
	 */
	private MSAnalytics getAnalytics() {
		if(!isAnalyticsEnabled()) return null;
		if (this.analytics == null) {
			this.analytics = new MSAnalytics(this);
		}
		return this.analytics;
	}

	/**
	 * Returns null for non-beacon packets or another UUID. A match is keyed as uuid:major:minor,
	 * so major 1 and minor 2 give the UUID string followed by :1:2. Its last-seen time is stamped
	 * for clearStaleBeacons, and an MSBeacon is created on first sight.
	 */
	private MSBeacon getBeaconFromScanResult(MSScanResult result) {

		byte[] resultBytes = result.getScanRecord();
		UUID uuid = MSBeaconParser.getUUID(resultBytes);

		if (MSBeaconParser.isBeacon(resultBytes) && uuid.equals(mBeaconUUID)) {
			int major = MSBeaconParser.getMajor(resultBytes);
			int minor =	MSBeaconParser.getMinor(resultBytes);
			String key = uuid.toString() + ":" + major + ":" + minor;
			MSBeacon beacon = rangedBeacons.get(key);

			// Stamped even when the RSSI is skipped below, so the beacon still counts as seen.
			mMSBeaconTimeMap.put(key,System.currentTimeMillis());
			if (beacon == null) {
				beacon = new MSBeacon(uuid, major, minor);
				rangedBeacons.put(key, beacon);

			}
			//Don't add it to beacon state if it's positive
			if(result.getRssi()<0)beacon.addBeaconState(result.getRssi());
			return beacon;
		}
		else return null;
	}

	/**
	 * Pre-Lollipop callback, kept like mScanCallBack so stopLeScan receives the same object
	 * startLeScan got.
	 */
	private BluetoothAdapter.LeScanCallback oldScanCallBack;

	/**
	 * Stale beacons are dropped first. Then the ranged list is broadcast (throttled), and the
	 * strongest mean RSSI is searched to decide camping.
	 */
	private void buildEventMap() {
		synchronized (campingInProgress) {
			// A candidate's mean must be non-zero, above RSSI_ENTRY_THRESHOLD and below -5, and
			// each later beacon must beat the best so far. Example: means of -70 and -55, both
			// above the threshold, make -55 the closest. If none qualifies, the key stays empty
			// and globalMaxRssi stays at the threshold.
			int globalMaxRssi = MSConstants.RSSI_ENTRY_THRESHOLD;
			int globalMinRssi = -5; //Max measure-able rssi value
			boolean beaconsFar = true;
			String closestBeaconKey = "";

			clearStaleBeacons();

			ArrayList<MSBeacon> rangedBeaconList = new ArrayList<MSBeacon>();
			for (String key : rangedBeacons.keySet()) {
				rangedBeaconList.add(rangedBeacons.get(key));
				MSLogger.debug("Obtain ranged beacons", key);
			}
			logEventsAndSendBeaconstacBroadcast(RANGED_BEACON, rangedBeaconList, null);

			for (Map.Entry<String, MSBeacon> entry : rangedBeacons.entrySet()) {
				String beaconKey = entry.getKey();
				MSBeacon msbeacon = rangedBeacons.get(beaconKey);

				if (msbeacon.getMeanRSSI() != 0 && (msbeacon.getMeanRSSI() > globalMaxRssi) && msbeacon.getMeanRSSI() < globalMinRssi) {
					globalMaxRssi = msbeacon.getMeanRSSI();
					closestBeaconKey = beaconKey;
				}

				// One near beacon clears beaconsFar; it stays true only when every ranged beacon
				// reports far, or none is ranged.
				if (!msbeacon.isFar()) {
					beaconsFar = false;
				} else {
					MSLogger.debug("Obtain", "Far "+msbeacon.getBeaconKey());
				}
			}

			MSLogger.debug("obtain398", "Closest "+closestBeaconKey);

			String campedOnBeaconKey = "";

			if (campedOnBeacon != null) {
				campedOnBeaconKey = campedOnBeacon.getBeaconKey();
			}

			// Camping changes only when the closest key differs from the camped one. A qualifying
			// candidate replaces the camp, exiting the old beacon first. With no candidate, the
			// old camp is exited and all beacons are reset.
			if (!campedOnBeaconKey.equals(closestBeaconKey)) {
				if (globalMaxRssi > MSConstants.RSSI_ENTRY_THRESHOLD) {
					if (campedOnBeaconKey.length() > 0) {
						//bias was applied on campedBeacon, hence we should call exitbeacon first
						//before placing the bias on new beacon
						exitBeacon(campedOnBeacon, rangedBeaconList);
					}
					// Stored before campOnBeacon reapplies bias across all ranged beacons.
					campedOnBeacon = rangedBeacons.get(closestBeaconKey);
					campedOnBeaconKey = closestBeaconKey;
					campOnBeacon(closestBeaconKey);

					if (closestBeaconKey.length() > 0) {
						//Send beacon broadcast
						logEventsAndSendBeaconstacBroadcast(CAMPED_BEACON, rangedBeaconList, rangedBeacons.get(closestBeaconKey));
						handleRuleEvents(CAMPED_BEACON, rangedBeacons.get(closestBeaconKey));
						MSLogger.debug("obtain398","Camped on "+campedOnBeaconKey);
					}

				} else if(closestBeaconKey.length() == 0) {
					if(campedOnBeaconKey.length() > 0) {
						exitBeacon(campedOnBeacon, rangedBeaconList);
						campedOnBeacon = null;
						campedOnBeaconKey = "";
					}
					MSLogger.debug("Obtain","Camping on nothing");
					campOnBeacon("");
				}
			}

			// Even when the closest key is unchanged, a camp is dropped once every beacon reads
			// far.
			if (beaconsFar) {
				if (campedOnBeaconKey.length() > 0) {
					//missed exiting beacon earlier
					MSLogger.debug(getClass().getName(),"Missed exiting beacon earlier");
					exitBeacon(campedOnBeacon,rangedBeaconList);
					campedOnBeacon = null;
					campOnBeacon("");
				}
				//outside all beacons
				MSLogger.debug(getClass().getName(),"Outside all beacons");
			}
		}
	}

	/**
	 * The broadcast, analytics and rule handling all read the beacon before reset is called on it.
	 */
	private void exitBeacon(MSBeacon beacon, ArrayList<MSBeacon> rangedBeaconList) {
		logEventsAndSendBeaconstacBroadcast(EXITED_BEACON, rangedBeaconList, beacon);
		handleRuleEvents(EXITED_BEACON, beacon);
		MSLogger.debug("Exited","Exited from "+beacon.getBeaconKey());
		beacon.reset();
	}

	/**
	 * Iterates mMSBeaconTimeMap rather than rangedBeacons, so removing from rangedBeacons inside
	 * the loop does not disturb the iteration.
	 */
	private void clearStaleBeacons(){

        /* If a beacon is not ranged for certain time then remove that beacon from beacons map.
         * If the removed beacon is the campedOnBeacon then exit it and reset the bias of the rest.
         */
		for(Map.Entry<String, Long> entry:mMSBeaconTimeMap.entrySet()){

			if((System.currentTimeMillis()-(entry.getValue()))>MSConstants.BEACON_CACHE_DURATION){
				String key=entry.getKey();

				MSLogger.debug("Obtain-remove-beacon",key);

				if(campedOnBeacon!=null && campedOnBeacon.getBeaconKey().equals(key)){
					MSLogger.debug("Remove-camped-nodiscover",key);
					exitBeacon(campedOnBeacon,null);
					campedOnBeacon = null;
					campOnBeacon("");
				}
				rangedBeacons.remove(key);
			}
		}
	}

	/**
	 * CAMPED_BEACON stores the beacon key, event type and time as facts, then runs rules.
	 * EXITED_BEACON records the exit, cancels every pending Handler the rule processor holds and
	 * runs rules again. ruleProcessor is created in goActive when rule processing is enabled.
	 */
	private void handleRuleEvents(String event, MSBeacon camponBeacon) {

		switch (event) {
			case RANGED_BEACON:

				break;

			case CAMPED_BEACON:
				MSSharedPreference.setFact(this, "nearbeacon", camponBeacon.getBeaconKey());
				MSSharedPreference.setFact(this, "lastEvent", MSRuleProcessor.MSEventType.MSEventTypeCampOn.value);
				MSSharedPreference.setFact(this, "lastCamponDate", System.currentTimeMillis());
				if (isRuleProcessingEnabled()) {
					ruleProcessor.processRule();
				}
				break;

			case EXITED_BEACON:
				//Exited a beacon, so remove pending wait handlers

				long lastCampOnDate = MSSharedPreference.getFact(this, "lastCamponDate", 0L);

				Long timeElapsed = null;
				if (lastCampOnDate > 0L) {
					timeElapsed = (System.currentTimeMillis() - lastCampOnDate);
				}

				MSSharedPreference.setFact(this, "lastEvent", MSRuleProcessor.MSEventType.MSEventTypeExitBeacon.value);

				if (isRuleProcessingEnabled()) {
					ArrayList<Handler> handlerArray = ruleProcessor.getHandlerArray();
					for (int i = 0; i < handlerArray.size(); i++) {
						handlerArray.get(i).removeCallbacksAndMessages(null);
					}
					ruleProcessor.clearHandlerArray();
					ruleProcessor.processRule();
				}
				break;

			default:
				MSLogger.debug(MSBLEService.class.getName(), "Unexpected event");
				break;

		}

	}

	/**
	 * Passes the rule name and actions to the rule overload of
	 * logEventsAndSendBeaconstacBroadcast.
	 */
	public void triggeredRule(String ruleName, ArrayList<MSAction> actionarray) {
		logEventsAndSendBeaconstacBroadcast(ruleName, actionarray);
	}

	/**
	 * Beacon currently camped on, or null; changed under campingInProgress by buildEventMap,
	 * clearStaleBeacons and checkAndGoPassive.
	 */
	private MSBeacon campedOnBeacon;
	/**
	 * An empty key resets every ranged beacon. Otherwise the named beacon gets a positive affinity
	 * bias and all others the negative; with Medium (4), the camped beacon gets 4 and the rest -4.
	 * Does nothing when no beacon is ranged.
	 */
	private void campOnBeacon(String beaconKey) {
		if (rangedBeacons == null || rangedBeacons.size() <= 0) {
			return;
		}
		for (String key : rangedBeacons.keySet()) {
			MSBeacon beacon = rangedBeacons.get(key);
			if (beaconKey.length()==0) {
				beacon.reset();
			}
			else if (key.equals(beaconKey)) {
				beacon.setBias(beaconAffinity.value);
				beacon.setIsCampedOn(true);
			} else {
				beacon.setBias(-beaconAffinity.value);
				beacon.setIsCampedOn(false);
			}
		}
	}

	/**
	 * Time of the last RANGED_BEACON broadcast, used to send at most one per MIN_BROADCAST_DELAY.
	 */
	long sentLastRangedBroadcast = 0l;

	/**
	 * Handles beacon-level events; the rangedBeacons parameter hides the field of the same name.
	 * CAMPED_BEACON and EXITED_BEACON send the single beacon and log beaconEnter or beaconExit, so
	 * beacon must be non-null for them, while the list may be null.
	 */
	private void logEventsAndSendBeaconstacBroadcast(String eventType, ArrayList<MSBeacon> rangedBeacons, MSBeacon beacon) {
		Intent i = new Intent();
		switch (eventType) {
			case RANGED_BEACON:
				// Example: if MIN_BROADCAST_DELAY were 1000 ms, rapid scan results would yield at
				// most one ranged broadcast per second; skipped lists are not queued.
				if (System.currentTimeMillis() - sentLastRangedBroadcast > MSConstants.MIN_BROADCAST_DELAY) {
					MSLogger.debug(MSBLEService.class.getName(), "Ranged "+rangedBeacons.size());
					i.setAction(ACTION_RANGED_BEACON);
					i.putParcelableArrayListExtra("beacons", rangedBeacons);
					this.sendBroadcast(i);
					sentLastRangedBroadcast = System.currentTimeMillis();
				}
				break;

			case CAMPED_BEACON:
				MSLogger.debug(MSBLEService.class.getName(), "Camped beacon "+beacon.getBeaconKey());
				i.setAction(ACTION_CAMPED_BEACON);
				i.putExtra("beacon", beacon);
				this.sendBroadcast(i);
				// Logging camped beacon event
				if (isAnalyticsEnabled()) {
					HashMap<String, String> eventDict = new HashMap<String, String>();
					eventDict.put("beaconKey", beacon.getBeaconKey());
					eventDict.put("rssi", "" + beacon.getLatestRSSI());
					eventDict.put("regionIdentifier",mRegionIdentifier );
					if (getAnalytics() != null) {
						getAnalytics().logEvent("beaconEnter", eventDict);
					}
				}

				break;

			case EXITED_BEACON:
				MSLogger.debug(MSBLEService.class.getName(), "Exited beacon " + beacon.getBeaconKey());

				i.setAction(ACTION_EXITED_BEACON);
				i.putExtra("beacon", beacon);
				this.sendBroadcast(i);

				// Logging exit beacon event
				if (isAnalyticsEnabled()) {
					HashMap<String, String> eventDict = new HashMap<String, String>();
					eventDict.put("beaconKey", beacon.getBeaconKey());//event specific parameters
					eventDict.put("rssi", "" + beacon.getLatestRSSI());
					// Exit duration is measured from the camp time saved by handleRuleEvents, and
					// is 0 when none is stored.
					long lastCampOnDate = MSSharedPreference.getFact(this, "lastCamponDate", 0L);
					Long duration = 0L;
					if (lastCampOnDate > 0L) {
						duration = (System.currentTimeMillis() - lastCampOnDate);
					}
					eventDict.put("duration", "" + duration);
					eventDict.put("regionIdentifier",mRegionIdentifier );
					if (getAnalytics() != null) {
						getAnalytics().logEvent("beaconExit", eventDict);
					}
				}

				break;

			default:
				MSLogger.debug(MSBLEService.class.getName(), "Unexpected key");
				break;
		}
	}

	/**
	 * Set each time a rule broadcast is sent.
	 */
	long lastRuleBroadcast;

	/**
	 * Analytics uses only the first action's rule and action IDs, with -1 when that action is
	 * null, and dereferences actionarray only when analytics is enabled. The broadcast itself is
	 * sent either way and carries every action.
	 */
	protected void logEventsAndSendBeaconstacBroadcast(String ruleName,ArrayList<MSAction> actionarray){
		if(isAnalyticsEnabled() && actionarray.size()>0) {
			MSAction action = actionarray.get(0);
			int ruleId = -1;
			int actionId = -1;

			if (action != null) {
				ruleId = action.getRuleID();
				actionId = action.getActionID();
			}
			// build the dictionary of rule and action specific params
			String beaconKey = MSSharedPreference.getFact(this, "nearbeacon", "");

			HashMap<String, String> eventDict = new HashMap<String, String>();
			eventDict.put("ruleid", "" + ruleId);//event specific parameters
			eventDict.put("actionid", "" + actionId);
			eventDict.put("rulename", ruleName);
			eventDict.put("regionIdentifier",mRegionIdentifier);
			eventDict.put("beaconKey", beaconKey);
			eventDict.put("factsDictionary", (MSSharedPreference.getAllKeys(this, true)).toString());

			if (getAnalytics() != null) {
				getAnalytics().logEvent("ruleTriggered", eventDict);
			}
		}

		Intent i=new Intent();
		i.setAction(ACTION_TRIGGERED_RULE);
		i.putExtra("ruleName",ruleName);
		i.putParcelableArrayListExtra("actions",actionarray);
		this.sendBroadcast(i);
		lastRuleBroadcast=System.currentTimeMillis();
	}


    /**
     * ENTERED_REGION stores the enter time that EXITED_REGION later subtracts for its duration;
     * both broadcast the region identifier.
     */
    private void logEventsAndSendBeaconstacBroadcast(String eventType) {
        Intent i=new Intent();
        switch (eventType) {
            case ENTERED_REGION:
                //Log region enter analytics event
                if(isAnalyticsEnabled()){
                    HashMap<String, String> eventDict = new HashMap<String, String>();
                    eventDict.put("regionIdentifier",mRegionIdentifier);//event specific parameters
                    if(getAnalytics() != null)getAnalytics().logEvent("regionEnter",eventDict);
                }

                MSSharedPreference.setFact(this, "lastRegionEnterDate", System.currentTimeMillis());

                i.setAction(ACTION_ENTERED_REGION);
                i.putExtra("region", mRegionIdentifier);
                this.sendBroadcast(i);
                break;

            case EXITED_REGION:
                //Log region exit analytics event

                if(isAnalyticsEnabled()){
                    HashMap<String, String> eventDict = new HashMap<String, String>();
                    eventDict.put("regionIdentifier",mRegionIdentifier);//event specific parameters

                    Long lastRegionEnter = MSSharedPreference.getFact(this, "lastRegionEnterDate", 0L);
                    Long duration=0L;
                    // Duration stays 0 when no enter time was stored.
                    if(lastRegionEnter > 0L){
                        duration = (System.currentTimeMillis() - lastRegionEnter);
                    }
                    eventDict.put("duration", "" + duration);
                    if(getAnalytics() != null)getAnalytics().logEvent("regionExit",eventDict);
                }

                i.setAction(ACTION_EXITED_REGION);
                i.putExtra("region", mRegionIdentifier);
                this.sendBroadcast(i);

                break;

            default:
                MSLogger.debug(MSBLEService.class.getName(), "Unexpected key");
                break;
        }

    }

	// Variables for beacon scanning
	private ScanCallback mScanCallBack;
	private ScanSettings mScanSettings;
	/**
	 * Never assigned, so startScan passes null filters and the scanner reports all advertisements;
	 * UUID matching happens in getBeaconFromScanResult.
	 */
	private List<ScanFilter> mScanFilters;
	// Map variables for beaconstac related stuff
	private HashMap<String, MSBeacon> rangedBeacons;
	/**
	 * Last-seen time per beacon key, read by clearStaleBeacons.
	 */
	private HashMap<String, Long> mMSBeaconTimeMap;
	/**
	 * Bias magnitude applied by campOnBeacon.
	 */
	private MSBeaconAffinity beaconAffinity;
	/**
	 * Null until the first goActive; the Bluetooth-on receiver uses null to tell whether init
	 * completed.
	 */
	private ScanMode scanMode;
	// Binder to bind service with activity
	private final IBinder mBinder = new MSBLEServiceBinder();

	/**
	 * Lets the main Runnable pass the service where this would mean the Runnable.
	 */
	private MSBLEService self = this;

	/**
	 * Returned from onBind so a client in the same process can reach the service's public methods
	 * directly.
	 */
	public class MSBLEServiceBinder extends Binder {
		public MSBLEService getService() {
			return MSBLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// Broadcast actions
	private static final String ACTION_RANGED_BEACON = "com.zensadex.beaconstac.intent.action.RANGED_BEACON";
	private static final String ACTION_CAMPED_BEACON = "com.zensadex.beaconstac.intent.action.CAMPED_BEACON";
	private static final String ACTION_EXITED_BEACON = "com.zensadex.beaconstac.intent.action.EXITED_BEACON";
	private static final String ACTION_ENTERED_REGION = "com.zensadex.beaconstac.intent.action.ENTERED_REGION";
	private static final String ACTION_EXITED_REGION = "com.zensadex.beaconstac.intent.action.EXITED_REGION";
	private static final String ACTION_TRIGGERED_RULE = "com.zensadex.beaconstac.intent.action.TRIGGERED_RULE";

	// Consts for different events in service
	private static final String RANGED_BEACON = "RANGED_BEACON";
	private static final String CAMPED_BEACON = "CAMPED_BEACON";
	private static final String EXITED_BEACON = "EXITED_BEACON";

    private static final String ENTERED_REGION = "ENTERED_REGION";
    private static final String EXITED_REGION = "EXITED_REGION";

	/**
	 * Bias magnitudes for campOnBeacon; the saved preference int is matched against value.
	 */
	public enum MSBeaconAffinity {
		MSBeaconAffinityNone(0),
		MSBeaconAffinityLow(3),
		MSBeaconAffinityMedium(4),
		MSBeaconAffinityHigh(5);

		private MSBeaconAffinity (int v) {value = v;}

		int value;

		/**
		 * Linear search over the constants; returns null when no value matches, for example 2.
		 */
		public static MSBeaconAffinity getMSBeaconAffinityType(int value) {
			for (MSBeaconAffinity b : values()) {
				if (b.value == value) {
					return b;
				}
			}
			return null;
		}
	}

	/**
	 * Active pairs the active window with low latency; Passive pairs the passive window with low
	 * power.
	 */
	private enum ScanMode {
		Passive(0),
		Active(1);

		private int value;

		private ScanMode(int v) {
			value = v;
		}
	}

	// Boolean for indication of scanning
	private boolean mIsScanning;

	@Override
	public void onCreate() {
		super.onCreate();
		// Used by onStartCommand for the BLE feature check.
		mContext = this;

		// The live instance is kept until onDestroy. getInstance returns null before any onCreate.
		if (mInstance == null) {
			mInstance = this;
		}

	}
	/**
	 * Only rebuilds the settings object; no scan is restarted here.
	 */
	private void changeScanSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mScanSettings = new ScanSettings.Builder().setScanMode(mScanningMode).build();
		}
	}

	@SuppressWarnings("deprecation")
	private void startScan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter.getBluetoothLeScanner() != null) {
			mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, mScanCallBack);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBluetoothAdapter.startLeScan(oldScanCallBack);
		}
	}

	@SuppressWarnings("deprecation")
	private void stopScan() {
		// Must pass the same callback object startScan used; a NullPointerException from the
		// scanner call is printed rather than thrown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter.getBluetoothLeScanner() != null) {
			try {
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBluetoothAdapter.stopLeScan(oldScanCallBack);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Devices without BLE stop the service and ask the system not to restart it; otherwise
		// START_STICKY asks for a restart after the process is killed.
		if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (bleFilter == null) {
				bleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				// Registered once across repeated start commands.
				registerReceiver(bleStateChangeReceiver, bleFilter);
			}
			init();

		} else {
			MSLogger.error("BLE not supported on your device");
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops only if the loop left a scan running.
		if (mIsScanning) {
			stopScan();
		}
		// main skips its work on a null adapter.
		mBluetoothAdapter = null;
		// Removing the callbacks ends the main scan loop and the auto-scan loop.
		mBLEScanHandler.removeCallbacksAndMessages(null);
		stopAutoScan();
		// getInstance returns null from here on.
		mInstance = null;

		try {
			// Both receivers are unregistered in one try; unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			unregisterReceiver(bleStateChangeReceiver);
			unregisterReceiver(screenStateReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		MSLogger.log("MSBLEService stopped");
	}


	/**
	 * One tick of the scan loop, which reschedules itself. The scan runs for scanDuration; the
	 * pause after it is scanDuration times the mode factor, times 10 in power saving. Example:
	 * with scanDuration 2000 ms and a factor of 3, a tick starts the scan, the next stops it 2000
	 * ms later, and the scan restarts 6000 ms after that (60000 ms in power saving).
	 */
	private Runnable main = new Runnable() {
		@Override
		public void run() {
			if(!bluetoothStateOn)return;

			// The pre-Lollipop scan callback takes the same lock before it changes the beacon maps.
			if (mBluetoothAdapter!=null) synchronized (campingInProgress) {
				// Stale beacons are dropped on every tick, even when no advertisements arrive.
				clearStaleBeacons();
				int duration=scanDuration;
				if (mIsScanning) {
					if (scanMode==ScanMode.Active) {
						duration = duration * MSConstants.BLE_SCAN_ACTIVE_FACTOR;}
					else if (scanMode == ScanMode.Passive) {
						duration = duration * MSConstants.BLE_SCAN_PASSIVE_FACTOR;
					}

					Beaconstac bs=Beaconstac.getInstance(self);
					if(bs.isPowerSaving()){
						//Increase scan duration by times
						duration=duration*10;
					}

					stopScan();
				} else {
					startScan();
				}

				// Flipped after the call so the next tick does the opposite action.
				mIsScanning = !mIsScanning;
				// The passive check runs only as often as the ticks.
				checkAndGoPassive();
				mBLEScanHandler.postDelayed(this, duration);
			}
		}
	};
}
