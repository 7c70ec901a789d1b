package com.fentenia.sdk.service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A bound service that scans for iBeacons for its clients. A client binds it and sends Messages to
 * the Messenger that onBind returns, with its own messenger as replyTo:
 * <ul>
 * <li>what 1, obj a Region: start monitoring; the client gets RangeData (what 3) every cycle.</li>
 * <li>what 4, obj a Region: start ranging; the client gets MonitoringEvent INSIDE or OUTSIDE (what 6).</li>
 * <li>what 2 / 5, obj the region's identifier: stop monitoring / ranging.</li>
 * <li>what 7: replyTo hears errors (what 8: the LE scan could not start).</li>
 * <li>what 100: replyTo hears every scan result, beacon or not (what 101, data the bundle of
 * Utils.BLEDeviceFromLeScan).</li>
 * <li>what 9 / 10, obj a ScanPeriod: the scan period while the app is in the foreground / background.</li>
 * </ul>
 * Messages are handled on the scan thread, where the scan cycles run: the LE scan runs for the
 * period's scan time, then ScanCycleTask delivers the results and the next scan starts after the
 * period's wait time.
 */
public class BeaconService extends Service {
  /** Beacons not seen for this long leave a client's RangeData, and its region is left. */
  static final long staleThresholdMillis = TimeUnit.SECONDS.toMillis(10);

  /** Beacons seen in the current scan, with the time each was last seen. */
  final Map<Beacon, Long> seenBeacons = new ConcurrentHashMap<Beacon, Long>();
  final List<RangingClient> rangingClients = new ArrayList<RangingClient>();
  final List<MonitoringClient> monitoringClients = new ArrayList<MonitoringClient>();
  volatile Messenger clientMessenger;
  volatile Messenger callbackMessenger;
  ScanPeriod foregroundScanPeriod = new ScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);
  ScanPeriod backgroundScanPeriod = new ScanPeriod(TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(25));
  Handler scanHandler;

  private final LeScanReceiver leScanReceiver = new LeScanReceiver(this);
  private final ScanCycleTask scanCycleTask = new ScanCycleTask(this);
  private final Runnable startScanningTask = new Runnable() {
    @Override
    public void run() {
      startScanning();
    }
  };
  private HandlerThread scanThread;
  private Messenger messenger;
  private BluetoothStateReceiver bluetoothReceiver;
  private BluetoothAdapter adapter;
  /** True from startScanning until resetRangingState: the LE scan should be running. */
  private volatile boolean scanActive;
  /** True while the adapter delivers scan results to leScanReceiver. */
  private boolean leScanActive;

  @Override
  public void onCreate() {
    super.onCreate();
    adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    scanThread = new HandlerThread("BeaconService");
    scanThread.start();
    scanHandler = new Handler(scanThread.getLooper());
    messenger = new Messenger(new IncomingHandler(this));
    bluetoothReceiver = new BluetoothStateReceiver(this);
    registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(bluetoothReceiver);
    stopLeScan();
    resetRangingState();
    scanThread.quit();
    super.onDestroy();
  }

  void addMonitoringClient(MonitoringClient client) {
    monitoringClients.add(client);
    onClientAdded();
  }

  void removeMonitoringClient(String id) {
    Iterator<MonitoringClient> iterator = monitoringClients.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().region.getIdentifier().equals(id)) {
        iterator.remove();
      }
    }
    onClientRemoved();
  }

  void addRangingClient(RangingClient client) {
    rangingClients.add(client);
    onClientAdded();
  }

  void removeRangingClient(String id) {
    Iterator<RangingClient> iterator = rangingClients.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().region.getIdentifier().equals(id)) {
        iterator.remove();
      }
    }
    onClientRemoved();
  }

  /** The first client starts the scan cycles; later ones join the cycles already running. */
  private void onClientAdded() {
    if (rangingClients.size() + monitoringClients.size() == 1) {
      startScanning();
    }
  }

  /** With no client left, scanning stops. */
  private void onClientRemoved() {
    if (rangingClients.isEmpty() && monitoringClients.isEmpty()) {
      stopLeScan();
      resetRangingState();
    }
  }

  /** Starts a scan cycle: the LE scan runs and ScanCycleTask follows after the scan time. */
  void startScanning() {
    scanActive = true;
    startLeScan();
    scanHandler.removeCallbacks(scanCycleTask);
    scanHandler.postDelayed(scanCycleTask, currentScanPeriod().getScanPeriodMillis());
  }

  /** Stops the LE scan for the wait and starts the next cycle after it. */
  void scheduleNextScan(Handler handler, long waitMillis) {
    stopLeScan();
    handler.postDelayed(startScanningTask, waitMillis);
  }

  /** Ends the cycle under way: no scan cycle or scan start stays scheduled. */
  void resetRangingState() {
    scanActive = false;
    scanHandler.removeCallbacks(scanCycleTask);
    scanHandler.removeCallbacks(startScanningTask);
  }

  /** Starts the LE scan again if a cycle is under way but the scan is not running (its start failed). */
  synchronized void ensureScanActive() {
    if (scanActive && !leScanActive) {
      startLeScan();
    }
  }

  private synchronized void startLeScan() {
    if (leScanActive) {
      return;
    }
    leScanActive = adapter != null && adapter.startLeScan(leScanReceiver);
    if (!leScanActive) {
      L.d("Could not start the LE scan");
      send(clientMessenger, Message.obtain(null, 8));
    }
  }

  synchronized void stopLeScan() {
    if (leScanActive) {
      adapter.stopLeScan(leScanReceiver);
      leScanActive = false;
    }
  }

  /** The wait between scans of the period in force now. */
  long getWaitTimeMillis() {
    return currentScanPeriod().getWaitTimeMillis();
  }

  /** The foreground period while the app's process is in the foreground, else the background one. */
  private ScanPeriod currentScanPeriod() {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(info);
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        ? foregroundScanPeriod : backgroundScanPeriod;
  }

  /** Hands a scan result to the messenger registered with what 100. */
  void processLeDevice(Bundle device) {
    Message msg = Message.obtain(null, 101);
    msg.setData(device);
    send(callbackMessenger, msg);
  }

  private void send(Messenger target, Message msg) {
    if (target == null) {
      return;
    }
    try {
      target.send(msg);
    } catch (RemoteException e) {
      L.e("Error while sending to a registered messenger", e);
    }
  }
}
