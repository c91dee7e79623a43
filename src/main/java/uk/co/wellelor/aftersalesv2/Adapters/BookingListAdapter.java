/*
 * Binds booking records to list rows, reusing each row's views through a holder stored in its tag.
 * For each row, getView formats in and out dates with Utilities and chooses a highlight background
 * and authorisation text from the booking's flags. It also picks a facilities icon from a code and
 * colours the status swatch from the booking's status colour.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;
import uk.co.wellelor.aftersalesv2.R;

public class BookingListAdapter extends ArrayAdapter<BookingDetails> {
    /**
     * Kept for colour and string resource lookups during binding.
     */
    private Context mContext;

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView txtBooking;
        TextView txtRegNo;
        TextView txtSalutation;
        TextView txtDateIn;
        TextView txtDateOut;
        TextView txtStatus;
        TextView txtAuthorised;
        View     imgStatus;
        ImageView imgFacilities;
        RelativeLayout booking_item;
    }

    public BookingListAdapter(ArrayList<BookingDetails> data, Context _context) {
        super(_context, R.layout.booking_list_item, data);
        this.mContext = _context;
    }

    /**
     * Every field is set on each call, including backgrounds, text and icons, because a recycled
     * row still shows the previous booking's values.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        BookingDetails bookingDetails = getItem(position);

        // A missing item returns the recycled view unchanged without binding.
        if (bookingDetails == null)
            return convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        View result;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.booking_list_item, parent, false);
            viewHolder.txtBooking = convertView.findViewById(R.id.booking);
            viewHolder.txtRegNo = convertView.findViewById(R.id.regno);
            viewHolder.txtSalutation = convertView.findViewById(R.id.salutation);
            viewHolder.txtDateIn = convertView.findViewById(R.id.datein);
            viewHolder.txtDateOut = convertView.findViewById(R.id.dateout);
            viewHolder.txtStatus = convertView.findViewById(R.id.status);
            viewHolder.txtAuthorised = convertView.findViewById(R.id.authorised);
            viewHolder.imgStatus = convertView.findViewById(R.id.imgStatus);
            viewHolder.imgFacilities = convertView.findViewById(R.id.imgFacilities);
            viewHolder.booking_item = convertView.findViewById(R.id.booking_item);

            result = convertView;
            // The holder is stored in the tag so the else branch below can reuse it for recycled
            // rows.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        Utilities util = new Utilities();
        String strDtin = util.getDate(bookingDetails.getDateTimeIn());
        String strDtout = util.getDate(bookingDetails.getDateTimeOut());

        // An empty date from getDate means it could not be formatted, and the raw value is shown.
        // Otherwise the cell shows the date, a newline, then the time.
        String strDateIn = strDtin.equals("") ? bookingDetails.getDateTimeIn() : strDtin + "\n" + util.getTime(bookingDetails.getDateTimeIn());
        String strDateOut = strDtout.equals("") ? bookingDetails.getDateTimeOut() : strDtout + "\n" + util.getTime(bookingDetails.getDateTimeOut());

        viewHolder.txtBooking.setText(String.valueOf(bookingDetails.getBookingId()));
        viewHolder.txtRegNo.setText(bookingDetails.getRegNo());
        viewHolder.txtSalutation.setText(bookingDetails.getSalutation());
        viewHolder.txtDateIn.setText(strDateIn);
        viewHolder.txtDateOut.setText(strDateOut);
        viewHolder.txtStatus.setText(bookingDetails.getStatusDescription());
        // The text starts empty so a row with no authorisation clears any text left over from
        // recycling.
        String txtauthorised = "";
        // inspection authorised - highlight row and display parts picked or inspection authorised
        if (bookingDetails.InspectionAuthorised) {
            viewHolder.booking_item.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorRequireAction));
            if (bookingDetails.PartsPicked) {
                txtauthorised = mContext.getString(R.string.parts) + " " + mContext.getString(R.string.picked);
            } else {
                txtauthorised = "INSP " + mContext.getString(R.string.authorised);
            }
        } else {
            // Resetting the background here matters because a recycled row may still carry the
            // highlight colour.
            viewHolder.booking_item.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorTransparentGrey));
        }
        // labour authorised - highlight row and display labour authorised
        if (bookingDetails.Authorise != null && bookingDetails.Authorise == 1) {
            viewHolder.booking_item.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorRequireAction));
            // When both are authorised, the labour line goes under the inspection line, for
            // example "INSP authorised" followed by a newline and "LAB authorised".
            if(txtauthorised.equals("")) {
                txtauthorised = "LAB " + mContext.getString(R.string.authorised);
            } else {
                txtauthorised += "\n" + "LAB " + mContext.getString(R.string.authorised);
            }
        }
        viewHolder.txtAuthorised.setText(txtauthorised);

        // Each code maps to one icon, and any other code falls to default.
        switch (bookingDetails.Facilities) {
            case "CCAR":
                viewHolder.imgFacilities.setImageResource(R.drawable.ic_loan);
                break;
            case "LIFT":
                viewHolder.imgFacilities.setImageResource(R.drawable.ic_lift);
                break;
            case "WAIT":
                viewHolder.imgFacilities.setImageResource(R.drawable.ic_wait);
                break;
            case "COLDEL":
                viewHolder.imgFacilities.setImageResource(R.drawable.ic_collect);
                break;
            default:
                // Resource 0 clears the icon so a recycled row does not keep the previous
                // booking's image.
                viewHolder.imgFacilities.setImageResource(0);
                break;
        }
        // The colour string must be in a form Color.parseColor accepts, such as "#RRGGBB".
        // Otherwise parseColor throws IllegalArgumentException.
        int color = Color.parseColor(bookingDetails.getStatusBackColour());
        viewHolder.imgStatus.setBackgroundColor(color);
        return result;
    }
}
