/*
 * Drives DocUploadActivity under Robolectric against the backend that TestSupport starts, and
 * checks both what the screen shows and the rows and images the backend then holds. Each test logs
 * driver 1 in afresh, then either fills the empty slots or first stores documents by direct form
 * posts so the screen can move on to its vehicle page. Backend answers arrive on the main looper,
 * so steps that wait for one go through TestSupport.idleUntil. Photos are solid-colour JPEGs fed
 * in as gallery results, so each stored image can be matched to its slot by colour.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.custom.NDSpinner;
import com.driver.hire_me.model.City;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.Localizer;
import com.facebook.drawee.view.SimpleDraweeView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** Documents and vehicle against the stand-in backend: each document with its date, the vehicle with its photos, the update from the profile. */
@RunWith(RobolectricTestRunner.class)
public class DocUploadActivityTest {

    /**
     * Backend data read by the assertions; the same store that logIn reset through freshBackend,
     * so it only holds rows from this test.
     */
    private Store store;
    /**
     * The logged-in driver, whose api key and id storeDocument sends with each direct post.
     */
    private Driver driver;

    @Before
    public void setUp() {
        // Resets the backend, runs the launcher to load the app's data, signs in with this phone
        // and password, and makes the parsed driver the logged-in one.
        driver = TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        // With storage granted, choosing Gallery opens the picker itself; the permission test
        // denies it instead, so that a permission request comes first.
        shadowOf(TestSupport.controller()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Resolves a key through the same Localizer lookup the screens use, so expected texts follow
     * the translations the launcher loaded.
     */
    private static String text(String key) {
        return Localizer.getLocalizerString(key);
    }

    /**
     * A 60 by 40 image in one colour at JPEG quality 90; later checks rely on that width and read
     * the centre pixel at (30, 20).
     */
    private static byte[] jpeg(int color) {
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the image chooser that is showing with "Gallery" and the gallery with a photo of that colour. */
    private static void pickPhoto(Activity activity, int color) throws Exception {
        // The chooser is the dialog the last click opened; its list rows appear only once the
        // looper has run, hence the wait for all three.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> chooser.getListView().getChildCount() == 3);
        ListView items = chooser.getListView();
        // Row 1 is Gallery (row 0 is the camera), passed as both position and id.
        items.performItemClick(items.getChildAt(1), 1, 1);
        // Because storage is granted, the next activity started for a result is the picker, not a
        // permission request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = File.createTempFile("photo", ".jpg", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(color));
        }
        // Answers the picker as the gallery would, with a file URI to the new JPEG in the cache
        // directory.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * JPEG shifts colours slightly, so each channel may differ from the expected one by up to 39;
     * for RED (255, 0, 0) a pixel of (250, 3, 2) passes, and the failure message shows the actual
     * colour in hex.
     */
    private static void assertColorNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /**
     * Depth-first walk that includes the starting view itself, so results come out in layout
     * order.
     */
    private static void collect(View view, List<View> into, Class<?> type) {
        if (type.isInstance(view)) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into, type);
            }
        }
    }

    /**
     * Searches only under the documents section, so slot 0 is the licence front, 1 the licence
     * back and 2 the insurance, as the expected rows in the first test confirm.
     */
    private static List<View> find(Activity activity, Class<?> type) {
        List<View> views = new ArrayList<>();
        collect(activity.findViewById(R.id.linear_root_documents), views, type);
        return views;
    }

    private static EditText field(Activity activity, int tilId) {
        return ((TextInputLayout) activity.findViewById(tilId)).getEditText();
    }

    /**
     * Resetting toasts first means the toast read afterwards comes from this click; idling runs
     * only work already queued, not replies still on their way.
     */
    private static void tap(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has opened its main screen (every exit of the document screen does). */
    private static void awaitMainScreen() {
        // Each getNextStartedActivity call removes one intent from the queue, so earlier starts
        // are skipped until the main screen's intent comes up.
        TestSupport.idleUntil(() -> {
            Intent next = shadowOf(TestSupport.controller()).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(SlideMainActivity.class.getName());
        });
    }

    /** A document image the driver uploaded before, as the app sends it. */
    private void storeDocument(String type, String isFront, String expireDate) {
        // Sends the same form fields the app sends, with a grey JPEG, straight to the backend, so
        // the screen later finds the document already uploaded.
        Map<String, String> form = new HashMap<>();
        form.put("api_key", driver.getApi_key());
        form.put("driver_id", driver.getDriverId());
        form.put("asset_type", type);
        form.put("is_front", isFront);
        form.put("image_type", "jpeg");
        form.put("driver_image", Base64.encodeToString(jpeg(Color.GRAY), Base64.DEFAULT));
        form.put("expire_date", expireDate);
        assertTrue(TestSupport.post("driverassetapi/adddriverasset", form).contains("\"OK\""));
    }

    /** Opens the document screen and waits until the stored documents fill their slots; then goes to the vehicle page. */
    private DocUploadActivity openVehiclePage(Intent intent) {
        // A slot's view id becomes the asset id once its stored document is loaded, so NO_ID on
        // the last slot means loading has not finished.
        DocUploadActivity activity = TestSupport.start(DocUploadActivity.class, intent);
        List<View> slots = find(activity, SimpleDraweeView.class);
        TestSupport.idleUntil(() -> slots.get(2).getId() != View.NO_ID);
        // With all three documents present, Next passes its check and switches to the vehicle
        // section.
        tap(activity, R.id.nextdoc);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_root_vehicle_details).getVisibility());
        NDSpinner categories = activity.findViewById(R.id.categorylist);
        // The category list is filled from a backend reply; three entries mean it has arrived.
        TestSupport.idleUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 3);
        return activity;
    }

    @Test
    public void eachDocumentIsUploadedWithItsExpiryDate() throws Exception {
        // False means the registration flow, in which the cancel button stays hidden.
        TestSupport.controller().setDocUpdate(false);
        DocUploadActivity activity = TestSupport.start(DocUploadActivity.class, new Intent().putExtra("isFromRegister", true));
        List<View> slots = find(activity, SimpleDraweeView.class);
        assertEquals(3, slots.size());
        assertEquals(View.GONE, activity.findViewById(R.id.canceldoc).getVisibility());
        assertEquals(text("k_3_s6_upload_doc"), ((TextView) activity.findViewById(R.id.tv_upload_documents)).getText().toString());

        // Next names the first missing document; a document with an expiry field wants the date first.
        tap(activity, R.id.nextdoc);
        // Next names the licence front, the first slot still empty.
        assertEquals(text("k_doc_licence_front_req"), ShadowToast.getTextOfLatestToast());
        // The licence slot has an expiry field that is still blank, so the click shows an alert
        // instead of the image chooser.
        slots.get(0).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text("k_r49_s8_plz_sel_exp_dte"), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        // The first EditText in the documents section is the licence expiry date.
        EditText expiry = (EditText) find(activity, EditText.class).get(0);
        expiry.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected day is now plus 2 h 2 min in yyyy-MM-dd, which accepting the picker
        // unchanged must give; at 22:30 it is already the next day's date.
        String expected = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 3600_000L + 120_000L));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, expiry.getText().toString());

        // One colour per slot, so each stored image can be traced back to the slot that sent it.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            View slot = slots.get(i);
            slot.performClick();
            pickPhoto(activity, colors[i]);
            // The slot takes the new asset id only when the upload reply has been handled, so this
            // waits for each upload in turn.
            TestSupport.idleUntil(() -> slot.getId() != View.NO_ID);
        }
        List<Map<String, String>> assets = store.rows("assets");
        assertEquals(3, assets.size());
        // Rows come in upload order; both licence sides carry the chosen date, while the insurance
        // row has an empty expire_date because it has no expiry field.
        String[][] wanted = {{"license", "1", expected}, {"license", "0", expected}, {"insurance", "1", ""}};
        for (int i = 0; i < 3; i++) {
            Map<String, String> asset = assets.get(i);
            assertEquals(wanted[i][0], asset.get("asset_type"));
            assertEquals(wanted[i][1], asset.get("is_front"));
            assertEquals(wanted[i][2], asset.get("expire_date"));
            assertEquals(asset.get("driver_asset_id"), String.valueOf(slots.get(i).getId()));
            // The stored bytes must decode to the 60-pixel-wide photo of the slot's colour, so the
            // upload sent the picked image at its full width.
            byte[] image = store.image(asset.get("img_path"));
            Bitmap stored = BitmapFactory.decodeByteArray(image, 0, image.length);
            assertEquals(60, stored.getWidth());
            assertColorNear(colors[i], stored.getPixel(30, 20));
        }

        // With every document uploaded, Next opens vehicle details and the heading changes to
        // match.
        tap(activity, R.id.nextdoc);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_root_vehicle_details).getVisibility());
        assertEquals(text("k_11_s7_vehicle_details"), ((TextView) activity.findViewById(R.id.tv_upload_documents)).getText().toString());
    }

    @Test
    public void aPermissionRequestThatIsInterruptedOpensNothing() {
        // Both permissions are denied, so each chooser option must ask for them first.
        shadowOf(TestSupport.controller()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestSupport.controller().setDocUpdate(false);
        DocUploadActivity activity = TestSupport.start(DocUploadActivity.class, new Intent().putExtra("isFromRegister", true));
        for (int choice = 0; choice < 2; choice++) {   // camera, then gallery
            find(activity, SimpleDraweeView.class).get(2).performClick();
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            TestSupport.idleUntil(() -> chooser.getListView().getChildCount() == 3);
            chooser.getListView().performItemClick(chooser.getListView().getChildAt(choice), choice, choice);
            shadowOf(activity).getNextStartedActivityForResult();   // the permission request
            // The system answers a request that was interrupted with empty arrays.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        }
        // Neither empty answer may open the camera or the gallery, and the screen must stay open.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vehicleDetailsAndBothCarPhotosAreSavedThenTheMainScreenOpens() throws Exception {
        TestSupport.controller().setDocUpdate(false);
        // Documents stored up front let the screen open on complete slots, showing the stored
        // expiry date.
        storeDocument("license", "1", "2030-01-31");
        storeDocument("license", "0", "2030-01-31");
        storeDocument("insurance", "1", "");
        DocUploadActivity activity = openVehiclePage(new Intent().putExtra("isFromRegister", true));
        assertEquals("2030-01-31", ((EditText) find(activity, EditText.class).get(0)).getText().toString());
        NDSpinner city = activity.findViewById(R.id.spCity);
        // City and car name come pre-filled from the driver's row in the backend.
        assertEquals("New York", ((City) city.getSelectedItem()).getCity_name());
        assertEquals("TOYOTA", field(activity, R.id.tilCarName).getText().toString());

        // Checks run in a fixed order, each stopping the save: category, then a four-digit year
        // ("21" is refused), then the front car photo, then the back one.
        tap(activity, R.id.confirmdoc);
        assertEquals(text("k_17_s7_please_select_car_category"), ShadowToast.getTextOfLatestToast());
        NDSpinner categories = activity.findViewById(R.id.categorylist);
        assertEquals("Sedan", categories.getAdapter().getItem(2));
        categories.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        field(activity, R.id.tilCarMFG).setText("21");
        tap(activity, R.id.confirmdoc);
        assertEquals(text("k_20_s7_please_select_year_first"), ShadowToast.getTextOfLatestToast());
        field(activity, R.id.tilCarMFG).setText("2021");
        tap(activity, R.id.confirmdoc);
        assertEquals(text("k_r42_s8_plz_upld_car_img"), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.bbCarImage).performClick();
        pickPhoto(activity, Color.YELLOW);
        tap(activity, R.id.confirmdoc);
        assertEquals(text("k_r42_s8_plz_upld_car_img_bck"), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.bbCarImageBack).performClick();
        pickPhoto(activity, Color.CYAN);

        tap(activity, R.id.confirmdoc);
        awaitMainScreen();
        // One confirm saves everything on driver 1's row: category, city, year, verified flag and
        // both car images, and the logged-in driver gets the new front image path.
        Map<String, String> saved = store.row("drivers", "1");
        assertEquals("2", saved.get("category_id"));
        assertEquals("1", saved.get("city_id"));
        assertEquals("2021", saved.get("car_make"));
        assertEquals("1", saved.get("d_is_verified"));
        assertNotNull(store.image(saved.get("d_car_image_path")));
        assertNotNull(store.image(saved.get("d_car_back_image_path")));
        assertEquals(saved.get("d_car_image_path"), TestSupport.controller().getLoggedDriver().getD_car_image_path());
        // The document screen closes once the main screen is opened.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromTheProfileAnUnchangedFormClosesAndANewCategoryIsConfirmedFirst() throws Exception {
        // Documents and both car photos are stored first, and the logged-in driver is replaced by
        // the profile reply so it matches the backend row.
        storeDocument("license", "1", "2030-01-31");
        storeDocument("license", "0", "2030-01-31");
        storeDocument("insurance", "1", "");
        Map<String, String> form = new HashMap<>();
        form.put("api_key", driver.getApi_key());
        form.put("driver_id", driver.getDriverId());
        form.put("image_type", "jpg");
        form.put("car_image", Base64.encodeToString(jpeg(Color.YELLOW), Base64.DEFAULT));
        form.put("car_image_back", Base64.encodeToString(jpeg(Color.CYAN), Base64.DEFAULT));
        TestSupport.controller().setLoggedDriver(Driver.parseJsonAfterLogin(TestSupport.post("driverapi/updatedriverprofile", form)));

        DriverProfileActivity profile = TestSupport.start(DriverProfileActivity.class, new Intent());
        // Tapping upload documents on the profile turns update mode on, opens the document screen
        // and closes the profile.
        profile.findViewById(R.id.tv_upload_documents).performClick();
        Intent docs = shadowOf(TestSupport.controller()).getNextStartedActivity();
        assertEquals(DocUploadActivity.class.getName(), docs.getComponent().getClassName());
        assertTrue(TestSupport.controller().isDocUpdate());
        assertTrue(profile.isFinishing());

        DocUploadActivity activity = openVehiclePage(docs);
        // In update mode the cancel button is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.canceldoc).getVisibility());
        NDSpinner categories = activity.findViewById(R.id.categorylist);
        // The driver's current category is selected from its row once loaded; confirming without a
        // change only shows a toast and returns to the main screen.
        TestSupport.idleUntil(() -> categories.getSelectedItemPosition() == 1);
        tap(activity, R.id.confirmdoc);
        assertEquals(text("k_26_s7_no_change_to_update"), ShadowToast.getTextOfLatestToast());
        awaitMainScreen();

        // The same intent opens a new screen, again in update mode.
        activity = openVehiclePage(docs);
        NDSpinner categoriesAgain = activity.findViewById(R.id.categorylist);
        TestSupport.idleUntil(() -> categoriesAgain.getSelectedItemPosition() == 1);
        categoriesAgain.setSelection(2);
        tap(activity, R.id.confirmdoc);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text("k_23_s7_alert_message_on_city_or_category_change"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // A changed category first asks for confirmation, and nothing is saved until the positive
        // button is pressed.
        assertEquals("1", store.row("drivers", "1").get("category_id"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears only after the backend has answered the save.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(text("k_32_s7_document_uploaded_successfully_j"), ShadowToast.getTextOfLatestToast());
        awaitMainScreen();
        // Both the backend row and the logged-in driver now hold the new category.
        assertEquals("2", store.row("drivers", "1").get("category_id"));
        assertEquals("2", TestSupport.controller().getLoggedDriver().getCategory_id());
    }
}
