package com.driver.hire_me.modules.recurringModule.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.modules.recurringModule.WeekDayChangeListener;
import com.driver.hire_me.modules.recurringModule.model.WeekDay;

import java.util.ArrayList;
import java.util.List;

public class WeekDaysAdapter extends RecyclerView.Adapter<WeekDaysAdapter.MyViewHolder> {
    private static final String TAG = "WeekDaysAdapter";
    private final List<WeekDay> weekDays;
    private final Context context;
    private final WeekDayChangeListener weekDayChangeListener;
    private boolean isSelectable = false;//If you pass this param true then days can be toggled by clicking them.


    public WeekDaysAdapter(List<WeekDay> weekDays, Context context,boolean isSelectable, WeekDayChangeListener weekDayChangeListener) {
        this.weekDays = weekDays;
        this.context = context;
        this.weekDayChangeListener = weekDayChangeListener;
        this.isSelectable = isSelectable;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_rcrng_wk_dy, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        WeekDay weekDay = weekDays.get(position);
        holder.tvDay.setText(weekDay.getName());
        holder.ivSelected.setBackgroundResource(weekDay.isCheck() ? R.drawable.circle_image_theme : R.drawable.circle_image);
        holder.parentLayout.setTag(weekDay);
        holder.parentLayout.setOnClickListener(view -> {
            // Clicks do nothing unless the adapter was built as selectable; the tag holds the day
            // currently bound to the row.
            if (isSelectable && view.getTag() instanceof WeekDay) {
                WeekDay clickedDay = (WeekDay) view.getTag();
                if (clickedDay != null) {
                    toggleDaySelection(clickedDay);
                    if (weekDayChangeListener != null) {
                        weekDayChangeListener.onWeekDayChange(clickedDay);
                    }
                }
            }
        });
    }


    //It is used to be called in adapter only to change image and set state of the view
    private void toggleDaySelection(WeekDay weekDay) {
        for (int i = 0; i < weekDays.size(); i++) {
            WeekDay listDay = weekDays.get(i);
            // Days are matched by name, ignoring case, so names must be unique within the list;
            // the first match is toggled.
            if (listDay.getName().equalsIgnoreCase(weekDay.getName())) {
                listDay.setCheck(!listDay.isCheck());
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return weekDays.size();
    }

    /**
     *
     * @return The indexes of all the days selected by user as a comma separated string, or null if none is selected
     */
    public String getSelectedWeekDays() {
        // Indexes come out in list order, e.g. Mon, Wed and Fri checked with indexes 1, 3 and 5
        // give "1,3,5".
        List<Integer> selectedIndexes = new ArrayList<>();
        for (WeekDay day : weekDays) {
            if (day.isCheck()) {
                selectedIndexes.add(day.getIndex());
            }
        }
        if (selectedIndexes.size() == 0) {
            return null;
        }
        String days = TextUtils.join(",", selectedIndexes);
        // Joining integers never yields a trailing comma or an empty string once the list is
        // non-empty, so these checks do not change the result.
        if (days.endsWith(",")) {
            days = days.substring(0, days.length() - 1);
        }
        if (days.isEmpty()) {
            days = null;
        }
        return days;
    }

    /**
     *
     * @return List of week days
     */
    public List<WeekDay> getWeekDays() {
        // Returns the live list that the adapter displays.
        return weekDays;
    }

    /**
     * This function unselects the days with index 0 and 6 and selects all the other days
     */
    public void setWeekdays() {
        for (int i = 0; i < weekDays.size(); i++) {
            WeekDay weekDay = weekDays.get(i);
            // Index 0 and 6 are unchecked and every other index is checked, e.g. indexes 0..6
            // leave only 1 to 5 selected.
            weekDay.setCheck(weekDay.getIndex() != 0 && weekDay.getIndex() != 6);
        }
        notifyDataSetChanged();
    }

    /**
     * This function is used set all the days of the week selected in adapter
     */
    public void setDaily() {
        for (WeekDay weekDay : weekDays) {
            weekDay.setCheck(true);
        }
        notifyDataSetChanged();
    }

    /**
     * <p>This function is used to clear all the selected days in the weekDays list.</p>
     */
    public void clearAllDays() {
        for (WeekDay weekDay : weekDays) {
            weekDay.setCheck(false);
        }
        notifyDataSetChanged();
    }

    /**
     * <p>This function is used to set the selected week days from the stringWeekDays (comma separated indexes of selected days from the list of week days).</p>
     * @param stringWeekDays Pass the comma separated indexes, as returned by getSelectedWeekDays(), to set those selected days to the adapter
     */
    public void setSelectedDaysFromNumDays(String stringWeekDays) {
        // A null, empty or literal "null" string leaves the current selection and the view
        // unchanged.
        if (stringWeekDays != null && !stringWeekDays.isEmpty() && !stringWeekDays.equalsIgnoreCase("null")) {
            for (int j = 0; j < weekDays.size(); j++) {
                WeekDay weekDay = weekDays.get(j);
                // Each day is cleared first, so days missing from the string end up unselected.
                weekDay.setCheck(false);
                try {
                    String[] weekDaysIndexes = stringWeekDays.split(",");
                    for (int i = 0; i < weekDaysIndexes.length; i++) {
                        // An entry that is not a number, such as a space-padded "1, 3", throws and
                        // skips the rest of the entries for this day; entries before it still
                        // apply.
                        int index = Integer.parseInt(weekDaysIndexes[i]);
                        if (weekDay.getIndex() == index) {
                            weekDay.setCheck(true);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "setSelectedDaysFromNumDays: " + e.getMessage(), e);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * This class is used to get the views by their Id's and set them to some variable as a class objects
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivSelected;
        BTextView tvDay;
        View parentLayout;

        public MyViewHolder(View view) {
            super(view);
            ivSelected = view.findViewById(R.id.ivSelected);
            tvDay = view.findViewById(R.id.tvDay);
            parentLayout = view.findViewById(R.id.parentLayout);
        }
    }
}
