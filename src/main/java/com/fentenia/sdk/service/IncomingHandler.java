package com.fentenia.sdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the clients' Messages (the Messenger that onBind returns) and hands each one, copied,
 * to the scan thread as a ServiceMessageTask.
 */
final class IncomingHandler extends Handler {
  final BeaconService service;

  IncomingHandler(BeaconService service) {
    super(Looper.getMainLooper());
    this.service = service;
  }

  @Override
  public void handleMessage(Message msg) {
    service.scanHandler.post(new ServiceMessageTask(this, msg.what, msg.obj, msg.replyTo));
  }
}
