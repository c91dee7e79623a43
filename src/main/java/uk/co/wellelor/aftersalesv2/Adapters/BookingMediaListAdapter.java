/*
 * Binds booking media records to list rows, reusing each row's views through a holder stored in
 * its tag. For each row, getView either loads the image from its URL with the shared ImageLoader
 * or shows a generic media icon. It then builds a text block from the URL's file name, the
 * operator name and the formatted creation time, and hides the error and header parts of the
 * layout.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Model.BookingMedia;
import uk.co.wellelor.aftersalesv2.R;

public class BookingMediaListAdapter extends ArrayAdapter<BookingMedia> {
    private Context mContext;

    private static class ViewHolder {
        TextView regno;
        TextView booking;
        TextView status;
        TextView error;
        TextView path;

        ImageView imgType;
        ImageView imgStatus;
        RelativeLayout media_item;
        RelativeLayout main_header;
        LinearLayout error_header;
    }

    public BookingMediaListAdapter(ArrayList<BookingMedia> data, Context _context) {
        super(_context, R.layout.media_list_item, data);
        this.mContext = _context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        BookingMedia bookingMedia = getItem(position);

        // A missing item returns the recycled view unchanged without binding.
        if (bookingMedia == null)
            return convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        View result;
        if (convertView == null) {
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
            viewHolder.main_header = convertView.findViewById(R.id.main_header);
            viewHolder.error_header = convertView.findViewById(R.id.error_header);

            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // The error text is hidden on every bind because the row may be recycled.
        viewHolder.error.setVisibility(View.GONE);
        // File type 2 has its URL loaded into the type image with a pale blue background. Every
        // other type gets the generic icon on grey.
        if (bookingMedia.FileType == 2) {
            ImageLoader.getInstance().displayImage(bookingMedia.URL, viewHolder.imgType);
            viewHolder.media_item.setBackgroundColor(ContextCompat.getColor(mContext,R.color.paleBlue));
        } else {
            // A thumbnail still loading for the row's earlier item is cancelled, so it cannot
            // replace the icon.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.imgType);
            viewHolder.imgType.setImageResource(R.drawable.ic_media_black);
            viewHolder.media_item.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorTransparentGrey));
        }
        String MediaPath = bookingMedia.URL;
        // The text after the URL's last slash is used as the file name, so ".../m/p1.jpg" gives
        // "p1.jpg".
        String mediaFileName = MediaPath.substring(MediaPath.lastIndexOf("/") + 1);

        String strMediaDetails = mediaFileName;
        Utilities util = new Utilities();
        String strDt = util.getDate(bookingMedia.Created);
        // When the date can't be formatted, the raw Created value is shown. Otherwise the format
        // is date " @ " time.
        String strCreated = strDt.equals("") ? bookingMedia.Created : (strDt + " @ " + util.getTime(bookingMedia.Created));
        // OpName is compared as text, so a value whose string form is "0" leaves out the name. For
        // example, "p1.jpg" with OpName "OP" becomes "p1.jpg", a newline, then "OP: " followed by
        // the date and time.
        String OpName = String.valueOf(bookingMedia.OpName);
        if (!OpName.equals("0")) {
            strMediaDetails += "\n" + OpName + ": " + strCreated;
        } else {
            strMediaDetails += "\n" + strCreated;
        }

        viewHolder.path.setText(strMediaDetails);

        // Both header sections are hidden on every bind, so a recycled row never shows them.
        viewHolder.main_header.setVisibility(View.GONE);
        viewHolder.error_header.setVisibility(View.GONE);

        return result;
    }
}
