/*
 * Opens DriverProfileActivity for logged-in driver 1 and checks how edits, bank details, password
 * changes and a new photo are checked on the screen or sent to the backend. Local checks set a
 * field error or a toast at once, while backend answers arrive later as toasts that awaitToast
 * waits for. Each test reads the backend rows through the store and the app's own copy through the
 * controller's logged-in driver, to show both agree after a save.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.utils.Localizer;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** The driver's profile screen against the stand-in backend: edit and save, password change, new photo, refusals. */
@RunWith(RobolectricTestRunner.class)
public class DriverProfileActivityTest {

    /**
     * Backend rows reset by logIn, read to check what a save stored.
     */
    private Store store;
    private DriverProfileActivity activity;

    @Before
    public void setUp() {
        // Resets the backend and logs in the driver with phone 5550100 before the screen opens, so
        // the fields show that driver.
        TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        activity = TestSupport.start(DriverProfileActivity.class, new Intent());
    }

    private EditText field(int tilId) {
        return ((TextInputLayout) activity.findViewById(tilId)).getEditText();
    }

    /**
     * Clears old toasts first so awaitToast and local check toasts refer to this click; it does
     * not idle, so a local refusal shows at once.
     */
    private void save() {
        ShadowToast.reset();
        activity.findViewById(R.id.btn_change).performClick();
    }

    /**
     * Any toast counts, because save cleared the earlier ones.
     */
    private String awaitToast() {
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheDriverAndSavesTheEditedProfile() {
        // All these values come from driver 1's row in the backend.
        assertEquals("Dan", field(R.id.tilFirstName).getText().toString());
        assertEquals("Driver", field(R.id.tilLastName).getText().toString());
        assertEquals("driver@app.example", field(R.id.tilEmail).getText().toString());
        assertEquals("+15550100", field(R.id.tilMobile).getText().toString());
        assertEquals("Dan Driver", ((TextView) activity.findViewById(R.id.emailadd)).getText().toString());
        // Without licence data the referral id and bank info stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.refId).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutBankParnetInfo).getVisibility());

        field(R.id.tilFirstName).setText("Daniel");
        field(R.id.tilEmail).setText("daniel@app.example");
        save();

        // After the reply, the backend row, the logged-in driver and the name heading all carry
        // the new values.
        assertEquals(Localizer.getLocalizerString("k_24_s6_profile_updated_sucessfully"), awaitToast());
        assertEquals("Daniel", store.row("drivers", "1").get("d_fname"));
        assertEquals("daniel@app.example", store.row("drivers", "1").get("d_email"));
        assertEquals("Daniel", TestSupport.controller().getLoggedDriver().getD_fname());
        assertEquals("Daniel Driver", ((TextView) activity.findViewById(R.id.emailadd)).getText().toString());
    }

    @Test
    public void bankInfoAndReferralIdShowWhenTheLicenceTurnsThemOn() {
        // The screen reads this licence JSON from the "lic" preferences when it is created, so a
        // new activity is started after the commit, which writes synchronously.
        TestSupport.controller().getSharedPreferences("lic", Context.MODE_PRIVATE).edit()
                .putString("cns_jsn", "{\"ebi\":\"1\",\"erf\":\"1\"}").commit();
        activity = TestSupport.start(DriverProfileActivity.class, new Intent());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.refId).getVisibility());
        // The referral id is shown after its localized label and a space.
        assertEquals(Localizer.getLocalizerString("k_2_s6_referral_id_col") + " HMD1",
                ((TextView) activity.findViewById(R.id.refId)).getText().toString());
        assertEquals("Stand-in Bank", field(R.id.tilBankName).getText().toString());

        ((Switch) activity.findViewById(R.id.switch_bank_info)).setChecked(true);
        field(R.id.tilBankIFSCCode).setText("");
        save();
        assertEquals(Localizer.getLocalizerString("k_2_s2_bank_ifsc_code_hint"), ShadowToast.getTextOfLatestToast());

        field(R.id.tilBankIFSCCode).setText("SB0002");
        save();
        assertEquals(Localizer.getLocalizerString("k_24_s6_profile_updated_sucessfully"), awaitToast());
        // The bank details are saved as one value on the driver's row, which must now hold the new
        // code.
        assertTrue(store.row("drivers", "1").get("d_bank_info").contains("SB0002"));
    }

    @Test
    public void refusesEmptyOrInvalidFields() {
        // Empty or invalid fields are checked one at a time, and each sets an error on its own
        // field; none reaches the backend.
        field(R.id.tilFirstName).setText("");
        save();
        assertEquals(Localizer.getLocalizerString("k_18_s2_plz_enter_first_name"), field(R.id.tilFirstName).getError().toString());

        field(R.id.tilFirstName).setText("Dan");
        field(R.id.tilLastName).setText("");
        save();
        assertEquals(Localizer.getLocalizerString("k_19_s2_plz_enter_last_name"), field(R.id.tilLastName).getError().toString());

        field(R.id.tilLastName).setText("Driver");
        field(R.id.tilEmail).setText("not-an-email");
        save();
        assertEquals(Localizer.getLocalizerString("k_14_s3_plz_enter_valid_email"), field(R.id.tilEmail).getError().toString());
        // The invalid email was never sent, so the backend still has the old one.
        assertEquals("driver@app.example", store.row("drivers", "1").get("d_email"));

        // An email that another driver holds is refused by the backend, and its message is shown.
        Map<String, String> other = new HashMap<>();
        // A second driver holding this email makes the backend refuse it; the app shows the
        // backend's message as it comes.
        other.put("d_fname", "Olga");
        other.put("d_email", "olga@app.example");
        other.put("d_phone", "5550199");
        other.put("c_code", "1");
        store.addDriver(other);
        field(R.id.tilEmail).setText("olga@app.example");
        save();
        assertEquals("Email already registered", awaitToast());
        assertEquals("driver@app.example", store.row("drivers", "1").get("d_email"));
    }

    @Test
    public void changesThePasswordOnlyWithTheCurrentOne() {
        ((Switch) activity.findViewById(R.id.switch_chng_pswd)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_change_pswd).getVisibility());

        // A current password shorter than six characters gets an error on that field, with this
        // fixed English text.
        field(R.id.tilCurrentPassword).setText("123");
        save();
        assertEquals("Password should be at least 6 characters long", field(R.id.tilCurrentPassword).getError().toString());

        field(R.id.tilCurrentPassword).setText("wrongpass");
        field(R.id.tilNewPassword).setText("newpass1");
        field(R.id.tilConfirmPassword).setText("newpass2");
        // New and confirm must match before anything is sent.
        save();
        assertEquals(Localizer.getLocalizerString("k_25_s2_password_not_match"), field(R.id.tilConfirmPassword).getError().toString());

        field(R.id.tilConfirmPassword).setText("newpass1");
        // Now it reaches the backend, which refuses the wrong current password and leaves the
        // stored one unchanged.
        save();
        assertEquals(Localizer.getLocalizerString("k_43_s6_old_Password_is_not_currect"), awaitToast());
        assertEquals("secret123", store.row("drivers", "1").get("d_password"));

        field(R.id.tilCurrentPassword).setText("secret123");
        field(R.id.tilNewPassword).setText("newpass1");
        field(R.id.tilConfirmPassword).setText("newpass1");
        save();
        // Success updates the backend row and the saved preference password, and signing in with
        // the new password works.
        assertEquals(Localizer.getLocalizerString("k_c_s1_update_password"), awaitToast());
        assertEquals("newpass1", store.row("drivers", "1").get("d_password"));
        assertEquals("newpass1", TestSupport.controller().pref.getPASSWORD());
        assertTrue(TestSupport.post("driverapi/phlogin", Map.of("c_code", "1", "d_phone", "5550100", "d_password", "newpass1")).contains("\"OK\""));
    }

    @Test
    public void uploadsANewPhotoFromTheGalleryAndShowsTheStoredOne() throws Exception {
        // With storage granted, choosing Gallery opens the picker directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.profileImageUpload).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> chooser.getListView().getChildCount() == 3);
        ListView items = chooser.getListView();
        // Row 1 is Gallery.
        items.performItemClick(items.getChildAt(1), 1, 1);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker must target images on external storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // A known 60 by 40 image so the stored upload can be checked for its size.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        File file = new File(activity.getCacheDir(), "profile.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // String.valueOf turns a null path into "null", so the pattern "|null" covers both empty
        // and null, and the wait ends once a real path is set.
        TestSupport.idleUntil(() -> !String.valueOf(TestSupport.controller().getLoggedDriver().getD_profile_image_path()).matches("|null"));
        String path = store.row("drivers", "1").get("d_profile_image_path");
        assertEquals(path, TestSupport.controller().getLoggedDriver().getD_profile_image_path());
        byte[] stored = store.image(path);
        Bitmap decoded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(60, decoded.getWidth());
        assertEquals(40, decoded.getHeight());
        // The image must be served at this public URL with exactly the bytes the backend stored.
        try (InputStream in = new URL("https://app.example/ver5.1/webservices/images/originals/" + path).openStream()) {
            ByteArrayOutputStream served = new ByteArrayOutputStream();
            in.transferTo(served);
            assertArrayEquals(stored, served.toByteArray());
        }
    }
}
