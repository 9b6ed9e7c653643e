package com.driver.hire_me.modules.stripeModule.CardModule;

/** A saved card as Stripe describes it: brand, last four digits and expiry. */
public class Card {

    private String brand;
    private String last4;
    /**
     * Expiry month and year stay the strings sent, so parse them before comparing them as numbers.
     */
    private String exp_month;
    private String exp_year;

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    public String getExp_month() {
        return exp_month;
    }

    public String getExp_year() {
        return exp_year;
    }
}
