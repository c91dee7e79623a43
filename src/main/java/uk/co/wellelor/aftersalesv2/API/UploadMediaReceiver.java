/*
 * Turns each upload-result broadcast sent by the upload service into a toast. The receiver reads
 * that service's extras for status, uploaded flag and file path, then reports either a successful
 * upload or a failure.
 */
package uk.co.wellelor.aftersalesv2.API;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import uk.co.wellelor.aftersalesv2.Common.StatusCodes;

public class UploadMediaReceiver extends BroadcastReceiver {
    public static final String UPLOAD_FILE_RESPONSE = "uk.co.xtime.aftersalesv2.API.UploadMediaReceiver.intent.action.UPLOAD_FILE_RESPONSE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String respstatus = intent.getStringExtra(UploadMediaService.RESPONSE_STATUS_STRING);
        boolean fileUploaded = intent.getBooleanExtra(UploadMediaService.RESPONSE_FILE_UPLOADED_BOOLEAN, false);
        String filePath = intent.getStringExtra(UploadMediaService.FILE_PATH);

        // The name is the text after the last slash, so "/media/p1.jpg" gives "p1.jpg". A path
        // with no slash is used whole, because lastIndexOf returns -1 and -1 + 1 is 0.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

        if (fileUploaded) {
            Toast.makeText(context, "Media item " + fileName + " uploaded", Toast.LENGTH_LONG).show();
            return;
        }

        // This is reached only when the uploaded flag is false. A status equal to success then
        // shows nothing, and any other status shows the failure toast.
        if (!respstatus.equals(StatusCodes.success)) {
            Toast.makeText(context, "Failed uploading Media item " + fileName, Toast.LENGTH_LONG).show();
        }
    }
}
