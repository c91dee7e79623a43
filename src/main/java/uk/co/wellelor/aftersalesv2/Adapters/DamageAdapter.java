/*
 * Supplies spinner rows for an array of DamageType values. Each row shows a colour swatch parsed
 * from Colour, the type's Name, and its Letter. The letter is left blank when it contains '#'.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import uk.co.wellelor.aftersalesv2.Model.DamageType;
import uk.co.wellelor.aftersalesv2.R;

public class DamageAdapter extends BaseAdapter
{
    Context context;
    DamageType DamageTypes[];
    LayoutInflater inflter;

    public DamageAdapter(Context applicationContext, DamageType[] DamageTypes)
    {
        this.context = applicationContext;
        this.DamageTypes = DamageTypes;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount()
    {
        // Returns the array length, so the array must not be null.
        return DamageTypes.length;
    }

    @Override
    public Object getItem(int i)
    {
        return DamageTypes[i];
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
        // A new row is inflated on every call and the recycled view is ignored. The null root
        // means the layout's root layout params are not applied.
        view = inflter.inflate(R.layout.spinner_damage_item, null);
        View imageView = view.findViewById(R.id.imageView);
        TextView textView = view.findViewById(R.id.textView);
        TextView letterView = view.findViewById(R.id.textLetter);

        // Color.parseColor throws IllegalArgumentException for strings it can't parse. "#FF0000"
        // works, but an empty string does not.
        imageView.setBackgroundColor(Color.parseColor(DamageTypes[i].Colour));
        textView.setText(DamageTypes[i].Name);

        // Any '#' anywhere in Letter blanks the letter view.
        if (DamageTypes[i].Letter.contains("#"))
            letterView.setText("");
        else
            letterView.setText(DamageTypes[i].Letter);

        return view;
    }
}
