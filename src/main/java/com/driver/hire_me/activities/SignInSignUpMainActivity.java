/*
 * Hosts the sign-in and register screens as two tabs over a ViewPager and keeps tabs and pages in
 * step in both directions. It draws the launcher icon with rounded corners and adds thin dividers
 * between the tabs. On each resume it compares a server version constant with the build's version
 * code and shows an update dialog that cannot be cancelled when the build is older. After a short
 * AsyncTask finishes, it requests on API 23 and above any runtime permissions from its list that
 * are not yet granted. The static isActivityOpened flag is true only between onResume and onPause.
 */
package com.driver.hire_me.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.fragments.RegisterFragment;
import com.driver.hire_me.fragments.SignInFragment;
import com.driver.hire_me.utils.Localizer;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class SignInSignUpMainActivity extends BaseCompatActivity {

    private TextView tvAppName;
    /**
     * True while the update dialog is showing, so a resume does not open a second one. It is
     * cleared when the update button is tapped.
     */
    private boolean ishowingUpdateDailog = false;
    private Controller controller;
    /**
     * Static, so other classes can tell whether this screen is in the foreground. It is set in
     * onResume and cleared in onPause.
     */
    public static boolean isActivityOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_sign_up_main);

        controller = Controller.getInstance();

        // The background step returns null. The work is the permission request in onPostExecute,
        // which runs on the main thread.
        new GetDeviceID().execute();

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Tabs are added by hand, and their order must match the adapter positions: 0 is sign-in
        // and 1 is register.
        tabLayout.addTab(tabLayout.newTab().setText(Localizer.getLocalizerString("k_r6_s1_log_in")));
        tabLayout.addTab(tabLayout.newTab().setText(Localizer.getLocalizerString("k_16_s2_register")));

        final ViewPager viewPager = findViewById(R.id.vpPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The page listener moves the tab indicator when the user swipes, and the tab listener
        // moves the pager when a tab is tapped. Both are needed to keep them in step.
        final TabLayout.TabLayoutOnPageChangeListener
                mTabLayoutOnPageChangeListener =
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(mTabLayoutOnPageChangeListener);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        final MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        ImageView imageView = findViewById(R.id.img);
        tvAppName = findViewById(R.id.tvAppName);

        tvAppName.setText(R.string.app_name);
        // Needs the mipmap to resolve to a BitmapDrawable. Any other drawable type makes the cast
        // on the next line throw ClassCastException.
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_launcher);

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // A new bitmap of the same size is created, and the shader paints the icon's pixels only
        // inside a rectangle with 30-pixel corner radii, so the corner areas are never drawn.
        Bitmap imageRounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(imageRounded);
        Paint mpaint = new Paint();
        mpaint.setAntiAlias(true);
        mpaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect((new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())), 30, 30, mpaint);// round the image corners
        imageView.setImageBitmap(imageRounded);


        // Child 0 of a TabLayout is its inner strip that holds the tab views. A 1×1 gray drawable
        // with 10-pixel padding is drawn between tabs only, not at the ends.
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable dividerDrawable = new GradientDrawable();
        dividerDrawable.setColor(Color.GRAY);
        dividerDrawable.setSize(1, 1);
        tabStrip.setDividerPadding(10);
        tabStrip.setDividerDrawable(dividerDrawable);
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call, so the flag is already false during the rest of the
        // pause.
        isActivityOpened = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityOpened = true;
        // The version check is skipped while the update dialog is showing.
        if (!ishowingUpdateDailog) {
            checkVersionUpdateRequired();
        }
    }

    private void checkVersionUpdateRequired() {
        try {
            // Reads the constant under the key "and_driver_app_ver".
            String serverVersion = controller.getConstantsValueForKey("and_" + "driver" + "_app_ver");
            Log.d("serverVersion", serverVersion + "");
            Log.d("currentAppVersion", BuildConfig.VERSION_CODE + "");
            // A null, blank or "0" value turns the check off. Otherwise, with server "42", build
            // 40 shows the dialog and build 42 does not. A non-numeric value throws and the empty
            // catch ignores it, so no dialog appears.
            if (serverVersion != null && !serverVersion.trim().equalsIgnoreCase("")
                    && !serverVersion.equals("0")) {
                int servAppVersion = Integer.valueOf(serverVersion);
                Log.d("servAppVersion", servAppVersion + "");
                Log.d("currAppVersion", BuildConfig.VERSION_CODE + "");
                if (BuildConfig.VERSION_CODE < servAppVersion) {
                    showUpdateDialogForceFully();
                }
            }
        } catch (Exception e) {
        }

    }


    /**
     * The dialog cannot be cancelled and has only the update button. Tapping it opens the store
     * page for this package, and if no app can handle the market link the error is caught. Either
     * way the dialog closes and the flag resets, so a later resume can show it again while the
     * build is still older.
     */
    public void showUpdateDialogForceFully() {
        ishowingUpdateDailog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(Localizer.getLocalizerString("k_76_s4_new_ver"));
        builder.setCancelable(false);

        builder.setPositiveButton(Localizer.getLocalizerString("k_94_s4_upt_now"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no app store on this device
                }
                dialog.dismiss();
                ishowingUpdateDailog = false;
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Has exactly two pages, created on demand by the FragmentManager.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {
        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return 2;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Position 0 and every position other than 1 give a sign-in fragment.
            switch (position) {
                case 0:
                    return SignInFragment.newInstance("", "Page # 1");
                case 1:
                    return RegisterFragment.newInstance("", "Page # 2");
                default:
                    return SignInFragment.newInstance("", "Page # 1");
            }

        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 1 gets the register title and every other position gets the login title.
            // The visible tab texts are set separately in onCreate.
            if (position == 1)
                return Localizer.getLocalizerString("k_16_s2_register");
            return Localizer.getLocalizerString("k_6_s1_login");
        }

    }


    /**
     * The background step does nothing. onPostExecute does the permission work once the task has
     * finished.
     */
    private class GetDeviceID extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(String advertisingId) {
            // Runtime permission checks exist only from API 23 (M). On older versions nothing is
            // checked or requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionSEND_SMS = checkSelfPermission(Manifest.permission.SEND_SMS);
                int permissionGET_ACCOUNTS = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                int permissionINTERNET = checkSelfPermission(Manifest.permission.INTERNET);
                int permissionACCESS_NETWORK_STATE = checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

                int permissionACCOUNT_MANAGER = checkSelfPermission(Manifest.permission.ACCOUNT_MANAGER);

                int permissionCAMERA = checkSelfPermission(Manifest.permission.CAMERA);
                int permissionVIBRATE = checkSelfPermission(Manifest.permission.VIBRATE);
                int permissionREAD_CONTACTS = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
                int permissionREAD_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionWRITE_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int permissionWAKE_LOCK = checkSelfPermission(Manifest.permission.WAKE_LOCK);
                int permissionREAD_PHONE_STATE = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                int permissionCHANGE_NETWORK_STATE = checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);


                // Each permission that is not granted is added in the order of the checks below.
                // All of them are requested in one batch with request code 1.
                List<String> listPermissionsNeeded = new ArrayList<>();
                if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CAMERA);
                }
                if (permissionREAD_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (permissionVIBRATE != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.VIBRATE);
                }
                if (permissionREAD_CONTACTS != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
                }
                if (permissionREAD_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (permissionSEND_SMS != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
                }
                if (permissionGET_ACCOUNTS != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);
                }
                if (permissionINTERNET != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.INTERNET);
                }
                if (permissionACCESS_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
                }
                if (permissionACCOUNT_MANAGER != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCOUNT_MANAGER);
                }
                if (permissionCHANGE_NETWORK_STATE != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CHANGE_NETWORK_STATE);
                }
                if (permissionWAKE_LOCK != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
                }
                if (permissionWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // An empty list means every listed permission is already granted, so no request is
                // made.
                if (!listPermissionsNeeded.isEmpty()) {
                    requestPermissions(listPermissionsNeeded.toArray
                            (new String[0]), 1);
                }
            }
        }
    }


}
