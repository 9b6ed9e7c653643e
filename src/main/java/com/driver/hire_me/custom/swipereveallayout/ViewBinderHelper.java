package com.driver.hire_me.custom.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each list item's row open or closed across recycling: bind a row's SwipeRevealLayout to
 * the item's id whenever the row shows that item.
 */
public class ViewBinderHelper {

    private final Map<String, Boolean> openById = new HashMap<>();

    public void bind(SwipeRevealLayout layout, String id) {
        // The listener is dropped first, so setting this item's state is not saved under the row's
        // previous id.
        layout.setStateListener(null);
        // Ids not seen before start closed.
        if (Boolean.TRUE.equals(openById.get(id))) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener((view, open) -> openById.put(id, open));
    }
}
