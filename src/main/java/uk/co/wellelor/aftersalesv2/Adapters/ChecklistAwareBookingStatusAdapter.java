/*
 * Shows booking statuses in a list or spinner and stops the user picking any status that still has
 * outstanding mandatory checklist items. The normal and drop-down views both go through
 * getCustomView, so each row looks the same in the closed spinner and its open list. Flagged
 * statuses get an explanatory suffix and light grey text. isEnabled blocks their selection. The
 * row's normal text colour is captured once, from the first view built, and reused to restore rows
 * that are not flagged.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.wellelor.aftersalesv2.Model.BookingStatus;
import uk.co.wellelor.aftersalesv2.R;

public class ChecklistAwareBookingStatusAdapter extends ArrayAdapter<BookingStatus>
{
    /**
     * Holds -1 until the first row is built, then keeps that row's original text colour so that
     * recycled rows left grey can be put back.
     */
    private Integer defaultColor = -1;

    public ChecklistAwareBookingStatusAdapter(Context context, int textViewResourceId, BookingStatus[] objects)
    {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each row, so that flagged statuses can
        // be disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        BookingStatus item = getItem(position);
        return !item.HasOutstandingMandatoryChecks;
    }

    private View getCustomView(int position, View convertView, ViewGroup parent)
    {
        // The base adapter inflates or recycles the layout given to the constructor, and the cast
        // needs that layout's root to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        BookingStatus item = getItem(position);

        if (defaultColor == -1)
            defaultColor = view.getCurrentTextColor();

        String text = item.Description;
        if (item.HasOutstandingMandatoryChecks)
        {
            text += " " + view.getContext().getString(R.string.status_outstanding_checklist_items);
            view.setTextColor(Color.LTGRAY);
        }
        else
        {
            // This must be set explicitly because a recycled view may still have the grey colour
            // from an earlier flagged row.
            view.setTextColor(defaultColor);
        }

        view.setText(text);

        return view;
    }
}
