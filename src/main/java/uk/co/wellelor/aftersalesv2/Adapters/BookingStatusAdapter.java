/*
 * Binds booking statuses to grid cells, reusing views through a holder stored in each cell's tag.
 * Each cell shows the status description and a colour swatch. It gets a red marker when its code
 * matches the current booking status held in GlobalSettings.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;
import uk.co.wellelor.aftersalesv2.R;

public class BookingStatusAdapter extends ArrayAdapter<BookingStatus> {
    private Context mContext;

    private static class ViewHolder {
        View imgStatus;
        TextView txtStatus;
        RelativeLayout selected;
    }

    public BookingStatusAdapter(ArrayList<BookingStatus> data, Context _context) {
        super(_context, R.layout.status_item, data);
        this.mContext = _context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        BookingStatus bookingStatus = getItem(position);

        if (bookingStatus == null)
            return convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.status_item, parent, false);
            viewHolder.txtStatus = convertView.findViewById(R.id.grid_item_label);
            viewHolder.imgStatus = convertView.findViewById(R.id.grid_item_image);
            viewHolder.selected = convertView.findViewById(R.id.selected);

            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Both codes are trimmed before comparing, so surrounding spaces on either side do not
        // stop a match.
        String currentStat = GlobalSettings.getInstance(mContext).getBookingStatus().trim();
        if (currentStat.equals(bookingStatus.Code.trim())) {
            viewHolder.selected.setBackgroundColor(ContextCompat.getColor(mContext,R.color.red));
        } else {
            // Non-matching cells are set to transparent explicitly, so a recycled cell loses an
            // earlier red marker.
            viewHolder.selected.setBackgroundColor(Color.TRANSPARENT);
        }

        viewHolder.txtStatus.setText(bookingStatus.Description);

        // BackColour must be a string Color.parseColor accepts, such as "#RRGGBB". Otherwise
        // parseColor throws.
        int color = Color.parseColor(bookingStatus.BackColour);
        viewHolder.imgStatus.setBackgroundColor(color);

        return result;
    }
}
