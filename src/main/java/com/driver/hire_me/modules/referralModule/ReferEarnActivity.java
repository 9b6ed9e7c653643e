/*
 * Hosts the referral screen as two swipeable pages in a ViewPager: earnings first, then the
 * referral list, each titled with a localized string. The header is localized and the "recancel"
 * view goes back. showProgress and hideProgress expose a single progress dialog, which is created
 * in onCreate, to other callers.
 */
package com.driver.hire_me.modules.referralModule;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;
import java.util.List;

public class ReferEarnActivity extends BaseCompatActivity {
    Context context;
    private ViewPager viewPager;
    private CustomProgressDialog dialog;
    private Controller controller;
    private static final String TAG = ReferEarnActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_earn);
        // The dialog must exist before showProgress or hideProgress is called.
        dialog = new CustomProgressDialog(this);
        context = this;
        controller = (Controller) this.getApplicationContext();
        viewPager = findViewById(R.id.viewpager);
        // Needs the layout to be set first, since the pager is found inside it.
        setupViewPager(viewPager);

        (findViewById(R.id.recancel)).setOnClickListener(v -> onBackPressed());

        setLocalizeData();
    }

    private void setLocalizeData() {
        ((TextView) findViewById(R.id.tvYourRidesHeader)).setText(Localizer.getLocalizerString("k_s10_referral"));
    }

    public void showProgress() {
        dialog.showDialog();
    }

    public void hideProgress() {
        dialog.dismiss();
    }

    /**
     * The order of addFragment calls fixes the page positions: 0 is earnings and 1 is referrals.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(EarningFragment.newInstance(), Localizer.getLocalizerString("k_9_s4_a1_earning"));
        adapter.addFragment(ReferralsFragment.newInstance(), Localizer.getLocalizerString("k_9_s4_a1_referrals"));
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists. addFragment appends to both, so index i in each refers to the same
     * page, and getItem and getPageTitle read them by the same position.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<Fragment>();
        private final List<String> mFragmentTitleList = new ArrayList<String>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
