/*
 * Runs a full-height bottom sheet that pages between the current-trips list and, outside delivery
 * mode, the requests list. onCreate reads the mode from the arguments, and onViewCreated builds
 * the pager. onShow, registered in onViewCreated as the dialog's show listener, locks the sheet
 * expanded and returns the pager to the static currentPage. Page changes and any
 * "refreshRideSharingFragments" broadcast become a "refresh_request_list1" broadcast carrying the
 * page index, which the child lists use to decide whether to reload. The receiver lives on the
 * application object from onAttach to onDetach.
 */
package com.driver.hire_me.modules.rideSharingModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.utils.Localizer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class RideSharingFragment extends BottomSheetDialogFragment implements DialogInterface.OnShowListener {

    /**
     * The sheet that newInstance made last, until it is detached.
     */
    public static RideSharingFragment fragment;

    private ViewPager viewPager;
    private TabLayout tabs;
    /**
     * Static, so the last selected page carries over to sheets created later; onShow and
     * changePageToRequest move the pager back to it.
     */
    public static int currentPage=0;
    Controller controller;
    private boolean isDelivery = false;

    /**
     * Every call makes a new sheet with its own arguments, so a sheet still shown or saved is
     * never added twice or given new arguments.
     */
    public static RideSharingFragment newInstance(boolean isDelivery) {
        fragment = new RideSharingFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDelivery", isDelivery);
        fragment.setArguments(args);
        return fragment;
    }
    public RideSharingFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller= Controller.getInstance();
        if (getArguments() != null) {
            // Missing arguments leave the default false, which gives the two-tab mode.
            isDelivery = getArguments().getBoolean("isDelivery");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ride_sharing_layout, container, false);
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        getDialog().setOnShowListener(this);
        Button toggle=v.findViewById(R.id.btn_toggle_rs);
        TextView textView = v.findViewById(R.id.textView14);
        // The header names deliveries or ride sharing according to the mode.
        textView.setText(isDelivery ? Localizer.getLocalizerString("k_34_s4_crnt_dlrys") : Localizer.getLocalizerString("k_34_s4_rde_shrng"));
        viewPager = v.findViewById(R.id.viewpager);
        tabs = v.findViewById(R.id.tabs);
        setupViewPager(viewPager);
        // Tabs take their titles from the adapter's getPageTitle, so the order of addFragment
        // calls decides the tab order.
        tabs.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page is recorded before broadcasting, so a sheet shown later starts on it.
                // Receivers get the new index, and the current-trips list reloads only for index
                // 0.
                currentPage=position;
                Intent i=new Intent("refresh_request_list1");
                i.putExtra("page", position);
                Controller.getInstance().sendBroadcast(i);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // Consuming every touch keeps it from reaching views behind the sheet.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Intercept touch event
                return true;
            }
        });
        toggle.setOnClickListener(clickedView -> dismiss());
    }

    /**
     * Delivery mode has one page and no tabs. Otherwise page 0 is current trips and page 1 is
     * requests. The children come from each tab's getInstance, so a sheet may reuse the fragment
     * object of an earlier sheet.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        if (isDelivery) {
            tabs.setVisibility(View.GONE);
            adapter.addFragment(RideSharingCurrentTripFragment.getInstance(), Localizer.getLocalizerString("k_34_s4_crnt_dlrys"));
        } else {
            tabs.setVisibility(View.VISIBLE);
            adapter.addFragment(RideSharingCurrentTripFragment.getInstance(), Localizer.getLocalizerString("k_34_s4_crnt_trip"));
            adapter.addFragment(RideSharingRequestFragment.getInstance(), Localizer.getLocalizerString("k_62_s4_request"));
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Runs each time the dialog shows. The sheet is expanded and made non-draggable, and the
     * callback returns it to expanded if it still starts dragging or collapses, so it cannot be
     * swiped away.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        if (bottomSheetDialog != null) {
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                if (behavior != null){
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setDraggable(false);
                    behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(View bottomSheet, int newState) {
                            if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }
                        @Override
                        public void onSlide(View bottomSheet, float slideOffset) {
                        }
                    });
                }
            }
        }
        // The page is restored only if this pager has it. With currentPage 1 left by an earlier
        // two-tab sheet, a delivery sheet has a count of 1, so 1 > 1 fails and the pager stays on
        // page 0. The switch is posted 300 ms later on the main thread and skipped if the pager
        // already shows that page.
        if(viewPager!=null && viewPager.getAdapter()!=null && viewPager.getAdapter().getCount()>currentPage){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(viewPager.getCurrentItem()!=currentPage)
                        viewPager.setCurrentItem(currentPage);
                }
            },300);
        }
    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills together, so index i of one
     * matches index i of the other; getCount comes from the fragment list.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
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
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Controller.getInstance().registerReceiver(requestPageChangedReceiver, new IntentFilter("refreshRideSharingFragments"));
    }
    @Override
    public void onDetach() {
        super.onDetach();
        Controller.getInstance().unregisterReceiver(requestPageChangedReceiver);
        // Clears the static reference only while it still points at this sheet, so detaching an
        // older sheet does not drop a newer one made by newInstance.
        if (fragment == this) fragment = null;
    }

    /**
     * Moves the pager to the static currentPage, whichever page that is, with the same bounds
     * check and 300 ms delay as onShow. Before the view is built it does nothing.
     */
    public void changePageToRequest()
    {
        if (viewPager != null) {
            if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > currentPage) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager.getCurrentItem() != currentPage)
                            viewPager.setCurrentItem(currentPage);
                    }
                }, 300);
            }
        }
    }
    /**
     * Answers "refreshRideSharingFragments" by rebroadcasting the index of the page now shown, so
     * the current-trips list reloads only while page 0 is showing. Before the pager exists it does
     * nothing.
     */
    private final BroadcastReceiver requestPageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(viewPager!=null){
                Intent i=new Intent("refresh_request_list1");
                i.putExtra("page", viewPager.getCurrentItem());
                Controller.getInstance().sendBroadcast(i);
            }
        }
    };

}
