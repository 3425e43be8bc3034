/*
 * Handles the dismiss action of a lease reminder: for a non-negative lease_id it stops alarm
 * audio, cancels that lease's notification and sends a package-only broadcast to close the
 * reminder display; any other action is ignored.
 */
package com.elteren.rentmanager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return; long leaseId=intent.getLongExtra("lease_id",-1L); if(leaseId<0) return;
        if("com.elteren.rentmanager.ACTION_DISMISS".equals(intent.getAction())) {
            Intent stop=new Intent(context,AlarmPlaybackService.class).setAction("com.elteren.rentmanager.STOP_ALARM_AUDIO");
            // If starting the service with the stop action throws, the service is stopped directly
            // instead.
            try{context.startService(stop);}catch(Exception e){try{context.stopService(new Intent(context,AlarmPlaybackService.class));}catch(Exception ignored){}}
            NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is 3000 plus leaseId modulo one billion, which keeps it in int
            // range; lease 42 gives 3042.
            if(manager!=null) manager.cancel(3000+(int)(leaseId%1000000000L));
            context.sendBroadcast(new Intent("com.elteren.rentmanager.ACTION_DISMISS_DISPLAY").setPackage(context.getPackageName()));
        }
    }
}
