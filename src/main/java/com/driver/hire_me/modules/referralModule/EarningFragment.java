/*
 * Shows the signed-in driver's referral code, a referral message and a banner image, and lets the
 * driver copy the code or share an invite. onViewCreated sets the localized labels first, then
 * checks for a logged-in driver. Without one it forces logout and returns before any view field is
 * bound or any listener is attached. The code is the "app_prefix" constant followed by the driver
 * id, both on screen and in the share message. share wraps that message in a plain-text send
 * intent and shows it through a system chooser.
 */
package com.driver.hire_me.modules.referralModule;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.VolleySingleton;
import com.driver.hire_me.utils.Localizer;

public class EarningFragment extends Fragment {
    TextView tvReferralMsg, tvEarningMsg, tvRefCode;
    Button btnShare, btnCopyCode;
    /**
     * Log tag used by share when starting the chooser fails.
     */
    final private String TAG = EarningFragment.class.getSimpleName();

    public EarningFragment() {
    }

    public static EarningFragment newInstance() {
        return new EarningFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_earning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A detached fragment stops here, so nothing is bound and no login check runs.
        if (getActivity() == null) {
            return;
        }
        // Runs before the login check, so the button labels and earning text are set even when the
        // driver check below forces logout.
        setLocalizedData(view);
        final Controller controller = Controller.getInstance();
        if (controller.getLoggedDriver() == null) {
            controller.forceLogout(getActivity());
            return;
        }

        tvReferralMsg = view.findViewById(R.id.tvReferralMsg);
        tvEarningMsg = view.findViewById(R.id.tvEarningMsg);
        tvRefCode = view.findViewById(R.id.tvRefCode);
        btnShare = view.findViewById(R.id.btnShare);
        btnCopyCode = view.findViewById(R.id.btnCopyCode);

        final ImageView ivEarning=view.findViewById(R.id.ivEarning);
        ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader();
        // The image URL comes from the "refer_image" setting. Volley can call onResponse while the
        // load is still pending, with no bitmap, so only a real bitmap is applied. Load errors are
        // ignored and leave the image view as the layout defines it.
        imageLoader.get(controller.getSettingsValueForKeyEmpty("refer_image"), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response != null && response.getBitmap() != null) {
                    ivEarning.setImageBitmap(response.getBitmap());
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // A prefix "AB" and driver id 42 give the code "AB42".
        tvRefCode.setText(String.format("%s%s", controller.getConstantsValueForKeyEmpty("app_prefix"), controller.getLoggedDriver().getDriverId()));
        // The referral text is HTML. The next line's LinkMovementMethod is what makes any links in
        // it respond to taps.
        final Spanned spanned = HtmlCompat.fromHtml(Localizer.getLocalizerString("k_d_s42_referral"), HtmlCompat.FROM_HTML_MODE_LEGACY);
        tvReferralMsg.setText(spanned);

        tvReferralMsg.setMovementMethod(LinkMovementMethod.getInstance());

        btnCopyCode.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Copies whatever tvRefCode currently shows, under the localized referral label.
                // The toast appears only when the clipboard service was found, and it uses the
                // controller as its context.
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText(Localizer.getLocalizerString("k_s10_referral"), tvRefCode.getText().toString());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(controller, Localizer.getLocalizerString("k_9_s4_copied"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnShare.setOnClickListener(v -> {
            // Checked again on click, because the logged-in driver can be gone by the time the
            // button is pressed.
            if (controller.getLoggedDriver() == null) {
                controller.forceLogout(getActivity());
                return;
            }
            // The invite text and the code are joined by one space, e.g. "<invite text> AB42".
            final String shareMsg = String.format("%s %s%s", Localizer.getLocalizerString("k_9_s4_invite_msg"), controller.getConstantsValueForKeyEmpty("app_prefix"), controller.getLoggedDriver().getDriverId());
            share(shareMsg);
        });
    }

    /**
     * Any failure to build or start the chooser, such as no app able to receive it, is only
     * logged; the user sees nothing.
     */
    private void share(String shareMsg) {
        try {
            final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Localizer.getLocalizerString("k_s10_referral"));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
            startActivity(Intent.createChooser(sharingIntent, Localizer.getLocalizerString("k_s10_referral")));
        } catch (Exception e) {
            Log.e(TAG, "share: " + e.getMessage(), e);
        }
    }

    /**
     * Looks the views up itself, because it runs before the fields are assigned in onViewCreated.
     */
    private void setLocalizedData(View view) {
        TextView tvEarningMsg = view.findViewById(R.id.tvEarningMsg);
        Button btnShare = view.findViewById(R.id.btnShare);
        Button btnCopyCode = view.findViewById(R.id.btnCopyCode);

        btnShare.setText(Localizer.getLocalizerString("k_9_s4_invite"));
        btnCopyCode.setText(Localizer.getLocalizerString("k_9_s4_copy_code"));
        tvEarningMsg.setText(Localizer.getLocalizerString("k_9_s4_earning_msg"));
    }
}
