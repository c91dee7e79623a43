/*
 * Builds list rows for queued media uploads. Each row shows a video or photo icon, the file name
 * and its size on disk, the vehicle and customer, an inspection or booking reference, and an
 * upload status. Rows cache their child views in a ViewHolder tag. The status branch sets the
 * icon, the background colour and the message, and the file size read earlier is reused to work
 * out the pending progress percentage.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.R;

public class MediaListAdapter extends ArrayAdapter<MediaItem>
{
    private Context mContext;

    public MediaListAdapter(ArrayList<MediaItem> data, Context context)
    {
        super(context, R.layout.media_list_item, data);
        this.mContext = context;
    }

    private static class ViewHolder
    {
        TextView regno;
        TextView path;
        TextView booking;
        TextView status;
        TextView error;
        ImageView imgStatus;
        ImageView imgType;
        RelativeLayout media_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MediaItem mediaItem = getItem(position);
        // With no item, the recycled view is returned as it is, and it may be null.
        if (mediaItem == null) return (convertView);

        ViewHolder viewHolder;
        if(convertView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.media_list_item, parent, false);

            viewHolder.regno = convertView.findViewById(R.id.regno);
            viewHolder.booking = convertView.findViewById(R.id.booking);
            viewHolder.status = convertView.findViewById(R.id.status);
            viewHolder.error = convertView.findViewById(R.id.error);
            viewHolder.path = convertView.findViewById(R.id.path);
            viewHolder.imgType = convertView.findViewById(R.id.imgType);
            viewHolder.imgStatus = convertView.findViewById(R.id.imgStatus);
            viewHolder.media_item = convertView.findViewById(R.id.media_item);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The error line is hidden first because a recycled row may still show an earlier message.
        // Only the failed and pending branches show it again, and only when the message is
        // non-empty.
        viewHolder.error.setVisibility(View.GONE);

        // ".MP4" anywhere in the upper-cased path gives the video icon. Any other name gives the
        // camera icon.
        if (mediaItem.getFileName().toUpperCase().contains(".MP4"))
            viewHolder.imgType.setImageResource(R.drawable.ic_media_black);
        else
            viewHolder.imgType.setImageResource(R.drawable.ic_camera);

        double byteFileSize = 0;
        String mediaFileName = mediaItem.getFileName();
        // Keeps the text after the last '/'. With no '/', lastIndexOf returns -1, so the whole
        // name is kept.
        String fileName = mediaFileName.substring(mediaFileName.lastIndexOf("/") + 1);
        File fileInfo = new File(mediaFileName);

        // Size is only added when the file exists. Otherwise byteFileSize stays 0, which later
        // skips the progress percentage.
        if (fileInfo.exists())
        {
            byteFileSize = fileInfo.length();
            // Uses decimal megabytes, so 2,500,000 bytes shows as "Size: 2.50mb".
            double mbFileSize = byteFileSize * 0.000001;
            fileName += "\nSize: " + String.format(Locale.getDefault(), "%.2f", mbFileSize) + "mb";
        }

        viewHolder.path.setText(fileName);

        String reg = mediaItem.getRegNo() + "\n" + mediaItem.getCustomerName();
        viewHolder.regno.setText((reg));
        String bkg;

        // A positive inspection id takes precedence over the booking number. The item id is added
        // on a second line only when it is also positive.
        if (mediaItem.getInspectionId() > 0) {
            bkg = mContext.getString(R.string.Inspection) + ": " + String.valueOf(mediaItem.getInspectionId());
            if (mediaItem.getItemId() > 0) {
                bkg += "\n" + mContext.getString(R.string.item_label) + " " + String.valueOf(mediaItem.getItemId());
            }
        } else {
            bkg = mContext.getString(R.string.booking) + ": " + String.valueOf(mediaItem.getBooking());
        }

        viewHolder.booking.setText((bkg));

        String msg;

        // A completed upload is checked before max failed attempts, so an item that is both shows
        // as uploaded.
        if (mediaItem.isUploadCompleted())
        {
            msg = mContext.getString(R.string.uploaded);
            viewHolder.imgStatus.setImageResource(R.drawable.media_done);
            viewHolder.media_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentGreen));
        }
        else if (mediaItem.isMaxFailedAttempts())
        {
            msg = mContext.getString(R.string.failed);
            viewHolder.imgStatus.setImageResource(R.drawable.media_retry);
            viewHolder.media_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentRed));

            if (!mediaItem.getErrorMessage().equals(""))
            {
                viewHolder.error.setVisibility(View.VISIBLE);
                viewHolder.error.setText(String.valueOf(mediaItem.getErrorMessage()));
            }
        }
        else
        {
            msg = mContext.getString(R.string.pending);
            viewHolder.imgStatus.setImageResource(R.drawable.media_pending);
            viewHolder.media_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentGrey));

            // A negative last chunk, or a size of 0 (file gone), shows the plain pending text.
            // Otherwise progress is chunkSize × lastChunk / file size; for example,
            // 1,000,000 × 3 / 5,000,000 gives "60% Uploaded".
            if (mediaItem.getLastChunk() >= 0 && byteFileSize > 0)
            {
                double current = mediaItem.getChunkSize() * mediaItem.getLastChunk();
                double perCent = current / byteFileSize * 100;
                msg = String.format(Locale.getDefault(), "%.0f", perCent) + "% Uploaded";
            }

            // The failed-attempt count goes on a new line. Only exactly 1 uses the singular
            // string, so 0 and 2 both use the plural.
            msg += "\n" + String.valueOf(mediaItem.getFailedAttempts());

            if (mediaItem.getFailedAttempts() == 1) msg += " " + mContext.getString(R.string.attempt);
            else msg += " " + mContext.getString(R.string.attempts);

            if (!mediaItem.getErrorMessage().equals(""))
            {
                viewHolder.error.setVisibility(View.VISIBLE);
                viewHolder.error.setText(String.valueOf(mediaItem.getErrorMessage()));
            }
        }

        viewHolder.status.setText(msg);
        return convertView;
    }

}
