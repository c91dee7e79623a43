/*
 * Sets up media upload handling: registers one shared broadcast receiver for upload responses and,
 * on a background thread, walks the pending rows of the uploads table and starts
 * UploadMediaService for each file. Files already listed by UploadMediaService are skipped, and
 * rows whose file no longer exists are deleted. The two-argument constructor does both steps; the
 * no-argument one lets callers such as the retry alarm only queue uploads.
 */
package uk.co.wellelor.aftersalesv2.Common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import uk.co.wellelor.aftersalesv2.API.UploadMediaReceiver;
import uk.co.wellelor.aftersalesv2.API.UploadMediaService;

public class MediaServiceHelper {

    private static final String TAG = "MediaServiceHelper";
    /**
     * Static and volatile so all instances share one registration; non-null means it is currently
     * registered.
     */
    private static volatile UploadMediaReceiver receiver = null;

    public MediaServiceHelper() {}

    public MediaServiceHelper(String urlAddress, Context context) {
        Context applicationContext = context.getApplicationContext();
        registerMediaUploadReceiver(applicationContext);
        queuePendingMediaUploads(urlAddress, applicationContext);
    }

    public void registerMediaUploadReceiver(Context context) {
        // Registration happens only once however many helpers are built, until
        // unregisterMediaUploadReceiver clears the field.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter(UploadMediaReceiver.UPLOAD_FILE_RESPONSE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new UploadMediaReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
    }

    public void unregisterMediaUploadReceiver(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void queuePendingMediaUploads(String urlAddress, Context context) {
        // An empty URL means there is nowhere to upload, so no worker starts.
        if (!urlAddress.equals("")) {
            QueuePendingMediaUploadsWorker queuePendingMediaUploadsWorker = new QueuePendingMediaUploadsWorker(urlAddress, context);
            queuePendingMediaUploadsWorker.start();
        }
    }

    private class QueuePendingMediaUploadsWorker extends Thread {
        String mediaUploadURL;
        Context context;

        private QueuePendingMediaUploadsWorker(String mediaUploadURL, Context context) {
            this.mediaUploadURL = mediaUploadURL;
            this.context = context;
        }

        @Override
        public void run() {
            DatabaseHandler db = new DatabaseHandler(context);
            try {
                MediaUploadsTable mediaUploadsTable = db.createMediaUploadsTableHelper();

                // Expired rows are removed before reading the pending list so they are not queued.
                mediaUploadsTable.deleteExpiredMediaItems();

                List<MediaItem> pendingMediaItems = mediaUploadsTable.getPendingMediaItems();
                for (MediaItem mediaItem : pendingMediaItems) {
                    String fileName = mediaItem.getFileName();
                    File file = new File(fileName);
                    // Files UploadMediaService already lists are left alone, neither restarted nor
                    // deleted.
                    if (!UploadMediaService.contains(fileName)) {
                        if (file.exists()) {
                            Intent tempIntent = new Intent(context, UploadMediaService.class);
                            tempIntent.putExtra(UploadMediaService.SERVICE_URL, mediaUploadURL);
                            tempIntent.putExtra(UploadMediaService.FILE_PATH, fileName);
                            // Marks the file before starting the service, so a later pass sees it
                            // via contains and does not start a duplicate upload.
                            UploadMediaService.add(fileName);
                            context.startService(tempIntent);
                        } else {
                            // The source file is gone, so its row can never upload and is dropped.
                            mediaUploadsTable.deleteMediaItem(fileName);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, String.valueOf(ex.getMessage()));
            } finally {
                // The database is closed whether the loop finishes or throws.
                db.close();
            }
        }
    }
}
