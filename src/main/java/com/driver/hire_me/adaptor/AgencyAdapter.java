/*
 * Feeds a spinner with agency names. The agency list held here, not ArrayAdapter's own item store,
 * sets the row count and each row's text, and getAgencyId maps a selected position back to that
 * agency's user id. setAgencies swaps in a new list by reference and tells the spinner to redraw.
 */
package com.driver.hire_me.adaptor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.model.Agency;

import java.util.ArrayList;

public class AgencyAdapter extends ArrayAdapter<String>
{
    /**
     * Loaded once in the constructor from the app's assets and reused for every row, so rows don't
     * reload the font file.
     */
    private final Typeface font;
    private ArrayList<Agency> agencies = new ArrayList<>();
    private final LayoutInflater inflater;

    public AgencyAdapter(Context context, int resource,  ArrayList<Agency> agencies) {
        // No items are handed to ArrayAdapter, so its own store stays empty; the getCount override
        // below supplies the row count from agencies.
        super(context, resource);
        font=Typeface.createFromAsset(getContext().getAssets(), "Karla-Regular.ttf");
        inflater = LayoutInflater.from(context);
        this.agencies = agencies;
    }

    @Override
    public int getCount()
    {
        // Row count comes only from agencies, so a list swapped in by setAgencies changes the
        // count on the next redraw.
        return this.agencies.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        MyViewHolder mViewHolder;
        // A null convertView means no recycled row is available: inflate one and cache its
        // TextView in a holder tag, so later binds skip findViewById.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.spinner_text, null); // xml file for Spinner
            mViewHolder=new MyViewHolder();
            mViewHolder.dropItemsName = convertView.findViewById(R.id.spinner_textview);
            mViewHolder.dropItemsName.setTypeface(font);
            convertView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder=(MyViewHolder)convertView.getTag();
        }

        mViewHolder.dropItemsName.setText(agencies.get(position).getU_name());
        // The typeface is set again on every bind, not only when the view is inflated.
        mViewHolder.dropItemsName.setTypeface(font);

        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {

        MyViewHolder mViewHolder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.spinner_text, null); // xml file for Spinner
            mViewHolder=new MyViewHolder();
            mViewHolder.dropItemsName = convertView.findViewById(R.id.spinner_textview);
            mViewHolder.dropItemsName.setTypeface(font);
            convertView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder=(MyViewHolder)convertView.getTag();
        }

        mViewHolder.dropItemsName.setText(agencies.get(position).getU_name());
        mViewHolder.dropItemsName.setTypeface(font);
        // The only difference from getView: open dropdown rows force black text.
        mViewHolder.dropItemsName.setTextColor(Color.parseColor("#000000"));

        return convertView;
    }

    public String getAgencyId(int position)
    {
        // Position must lie within agencies, or ArrayList.get throws IndexOutOfBoundsException.
        return this.agencies.get(position).getUser_id();
    }

   private class MyViewHolder
   {
       TextView dropItemsName;
   }

    public void setAgencies(ArrayList<Agency> list)
    {
        this.agencies = list;
        // Without this call the spinner keeps its old count and rows until something else triggers
        // a redraw.
        notifyDataSetChanged();
    }
}
