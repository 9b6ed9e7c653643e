/*
 * Shows place-search suggestions, one row per PlaceAutoComplete, using the place's full
 * description as the row text. The list given to the constructor goes to ArrayAdapter and is also
 * held here; getCount and getView both read it directly. Rows are recycled through a holder stored
 * in each view's tag.
 */
package com.driver.hire_me.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.model.PlaceAutoComplete;

import java.util.List;
import java.util.StringTokenizer;

public class AutoCompleteAdapter extends ArrayAdapter<PlaceAutoComplete> {
    private final Context context;
    /**
     * The same list instance handed to ArrayAdapter in the constructor, so changes made through
     * either one are seen by both.
     */
    private List<PlaceAutoComplete> Places;


    public AutoCompleteAdapter(Context context, List<PlaceAutoComplete> objects) {
        super(context, R.layout.autocomplete_row, objects);
        this.context = context;
        this.Places = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder viewHolder = null;
        // Inflates a new row only when none is recycled, and caches its TextView in the tag for
        // later binds.
        if (null == convertView)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.autocomplete_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.location = convertView.findViewById(R.id.place_detail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Records which place this row currently shows; it is overwritten on every bind of a
        // recycled row.
        viewHolder.Place = Places.get(position);

        String pLongName = viewHolder.Place.getPlaceDesc();
        StringTokenizer tokens = new StringTokenizer(pLongName, ",");
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 1; i < tokens.countTokens(); i++)
        {
            if (i == tokens.countTokens() -1)
            {
                String newToken = tokens.nextToken();
                stringBuilder.append(newToken);
            } else {
                String newToken = tokens.nextToken();
                stringBuilder.append(newToken).append(",");
            }
        }

        // Any exception while setting the text is printed and skipped, so a recycled row keeps the
        // text it showed before.
        try {
            viewHolder.location.setText(Places.get(position).getPlaceDesc());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;

    }


    @Override
    public int getCount() {
        // Count comes from the held list, not from ArrayAdapter's internal state.
        return this.Places.size();
    }

    class ViewHolder {
        PlaceAutoComplete Place;
        TextView location;
    }
}
