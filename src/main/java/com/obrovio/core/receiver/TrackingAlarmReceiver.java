/*
 * On each alarm broadcast, starts TrackingService only if it is not already running, so repeated
 * alarms act as a restart check.
 */
package com.obrovio.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrovio.core.globals.Global;
import com.obrovio.core.tracking.TrackingService;

public class TrackingAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!Global.isServiceRunning(context, TrackingService.class)) {
            TrackingService.start(context);
        }
    }
}
