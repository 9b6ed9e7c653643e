package com.driver.hire_me.modules.recurringModule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.modules.recurringModule.PassengerSelectionListener;
import com.driver.hire_me.modules.recurringModule.model.Passenger;
import com.driver.hire_me.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PassengersAdapter extends RecyclerView.Adapter<PassengersAdapter.MyViewHolder> {
    private final Context context;
    private final boolean isSelectable;
    private final PassengerSelectionListener passengerSelectionListener;
    private List<Passenger> passengers;

    /**
     * @param passengers List of passengers which needs to be displayed in list
     * @param context Context of your activity or fragment
     * @param isSelectable If you set this true, then only you can select the passenger.
     */
    public PassengersAdapter(List<Passenger> passengers, Context context, boolean isSelectable, PassengerSelectionListener passengerSelectionListener) {
        this.passengers = passengers;
        this.context = context;
        this.isSelectable = isSelectable;
        this.passengerSelectionListener = passengerSelectionListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_passengers, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        Passenger passenger = passengers.get(position);
        int age = Utils.getAge(passenger.getDate_birth());
        holder.tvPsngrName.setText(String.format("%s %s (%s/%s)", passenger.getName(), passenger.getSurname(), Utils.getGenderLocalizedTextFromValue(passenger.getGender()), age));

        // Selectable rows show a checkbox, the others an arrow; both are set on every bind because
        // the holders are recycled.
        holder.cbSelectPsngr.setVisibility(isSelectable ? View.VISIBLE : View.GONE);
        holder.ivRightArrow.setVisibility(isSelectable ? View.GONE : View.VISIBLE);


        holder.cbSelectPsngr.setChecked(passenger.isSelected());
        // The tag carries the bound passenger so a recycled row's click acts on the item it now
        // shows, not the one captured when first bound.
        holder.parentLayout.setTag(passenger);
        holder.parentLayout.setOnClickListener(view -> {
            if (view.getTag() instanceof Passenger) {
                Passenger clickedPassenger = (Passenger) view.getTag();
                if (clickedPassenger != null) {
                    if (isSelectable) {
                        // Selectable mode flips the selection flag before notifying the listener,
                        // so the listener sees the new state; non-selectable mode only reports the
                        // click.
                        togglePassengerSelection(clickedPassenger);
                        if (passengerSelectionListener != null) {
                            passengerSelectionListener.onPassengerSelected(clickedPassenger);
                        }
                    } else {
                        if (passengerSelectionListener != null) {
                            passengerSelectionListener.onPassengerClicked(clickedPassenger);
                        }
                    }

                }
            }
        });
    }


    /**
     * This function is used to toggle the selection of passengers when clicked on passenger.
     *
     * @param passenger Select the passenger on which you clicked
     */
    private void togglePassengerSelection(Passenger passenger) {
        // The list is searched instead of flipping the clicked object directly so the row index is
        // known for notifyItemChanged.
        for (int i = 0; i < passengers.size(); i++) {
            Passenger listPassenger = passengers.get(i);
            // Matching is by id, ignoring case, and stops at the first match; a passenger with a
            // null id is never matched, so clicking it changes nothing but still reaches the
            // listener.
            if (listPassenger.getId() != null && listPassenger.getId().equalsIgnoreCase(passenger.getId())) {
                listPassenger.setSelected(!listPassenger.isSelected());
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    /**
     *
     * @param list Pass the selected list of passengers to convert it into Json String
     * @return Returns the JSON string of selected passengers
     */
    public static String getSelectedPassengersString(List<Passenger> list) {
        String strPassenger = null;
        int size = list.size();
        // An empty list gives null rather than "[]", so callers must treat null as "no passengers
        // selected".
        if (size == 0) {
            return null;
        } else {
            Gson gson = new Gson();
            strPassenger = gson.toJson(list);
        }
        return strPassenger;
    }

    /**
     *
     * @return Returns all the passengers in the adapter
     */
    public List<Passenger> getPassengers() {
        // Returns the live list; changing it or its items changes what the adapter shows without
        // any notify call.
        return passengers;
    }

    /**
     *
     * @param passengers Set the list of all the passengers which you want to show in you list.
     */
    public void setPassengers(List<Passenger> passengers) {
        this.passengers = passengers;
        notifyDataSetChanged();
    }

    /**
     *
     * @return Returns the list of all selected passengers.
     */
    public ArrayList<Passenger> getSelectedPassengers() {
        ArrayList<Passenger> selectedPassengers = new ArrayList<>();
        for (Passenger orderPassenger : passengers) {
            if (orderPassenger.isSelected()) {
                selectedPassengers.add(orderPassenger);
            }
        }
        return selectedPassengers;
    }

    /**
     *
     * @param payngerMainList pass the list of passengers which needs to be selected in your all the passengers.
     */
    public void setSelectedPassengers(List<Passenger> payngerMainList) {
        // With nothing to apply, existing selection flags are left untouched; the view is still
        // refreshed.
        if (passengers.isEmpty() || payngerMainList == null || payngerMainList.isEmpty()) {
            notifyDataSetChanged();
        } else {
            for (Passenger passenger1 : passengers) {
                for (Passenger passenger2 : payngerMainList) {
                    // Only sets flags to true and never clears them, so passengers already
                    // selected stay selected. Every passenger in the adapter list must have a
                    // non-null id here, unlike in togglePassengerSelection.
                    if (passenger1.getId().equalsIgnoreCase(passenger2.getId())) {
                        passenger1.setSelected(true);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     *
     * @return Returns the JSON string of selected passengers
     */
    public String getSelectedPassengersString() {
        return getSelectedPassengersString(getSelectedPassengers());
    }

    /**
     *
     * @param passengerList List of passengers for listing
     * @param selectedPassengers List of selected passengers for selecting it in the list
     */
    public void setPassengers(List<Passenger> passengerList, ArrayList<Passenger> selectedPassengers) {
        // The list is swapped without its own refresh; setSelectedPassengers always calls
        // notifyDataSetChanged on every path.
        passengers = passengerList;
        setSelectedPassengers(selectedPassengers);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivRightArrow;
        CheckBox cbSelectPsngr;
        BTextView tvPsngrName;
        View parentLayout;

        public MyViewHolder(View view) {
            super(view);
            ivRightArrow = view.findViewById(R.id.ivRightArrow);
            cbSelectPsngr = view.findViewById(R.id.cbSelectPsngr);
            tvPsngrName = view.findViewById(R.id.tvPsngrName);
            parentLayout = view.findViewById(R.id.parentLayout);
        }
    }
}
