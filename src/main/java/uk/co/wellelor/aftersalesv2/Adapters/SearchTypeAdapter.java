/*
 * Supplies spinner rows for an array of search-type labels, each with an icon. The icon comes from
 * the first of four string resources (reg, customer, date, id) found inside the upper-cased label,
 * checked in that order. A label that matches none gets resource 0.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.wellelor.aftersalesv2.R;

public class SearchTypeAdapter extends BaseAdapter
{
    Context context;
    String SearchTypes[];
    LayoutInflater inflter;

    public SearchTypeAdapter(Context context, String[] SearchTypes)
    {
        this.context = context;
        this.SearchTypes = SearchTypes;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount()
    {
        // Returns the array length, so the array must not be null.
        return SearchTypes.length;
    }

    @Override
    public Object getItem(int i)
    {
        return SearchTypes[i];
    }

    @Override
    public long getItemId(int i)
    {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // A new row is inflated on every call and the recycled view is ignored.
        view = inflter.inflate(R.layout.spinner_search_types, null);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        int searchImage = 0;

        // Only the label is upper-cased, not the resource string. So a match happens only when the
        // resource text appears in the label's upper-case form.
        if (SearchTypes[i].toUpperCase().contains(context.getString(R.string.search_reg)))
        {
            imageView.setImageResource(R.drawable.search_reg);
        }
        else if (SearchTypes[i].toUpperCase().contains(context.getString(R.string.search_customer)))
        {
            imageView.setImageResource(R.drawable.search_name);
        }
        else if (SearchTypes[i].toUpperCase().contains(context.getString(R.string.search_date)))
        {
            imageView.setImageResource(R.drawable.search_date);
        }
        else if (SearchTypes[i].toUpperCase().contains(context.getString(R.string.search_id)))
        {
            imageView.setImageResource(R.drawable.search_id);
        }
        else
        {
            // searchImage is 0, so labels that match nothing have their icon cleared.
            imageView.setImageResource(searchImage);
        }

        textView.setText(SearchTypes[i]);
        return view;
    }
}
