/*
 * Schedules and handles the delayed retry of media uploads. scheduleRetry checks the uploads table
 * and, only when rows are pending, sets a wake-up alarm five minutes ahead that broadcasts back to
 * this receiver with the upload URL. onReceive then holds a CPU wake lock and a Wi-Fi lock while
 * it hands the URL to MediaServiceHelper, which starts the queuing thread.
 */
package uk.co.wellelor.aftersalesv2.Common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class MediaUploadAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaUploadAlarmReceive";
    public static final String SERVICE_URL = "SERVICE_URL";
    private static final int WAIT_MINUTES = 5;    // Retry wait in minutes

    public static void scheduleRetry(Context context, String urlAddress) {
        DatabaseHandler db = new DatabaseHandler(context);
        boolean hasPendingMediaItems = false;
        try {
            MediaUploadsTable mediaUploadsTable = db.createMediaUploadsTableHelper();
            hasPendingMediaItems = mediaUploadsTable.getPendingMediaItemsCount() > 0;
        } catch (Exception ex) {
            // A database failure is treated as nothing pending, so no alarm is set.
            hasPendingMediaItems = false;
            Log.e(TAG, ex.getMessage());
        } finally {
            db.close();
        }

        if (hasPendingMediaItems) {
            Intent intent = new Intent(context, MediaUploadAlarmReceiver.class);
            intent.putExtra(SERVICE_URL, urlAddress);
            // PendingIntents match on intent and request code, not extras. So this replaces any
            // earlier retry alarm rather than adding a second one; FLAG_UPDATE_CURRENT gives the
            // existing PendingIntent this call's URL.
            PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 134324245, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar wakeupTime = Calendar.getInstance();
            // 5 * 60 * 1000 gives 300000 ms; the long literals keep the product in long
            // arithmetic.
            long waitMilliS = WAIT_MINUTES * 60L * 1000L;
            long startAt = wakeupTime.getTimeInMillis() + waitMilliS;
            // A one-shot alarm; RTC_WAKEUP wakes the device when the wall-clock time is reached.
            mgr.set(AlarmManager.RTC_WAKEUP, startAt, pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager.WakeLock wl = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rtcinspect:FileQueueWakeLock");
        // Not reference counted, so the single release in finally frees the lock even if acquire
        // ran more than once.
        wl.setReferenceCounted(false);
        WifiManager.WifiLock wifiLock = null;
        try {
            wl.acquire();
            wifiLock = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();

            // The URL comes from the extra set in scheduleRetry.
            String urlAddress = intent.getStringExtra(SERVICE_URL);
            MediaServiceHelper mediaServiceHelper = new MediaServiceHelper();
            mediaServiceHelper.queuePendingMediaUploads(urlAddress, context);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            // wifiLock stays null if an exception occurs before it is created, hence the null
            // check.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }
}
