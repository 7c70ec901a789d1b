package com.fentenia.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows Bluetooth being turned off and on: stops scanning (ServiceStopTask) and resumes it
 * (ServiceResumeTask) on the scan thread.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
  final BeaconService service;

  BluetoothStateReceiver(BeaconService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    if (state == BluetoothAdapter.STATE_OFF) {
      service.scanHandler.post(new ServiceStopTask(this));
    } else if (state == BluetoothAdapter.STATE_ON) {
      service.scanHandler.post(new ServiceResumeTask(this));
    }
  }
}
