/*
 * Builds list rows for version entries, showing each description and its release notes. Each
 * inflated row stores its child views in a ViewHolder tag, so recycled rows skip the lookups. The
 * notes line is hidden when the notes are empty.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.Model.VersionDetails;
import uk.co.wellelor.aftersalesv2.R;

public class VersionListAdapter extends ArrayAdapter<VersionDetails>
{
    private Context mContext;

    public VersionListAdapter(ArrayList<VersionDetails> data, Context context)
    {
        super(context, R.layout.version_item, data);
        this.mContext = context;
    }

    private static class ViewHolder
    {
        TextView txtDescription;
        TextView txtNotes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        VersionDetails version = getItem(position);
        // With no item, the recycled view is returned as it is, and it may be null.
        if (version == null) return (convertView);

        ViewHolder viewHolder;
        // Only a new row is inflated and has its children looked up. A recycled row gets its
        // holder back from the tag.
        if(convertView == null)
        {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.version_item, parent, false);
            viewHolder.txtDescription = convertView.findViewById(R.id.version_description);
            viewHolder.txtNotes = convertView.findViewById(R.id.release_notes);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtDescription.setText(version.VersionDescription);

        // Empty notes hide the line so that no blank gap is left. ReleaseNotes must not be null,
        // because equals is called on it.
        if (version.ReleaseNotes.equals(""))
        {
            viewHolder.txtNotes.setVisibility(View.GONE);
        }
        else
        {
            // Visibility is set again because a recycled row may have had its notes hidden for an
            // earlier empty entry.
            viewHolder.txtNotes.setVisibility(View.VISIBLE);
            viewHolder.txtNotes.setText(version.ReleaseNotes);
        }

        return convertView;
    }
}
