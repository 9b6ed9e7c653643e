package com.driver.hire_me.modules.payoutModule;

import com.driver.hire_me.model.BaseModel;

/**
 * A payout request of the driver (driverpayoutapi getpayouts/addpayout): status "request" while
 * it waits for approval.
 */
public class PayoutRequest extends BaseModel {

    /**
     * The amount is kept as text from the server and is not parsed here, so callers handle any
     * formatting.
     */
    private String amount;
    private String status;
    private String created;

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }
}
