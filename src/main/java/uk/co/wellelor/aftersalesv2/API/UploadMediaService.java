/*
 * Uploads queued media files one intent at a time on the IntentService worker thread. Wake and
 * Wi-Fi locks are held while each upload runs. After the upload, the path leaves the shared static
 * queue, and a retry is scheduled once the queue is empty. A successful upload sets the
 * inspection's media flags and deletes the local file. Every result except an ignored one goes out
 * as a local broadcast using the extra keys defined here, and UploadMediaReceiver reads that
 * broadcast.
 */
package uk.co.wellelor.aftersalesv2.API;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.MediaUploadAlarmReceiver;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;

public class UploadMediaService extends IntentService {

    /**
     * Intent extra keys: the first two are read from incoming intents, and the RESPONSE_* keys are
     * written to the result broadcast.
     */
    public static final String SERVICE_URL = "SERVICE_URL";
    public static final String FILE_PATH = "FILE_PATH";
    private static final String TAG = "UploadMediaService";
    public static final String RESPONSE_FILE_UPLOADED_BOOLEAN = "RESPONSE_FILE_UPLOADED_BOOLEAN";
    public static final String RESPONSE_STATUS_STRING = "RESPONSE_STATUS_STRING";
    public static final String RESPONSE_MESSAGE_STRING = "RESPONSE_MESSAGE_STRING";
    public static final String RESPONSE_MEDIA_ID = "RESPONSE_MEDIA_ID";

    public UploadMediaService() {
        super("UploadMediaService");
        // With redelivery off, an intent still pending when the process is killed is not
        // restarted, so that file is not retried here.
        setIntentRedelivery(false);
    }

    /**
     * Paths waiting to be uploaded, shared by every caller in the process. It holds no duplicates.
     * Screens and the queuing thread add while the worker thread removes, so each use locks the class.
     */
    private static volatile ArrayList<String> queuedFileList = new ArrayList<String>();
    /**
     * A path already queued is skipped, so adding the same path twice leaves one entry.
     */
    public static synchronized void add(String path) {
        if (!queuedFileList.contains(path)) queuedFileList.add(path);
    }
    public static synchronized boolean contains(String path) {
        return queuedFileList.contains(path);
    }
    public static synchronized int count() { return queuedFileList.size(); }

    /**
     * IntentService calls this on its worker thread, one intent after another, so uploads never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        /**
         * Acquire the wakelock and wifilock to ensure that the intent gets completed
         */
        WifiManager.WifiLock wifiLock = null;
        Context context = getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rtcinspect:FileUploadWakeLock");
        // When locks are not reference counted, a single release frees them however many times
        // they were acquired, so the finally block needs only one release each.
        wakeLock.setReferenceCounted(false);
        try {
            wakeLock.acquire();

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();

            uploadFile(intent);
        } finally {
            // Both locks are released even if the upload throws. The isHeld checks skip locks that
            // were never acquired, and release errors are only logged so they do not escape the
            // worker.
            try {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * The upload runs first, then the path is dequeued, then the media flags are set, and the
     * broadcast comes last. The path leaves the queue whether or not the upload succeeded.
     */
    private void uploadFile(Intent intent) {
        String serviceUrl = intent.getStringExtra(SERVICE_URL);
        String filePath = intent.getStringExtra(FILE_PATH);

        //------------------
        //  perform the File Upload call.
        //-----------------
        APIResponseResult<MediaItem> result;
        try {
            HttpFileUpload httpFileUpload = new HttpFileUpload();
            // Any exception becomes a result made from the exception's message with no value, so
            // later steps always have a result object to read.
            result = httpFileUpload.upload(this, serviceUrl, filePath);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            result = new APIResponseResult<>(e.getMessage(), null);
        }

        // remove the file from the upload queue list
        boolean queueEmpty;
        // Removing the path and testing for an empty queue happen under the same class lock that
        // add, contains and count use. This way another thread cannot add between the two steps
        // and leave queueEmpty out of date.
        synchronized (UploadMediaService.class) {
            queuedFileList.remove(filePath);
            queueEmpty = queuedFileList.isEmpty();
        }
        if (queueEmpty) {
            // The retry is scheduled only when this call emptied the queue. It reuses the service
            // URL from this intent.
            MediaUploadAlarmReceiver.scheduleRetry(this, serviceUrl); // no more to process
        }

        // A null message is replaced before the equals checks below, which call methods on
        // Message.
        if (result.Message == null) result.Message = "Unable to connect to Media server";
        // Status "0" together with the ignore tag ends the call with no broadcast. The path has
        // already been dequeued by this point.
        if (result.Status.equals("0") && result.Message.equals(HttpFileUpload.IGNORE_RESPONSE_TAG)) {
            return; // result is to be ignored, don't broadcast
        }

        MediaItem mediaItem = result.Value;
        // This flag is fixed before the flag call, so a later error still broadcasts true. The
        // receiver then shows the uploaded toast while the status carries the error.
        boolean fileUploaded = result.Status.equals(StatusCodes.success);

        // The flag call needs the inspection and item ids from the returned media item, so it runs
        // only on success with a value.
        if (fileUploaded && mediaItem != null) {
            try {
                APIHeader header = GlobalSettings.getInstance(this).createApiHeader();
                if (Utilities.isDeviceOnline(this)) {
                    APIClient client = new APIClient();
                    APIResponseResult<Object> flagResult =  client.SetInspectionMediaFlags(header, mediaItem.getInspectionId(), mediaItem.getItemId());
                    // update the status and message to reflect the details of the other call
                    if (!flagResult.Status.equals(StatusCodes.success)) {
                        result.Status = flagResult.Status;
                        result.Message = flagResult.Message;
                    }
                } else {
                    // Offline, the flags are not set and the result becomes an error.
                    result.Status = StatusCodes.error;
                    result.Message = "Unable to connect to network";
                }

                // The file deleted is the one named in the returned media item, not filePath. It
                // is deleted whether the flag call succeeded, failed or was skipped for being
                // offline.
                File file = new File(mediaItem.getFileName());
                if (file.exists()) file.delete();
            } catch (Exception e) {
                // An exception here, for example while creating the header, turns the result into
                // an error carrying its message.
                result.Status = StatusCodes.error;
                result.Message = e.getMessage();
            }
        }

        Intent mediaItemIntent = new Intent();
        mediaItemIntent.setAction(UploadMediaReceiver.UPLOAD_FILE_RESPONSE);
        mediaItemIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mediaItemIntent.putExtra(UploadMediaService.FILE_PATH, filePath);
        mediaItemIntent.putExtra(UploadMediaService.RESPONSE_STATUS_STRING, result.Status);
        mediaItemIntent.putExtra(UploadMediaService.RESPONSE_MESSAGE_STRING, result.Message);
        // The media id falls back to 0 when the upload returned no value.
        mediaItemIntent.putExtra(UploadMediaService.RESPONSE_MEDIA_ID, result.Value != null ? result.Value.getMediaId() : 0);
        mediaItemIntent.putExtra(RESPONSE_FILE_UPLOADED_BOOLEAN, fileUploaded);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(mediaItemIntent);
    }
}
