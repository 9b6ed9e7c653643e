package com.driver.hire_me.modules.walletModule;

import com.driver.hire_me.model.BaseModel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallet entry of the driver as transactionapi/gettransactions gives it: the wallet movement
 * ("Transaction": credit or debit, amounts, balance after it) and what it was for
 * ("DriverTransaction": a trip, a recharge, a subscription...). Passed to WalletDetails as the
 * "transaction" extra.
 */
public class TransactionList extends BaseModel {

    /**
     * The JSON keys are capitalized, so both parts are mapped by explicit names.
     */
    @SerializedName("Transaction")
    public Transactions transactions;

    @SerializedName("DriverTransaction")
    public DriverTransactions driverTransactions;

    /** The wallet movement; trans_type is "CR" for a credit, else a debit. */
    public static class Transactions implements Serializable {
        /**
         * Every value, amounts included, stays the string the server sends, so parse it before any
         * arithmetic. The class is Serializable so it can travel inside the Intent extra.
         */
        private String transaction_id;
        private String trans_drv_id;
        private String trans_type;
        private String amount;
        private String card_amt;
        private String wallet_amt;
        private String current_bal;
        private String created;

        public String getTransaction_id() {
            return transaction_id;
        }

        public String getTrans_drv_id() {
            return trans_drv_id;
        }

        public String getTrans_type() {
            return trans_type;
        }

        public String getAmount() {
            return amount;
        }

        public String getCard_amt() {
            return card_amt;
        }

        public String getWallet_amt() {
            return wallet_amt;
        }

        public String getCurrent_bal() {
            return current_bal;
        }

        public String getCreated() {
            return created;
        }
    }

    /** What the movement was for; trans_type is "Trip", "Recharge", "Subscription"... */
    public static class DriverTransactions implements Serializable {
        /**
         * This trans_type is the purpose of the movement, not the CR/debit kind in Transactions.
         */
        private String trans_type;
        private String trans_description;
        private String trans_pay_mode;
        private String commission_amt;
        /**
         * When the movement had no trip, trip_id is null, empty or the text "null", and
         * WalletActivity tests all three.
         */
        private String trip_id;

        public String getTrans_type() {
            return trans_type;
        }

        public String getTrans_description() {
            return trans_description;
        }

        public String getTrans_pay_mode() {
            return trans_pay_mode;
        }

        public String getCommission_amt() {
            return commission_amt;
        }

        public String getTrip_id() {
            return trip_id;
        }
    }
}
