package com.driver.hire_me.model.mapHelper.distance_martix;

import java.util.List;

/** One origin's row of a Distance Matrix reply: one element per destination. */
public class Row {

    /**
     * There is one entry per destination, in the order the destinations were requested.
     */
    private List<Element> elements;

    public List<Element> getElements() {
        return elements;
    }
}
