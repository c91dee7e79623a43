/*
 * Builds list rows for clocking records, showing start and end times and either full booking
 * details or a compact grey row. Each inflated row stores its child views in a ViewHolder tag, so
 * recycled rows skip the lookups. Times are formatted as "date @ time" through Utilities, with a
 * fallback to the raw value. The Booking text is parsed as an integer to choose the row style, and
 * the paid state sets the row's background colour.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Model.ClockingDetails;
import uk.co.wellelor.aftersalesv2.R;

public class ClockingListAdapter extends ArrayAdapter<ClockingDetails>
{
    private Context mContext;

    public ClockingListAdapter(ArrayList<ClockingDetails> data, Context context)
    {
        super(context, R.layout.clocking_item, data);
        this.mContext = context;
    }

    private static class ViewHolder
    {
        TextView regno;
        TextView timeon;
        TextView timeoff;
        TextView booking;
        TextView description;
        TextView allowed;
        TextView paid;
        RelativeLayout clocking_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ClockingDetails clockingDetails = getItem(position);
        // With no item, the recycled view is returned as it is, and it may be null.
        if (clockingDetails == null) return (convertView);

        ViewHolder viewHolder;
        // Only a new row is inflated and has its children looked up. A recycled row gets its
        // holder back from the tag.
        if(convertView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.clocking_item, parent, false);

            viewHolder.timeon = convertView.findViewById(R.id.timeon);
            viewHolder.timeoff = convertView.findViewById(R.id.timeoff);
            viewHolder.regno = convertView.findViewById(R.id.regno);
            viewHolder.booking = convertView.findViewById(R.id.booking);
            viewHolder.allowed = convertView.findViewById(R.id.allowed);
            viewHolder.paid = convertView.findViewById(R.id.paid);
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.clocking_item = convertView.findViewById(R.id.clocking_item);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Utilities util = new Utilities();

        String timeOn = util.getDate(clockingDetails.DateTimeOn);
        String timeOff = util.getDate(clockingDetails.DateTimeOff);

        // An empty result from getDate makes the row show the raw DateTimeOn text instead of the
        // "date @ time" form.
        if (timeOn.equals("")) timeOn = "Time On: " + clockingDetails.DateTimeOn;
        else timeOn = "Time On: " + timeOn + " @ " + util.getTime(clockingDetails.DateTimeOn);

        if (timeOff.equals("")) timeOff = "Time Off: " + clockingDetails.DateTimeOff;
        else timeOff = "Time Off: " + timeOff + " @ " + util.getTime(clockingDetails.DateTimeOff);

        viewHolder.timeon.setText(timeOn);
        viewHolder.timeoff.setText(timeOff);

        // If Booking is not a number, parseInt throws and bookId stays 0, so the row takes the
        // full-details branch.
        Integer bookId = 0;

        try
        {
            bookId = Integer.parseInt(clockingDetails.Booking);
        }
        catch (Exception ignored) {}

        // Only bookings from -98 to -1 inclusive get the compact grey row. For example, "-5" hides
        // reg, booking, allowed and paid, while "-99", "0" and "12345" show full details.
        if (bookId < 0 && bookId > -99)
        {
            // Visibility is set in both branches because a recycled row may hold the other style's
            // settings.
            viewHolder.paid.setVisibility(View.GONE);
            viewHolder.allowed.setVisibility(View.GONE);
            viewHolder.booking.setVisibility(View.GONE);
            viewHolder.regno.setVisibility(View.GONE);
            viewHolder.clocking_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentGrey));

            // The compact row shows the booking value followed by the description.
            String signon = clockingDetails.Booking + " " + clockingDetails.Description;
            viewHolder.description.setText(signon);
        }
        else
        {
            viewHolder.paid.setVisibility(View.VISIBLE);
            viewHolder.allowed.setVisibility(View.VISIBLE);
            viewHolder.booking.setVisibility(View.VISIBLE);
            viewHolder.regno.setVisibility(View.VISIBLE);

            viewHolder.regno.setText(clockingDetails.RegNo);
            String allowedTime = "Allowed: " + clockingDetails.Allowed;
            viewHolder.allowed.setText((allowedTime));
            viewHolder.paid.setText(clockingDetails.Paid);
            String booking = "Booking: " + clockingDetails.Booking;
            viewHolder.booking.setText(booking);

            // Paid is compared with "PAID" ignoring case. Any other value, including "unpaid",
            // gives a red background.
            if (clockingDetails.Paid.toString().toUpperCase().equals("PAID"))
                viewHolder.clocking_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentGreen));
            else
                viewHolder.clocking_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentRed));

            // In the full row the description is prefixed with TheLine.
            String description = clockingDetails.TheLine + " " + clockingDetails.Description;
            viewHolder.description.setText(description);
        }

        return convertView;
    }
}
