/*
 * Shows one wallet transaction passed to the activity as a serializable "transaction" extra. The
 * amount, date and IDs come from its transactions record, while the heading and layout come from
 * the type on its driverTransactions record. A trip type shows the money-received text. Any other
 * type shows the money-added text, reveals the recharge section and hides the driver and user
 * sections. The close button finishes the activity.
 */
package com.driver.hire_me.modules.walletModule;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

public class WalletDetails extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_details);
        Controller con = ((Controller) getApplicationContext());
        ImageButton close_btn = findViewById(R.id.recancel);
        TextView paid_text = findViewById(R.id.paid_text);
        TextView amt = findViewById(R.id.amt);
        TextView date = findViewById(R.id.date);
        TextView order_id = findViewById(R.id.order_id);
        TextView txn_id = findViewById(R.id.txn_id);
        TextView add_txn_id = findViewById(R.id.add_txn_id);
        RelativeLayout rechargeLayout = findViewById(R.id.recharge_layout);
        RelativeLayout driver_layout = findViewById(R.id.driver_layout);
        RelativeLayout user_layout = findViewById(R.id.user_layout);

        // Both driverTransactions and transactions are dereferenced below, so the sender must set
        // the extra and both records.
        TransactionList transactionList = (TransactionList) getIntent().getSerializableExtra("transaction");

        // The match ignores case, so "trip" and "TRIP" both take this branch, and the layout keeps
        // the visibilities set in its XML file.
        if (transactionList.driverTransactions.getTrans_type().equalsIgnoreCase("Trip")) {
            paid_text.setText(Localizer.getLocalizerString("k_4_s18_mny_recv"));

        } else {
            paid_text.setText(Localizer.getLocalizerString("k_5_s18_mny_add"));
            rechargeLayout.setVisibility(View.VISIBLE);
            driver_layout.setVisibility(View.GONE);
            user_layout.setVisibility(View.GONE);
        }

        // add_txn_id and txn_id both show trans_drv_id, while order_id below shows transaction_id.
        add_txn_id.setText("Wallet Txn ID: " + transactionList.transactions.getTrans_drv_id());
        amt.setText(con.formatAmountWithCurrencyUnit(transactionList.transactions.getAmount()));
        date.setText(Utils.convertServerDateToAppLocalDate(transactionList.transactions.getCreated()));
        order_id.setText( "Wallet Txn ID: " +transactionList.transactions.getTransaction_id());
        txn_id.setText(transactionList.transactions.getTrans_drv_id());
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
