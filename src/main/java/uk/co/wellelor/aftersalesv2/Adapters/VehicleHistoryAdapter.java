/*
 * Builds list rows for a vehicle's service history, showing the date, booking number, mileage and
 * details. Each inflated row stores its child views in a ViewHolder tag, so recycled rows skip the
 * lookups. The date is formatted through Utilities.getDate, and the raw Date string is used when
 * that returns empty. The booking and mileage lines get their labels from string resources.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Model.ServiceHistory;
import uk.co.wellelor.aftersalesv2.R;

public class VehicleHistoryAdapter extends ArrayAdapter<ServiceHistory>
{
    private Context mContext;

    public VehicleHistoryAdapter(ArrayList<ServiceHistory> data, Context context)
    {
        super(context, R.layout.vehicle_history_item, data);
        this.mContext = context;
    }

    private static class ViewHolder
    {
        TextView txtDate;
        TextView txtBooking;
        TextView txtMileage;
        TextView txtDescription;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ServiceHistory history = getItem(position);
        // With no item, the recycled view is returned as it is, and it may be null.
        if (history == null) return (convertView);

        ViewHolder viewHolder;
        // Only a new row is inflated and has its children looked up. A recycled row gets its
        // holder back from the tag.
        if(convertView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.vehicle_history_item, parent, false);
            viewHolder.txtDate = convertView.findViewById(R.id.date);
            viewHolder.txtBooking = convertView.findViewById(R.id.booking);
            viewHolder.txtMileage = convertView.findViewById(R.id.mileage);
            viewHolder.txtDescription = convertView.findViewById(R.id.details);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Utilities util = new Utilities();
        String date = util.getDate(history.Date);
        String heading;

        // An empty result from getDate makes the row show the raw Date text, so values it can't
        // format still appear.
        if (date.equals("")) heading = history.Date;
        else heading = date;

        viewHolder.txtDate.setText(heading);

        // heading is reused here for the booking line after the date has been set.
        heading = mContext.getString(R.string.booking_label) + " " + history.BookingNo;
        // Calls toString on Mileage, so Mileage must not be null.
        String heading2 = mContext.getString(R.string.mileage_label) + " " + history.Mileage.toString();

        viewHolder.txtBooking.setText(heading);
        viewHolder.txtMileage.setText(heading2);
        viewHolder.txtDescription.setText(history.Details);
        
        return convertView;
    }
}
