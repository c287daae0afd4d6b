package com.rennevik.totalvario.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.settings2.SettingsStore;

/**
 * Enabled by MainService once the first start is done. After a reboot it starts TransmitService
 * when the first port is to be monitored for auto start (follow XCSoar over TCP).
 */
public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    final SettingsStore settings = SettingsStore.open(context, BootReceiver.class.getSimpleName());
    if( settings.isFirstStartDone() && settings.isEnableXCSoar() && settings.isFollowXCSoar() &&
        (settings.getTcpPort1() > 0) && (settings.getInterfaceProtocol() == 0) ) {
      context.startService(new Intent(context, TransmitService.class));
    }
  }
}
