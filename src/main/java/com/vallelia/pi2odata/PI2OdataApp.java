/*
 * Sets up process-wide state when the app starts, and can schedule a repeating wake-up alarm that
 * broadcasts to MyBroadcastReceiver.
 */
package com.vallelia.pi2odata;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.AppSettings;
import unnamed.AppState;

public class PI2OdataApp extends Application {
     public AlarmManager alarmManager;
     public PendingIntent alarmIntent;
     @Override
     public void onCreate() {
          super.onCreate();
          // The backend address and the system id sent as "System"
          AppState.setServiceRoot(getString(R.string.service_root));
          AppState.systemId = getString(R.string.system_id);
     }
     /** Schedule the repeating alarm, using the configured minutes or every 30 minutes by default */
     @SuppressLint("UnspecifiedImmutableFlag")
     public void scheduleTimer() {
          // Creation of the intent which is used by the alarm service
          Intent alarmReceiverIntent = new Intent(this,
                      MyBroadcastReceiver.class);

          // With FLAG_NO_CREATE the call returns null only if no matching pending broadcast
          // exists, so a new alarm is scheduled only when none is registered yet.
          if (PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                      alarmReceiverIntent, PendingIntent.FLAG_NO_CREATE) == null) {
          alarmIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                      alarmReceiverIntent, 0);
          alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
          try {
        	  Log.i("value", "post Timer"+AppSettings.postTimer);
              // postTimer is read as minutes and converted to milliseconds, so "15" gives 900000.
              // The first alarm is due immediately, because the start time is the current time.
              alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),
            		  Integer.parseInt(AppSettings.postTimer.trim())*60*1000,
                      alarmIntent);
          } catch(Exception e) {
          // A postTimer that is null or not a number reaches this path and falls back to the fixed
          // interval.
          e.printStackTrace();
          alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),
                  30 * 60 * 1000, alarmIntent);
           }
          }

     }
}
