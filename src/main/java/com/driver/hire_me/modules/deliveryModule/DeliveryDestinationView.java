/*
 * Wraps one delivery-destination row: the first constructor inflates a layout resource and routes
 * clicks on its root to the given listener, while the second adopts a view that already exists.
 * Both then look up the address, container, distance and image children into fields that callers
 * fill in, and getView hands back the root for adding to a parent.
 */
package com.driver.hire_me.modules.deliveryModule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driver.hire_me.R;

public class DeliveryDestinationView {
    private final View view;
    public LinearLayout dest;
    private final Context context;
    public TextView delivery_address;
    public TextView distance;
    public ImageView deliveryImage;
    TextView viewImage;

    public DeliveryDestinationView(Context context, int mResource, View.OnClickListener listener) {
        this.context = context;
        // Inflating with a null parent means the root's XML layout params take effect only once
        // the caller adds this view to a parent.
        this.view = LayoutInflater.from(context).inflate(mResource, null, false);
        intView(view);
        view.setOnClickListener(listener);
    }

    /**
     * No click listener is attached on this path, so clicks are left to whoever supplied the view.
     */
    public DeliveryDestinationView(Context context, View view) {
        this.context = context;
        this.view = view;
        intView(view);
    }

    /**
     * Any id missing from the layout leaves its field null, so the same class can serve layouts
     * that lack some of these children.
     */
    private void intView(View view) {
        delivery_address = view.findViewById(R.id.delivery_address);
        dest = view.findViewById(R.id.dest);
        distance = view.findViewById(R.id.distance);
        deliveryImage = view.findViewById(R.id.deliveryImage);
        viewImage = view.findViewById(R.id.viewImage);
    }


    public View getView() {
        return view;
    }
}
