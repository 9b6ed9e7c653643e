/*
 * Shows the logged-in driver's referrals in a list that supports pull-to-refresh and load-more,
 * fetching them from a web service in pages of ten. onViewCreated sets up the list and its
 * listener and requests the first page. onRefresh goes back to offset zero, and onLoadMore moves
 * forward one page while the last page came back full. Each response comes back through the
 * callback in getReferrals, which parses the rows into Referral objects, replaces or appends the
 * adapter's contents, and shows or hides the empty-result text. The callbacks share state through
 * the fields offSet and isHasMoreData.
 */
package com.driver.hire_me.modules.referralModule;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.custom.XListView.XListView;
import com.driver.hire_me.grepixutils.ConnectionManager;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralsFragment extends Fragment implements XListView.IXListViewListener {
    private static final String TAG = ReferralsFragment.class.getSimpleName();
    private XListView lvReferrals;
    private TextView tvNoResult;
    private CustomProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Page size sent with each request, and also the row count that marks a page as full.
     */
    private final int limit = 10;
    /**
     * Start index of the most recently requested page; only onRefresh and onLoadMore change it.
     */
    private int offSet = 0;
    private Controller controller;
    /**
     * Starts false, so a load-more before the first successful page only stops the footer and
     * shows the toast.
     */
    private boolean isHasMoreData;
    private final ArrayList<Referral> referrals = new ArrayList<>();
    private ReferralAdapterList referralAdapter;

    public static ReferralsFragment newInstance() {
        return new ReferralsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application-wide Controller supplies the logged driver whose api key and id go into
        // every request.
        controller = (Controller) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referrals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) return;
        lvReferrals = view.findViewById(R.id.lvReferrals);
        // The load-more footer is always on; onLoadMore itself decides from isHasMoreData whether
        // to fetch.
        lvReferrals.setPullLoadEnable(true);
        tvNoResult = view.findViewById(R.id.tvNoResult);

        progressDialog = new CustomProgressDialog(getActivity());

        // The adapter starts empty and is filled only from the getReferrals callback.
        referralAdapter = new ReferralAdapterList(getActivity(), new ArrayList<>());
        lvReferrals.setAdapter(referralAdapter);
        lvReferrals.setXListViewListener(this);
        // Without a connection no first page is requested, and the list stays empty until a
        // pull-to-refresh.
        if (net_connection_check()) {
            getReferrals(offSet, false);
        } else {
            Toast.makeText(getActivity(), Localizer.getLocalizerString("k_38_s4_internet_connection_failed"), Toast.LENGTH_LONG).show();
        }
        setLocalizerString();
    }

    /**
     * Returns false, after showing a toast near the top of the screen, when ConnectionManager
     * reports no internet connection.
     */
    private boolean net_connection_check() {
        ConnectionManager cm = new ConnectionManager(getActivity());
        if (!cm.isConnectingToInternet()) {
            Toast toast = Toast.makeText(getActivity(), Localizer.getLocalizerString("k_38_s4_internet_connection_failed"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 70);
            toast.show();
            return false;
        } else return true;
    }

    /**
     * With isLoadMore false, a progress dialog is shown and the callback clears the adapter before
     * adding the page; with true, the page is appended. The parameter offSet shadows the field of
     * the same name.
     */
    private void getReferrals(int offSet, boolean isLoadMore) {
        if (!isLoadMore)
            progressDialog.showDialog();
        HashMap<String, String> request = new HashMap<>();
        request.put("offset", String.valueOf(offSet));
        request.put("limit", String.valueOf(limit));
        // Needs a logged driver on the controller.
        request.put("api_key", controller.getLoggedDriver().getApi_key());
        request.put("from_id", controller.getLoggedDriver().getDriver_id());
        request.put("from_type", "driver");
        WebServiceUtil.excuteRequest(getContext(),
                request,
                "https://api.example/ver5.1/webservices/1.0.9/index.php/referralapi/getreferrals",
                new WebServiceUtil.DeviceTokenServiceListener() {

                    @Override
                    public void onUpdateDeviceTokenOnServer(Object responseObj, boolean isSuccess, VolleyError error) {
                        // Both list indicators are stopped whichever one started this request.
                        progressDialog.dismiss();
                        lvReferrals.stopLoadMore();
                        lvReferrals.stopRefresh();
                        // Rows that fail to parse are skipped. A failed request, a non-OK status
                        // or a JSON error leaves page empty, so the list is still cleared or
                        // appended to below.
                        ArrayList<Referral> page = new ArrayList<>();
                        boolean loaded = false;
                        if (isSuccess) {
                            try {
                                JSONObject response = new JSONObject(responseObj.toString());
                                if (response.getString("status").equalsIgnoreCase("OK")) {
                                    JSONArray responseArray = response.getJSONArray("response");
                                    // A page of 10 rows sets this to true; a page of 7 sets it
                                    // false, so the next load-more shows the no-more-data toast.
                                    // When the request fails, the previous value is kept.
                                    isHasMoreData = responseArray.length() == limit;
                                    for (int i = 0; i < responseArray.length(); i++) {
                                        JSONObject rootObject = responseArray.getJSONObject(i);
                                        // The driver and user objects are parsed from the same row
                                        // object and attached to the referral.
                                        Referral referral = Referral.parseReferral(rootObject.toString());
                                        if (referral != null) {
                                            referral.setDriver(Referral.parseDriver(rootObject));
                                            referral.setUser(Referral.parseUser(rootObject));
                                            page.add(referral);
                                        }
                                    }
                                    loaded = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A failed load-more steps back, so the next one asks for the same page again.
                        if (isLoadMore && !loaded) ReferralsFragment.this.offSet -= limit;
                        if (!isLoadMore) referralAdapter.clear();
                        referralAdapter.addReferrals(page);

                        // The empty-result text depends on the adapter's total count after this
                        // update, not on the page size.
                        if (referralAdapter.getCount() > 0) {
                            tvNoResult.setVisibility(View.GONE);
                        } else {
                            tvNoResult.setVisibility(View.VISIBLE);
                        }

                    }
                });
    }

    private void setLocalizerString() {
        tvNoResult.setText(Localizer.getLocalizerString("k_1_s17_rests_nt_fnd"));
    }

    @Override
    public void onRefresh() {
        // Clearing here empties the list at once; the callback clears it again before adding the
        // first page.
        referralAdapter.clear();
        offSet = 0;
        getReferrals(offSet, false);
    }

    @Override
    public void onLoadMore() {
        if (isHasMoreData) {
            // With limit 10 the offsets go 0, 10, 20 and so on. offSet is only advanced here, and
            // only while the last page was full; a page that fails to load steps it back.
            offSet += limit;
            getReferrals(offSet, true);
        } else {
            lvReferrals.stopLoadMore();
            Toast.makeText(getActivity(), Localizer.getLocalizerString("k_74_s4_no_mre_data_avail"), Toast.LENGTH_SHORT).show();
        }
    }
}
