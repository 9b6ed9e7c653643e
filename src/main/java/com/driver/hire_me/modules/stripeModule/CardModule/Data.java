package com.driver.hire_me.modules.stripeModule.CardModule;

/** One payment method of the list: its id ("pm_...") and its card. */
public class Data {

    private String id;
    /**
     * card is null when the JSON has no card object.
     */
    private Card card;

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
