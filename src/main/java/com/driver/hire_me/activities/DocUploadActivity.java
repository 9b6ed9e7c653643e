/*
 * Lets a driver attach document images with expiry dates and then enter vehicle details, on two
 * pages of one screen that Next, the back action and Save switch between. The document page is
 * built at runtime from the driver_docs settings JSON: each entry becomes a bordered section of
 * image slots and date fields, and several index-aligned lists keep each slot's view, key and
 * messages together. Picking a document image runs through permission checks, the camera or
 * gallery, onActivityResult and an immediate upload, after which the assets are fetched again to
 * refresh slot ids, pictures and dates. The vehicle page checks its fields in a fixed order, posts
 * the profile, reloads the driver and leaves through finish, which always opens SlideMainActivity
 * in a fresh task.
 */
package com.driver.hire_me.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.adaptor.CityAdapter;
import com.driver.hire_me.adaptor.CustomSpinnerAdapter;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BButton;
import com.driver.hire_me.custom.NDSpinner;
import com.driver.hire_me.custom.dateTimePicker.SingleDateAndTimePicker;
import com.driver.hire_me.custom.dateTimePicker.dailog.SingleDateAndTimePickerDialog;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.CarCategory;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.City;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.GetDriverAsset.GetDriverAsset;
import com.driver.hire_me.model.GetDriverAsset.GetDriverAssetResponse;
import com.driver.hire_me.utils.GetStatus.Getstatus;
import com.driver.hire_me.utils.GetStatus.Header;
import com.driver.hire_me.utils.GetStatus.Input;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.ServerApiCall;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocUploadActivity extends BaseCompatActivity implements View.OnClickListener {

    /**
     * Besides logging, TAG names the subfolder that getPhotoFileUri creates under the app's
     * pictures directory.
     */
    private final String TAG = DocUploadActivity.class.getSimpleName();
    /**
     * Request code whose grant resumes a camera capture; it differs from PERMISSION_REQUEST_CODE,
     * which resumes a gallery pick, so onRequestPermissionsResult can tell the two apart.
     */
    private final int PERMISSION_REQUEST_CODE_CAMERA_STORAGE = 356;
    private final Calendar myCalendar = Calendar.getInstance();
    /**
     * One "key placeholder" string per parsed input, in JSON order; onClick opens the image
     * chooser only when the clicked input's pair is found here.
     */
    private final List<String> keySelectList = new ArrayList<String>();
    /**
     * Expiry date fields, one per EditText input across all sections; index i lines up with
     * editTextPlaceHolderList and editTextservervalue at index i.
     */
    private final List<EditText> editTextList = new ArrayList<>();
    /**
     * For each date field, the key of the first input of its section; asset types are matched
     * against it with a case-insensitive contains.
     */
    private final List<String> editTextPlaceHolderList = new ArrayList<>();
    /**
     * Localized server_value text of each date field, looked up by the same index in
     * popUpAlertDialog.
     */
    private final List<String> editTextservervalue = new ArrayList<>();
    /**
     * Document image slots in creation order; index i lines up with assetTypeList,
     * placeholdernameslist and frontbacknameslist at index i. A slot's view id stays -1 until
     * callGetDriverAsset sets it to the server's asset id.
     */
    private final List<SimpleDraweeView> imageViewList = new ArrayList<>();
    /**
     * Input key of each image slot. Lookups take the first slot whose lowercased key contains the
     * lowercased asset type, and a back slot is reached as that index plus one.
     */
    private final List<String> assetTypeList = new ArrayList<>();
    /**
     * Localized server_value of each image slot, shown by the Next check when a mandatory slot is
     * still empty.
     */
    private final List<String> placeholdernameslist = new ArrayList<>();
    private final List<String> frontbacknameslist = new ArrayList<>();
    /**
     * Request codes for the camera capture and the gallery pick; onActivityResult dispatches on
     * them.
     */
    private final int CAMERA_REQUEST = 751;
    private final int RESULT_LOAD_IMAGE = 3;
    private final int ONE_SECOND_IN_MILLIS = 1000;
    private final int PERMISSION_REQUEST_CODE = 354;
    /**
     * Key of the document currently being picked; set in onClick and sent as asset_type by
     * docUpload, and also used to find the slot that shows the picked image.
     */
    private String asset_type = "";
    /**
     * True from the start of a document upload until its response arrives; while set, slot clicks
     * and Next only show the progress bar.
     */
    private boolean isUploading = false;
    private ImageView cancelb;
    private TextView nextb;
    private Button confirmdoc;
    /**
     * Last image taken or picked, after rotation and resizing; uploadDocument encodes this bitmap.
     */
    private Bitmap pictureBitmap = null;
    /**
     * Id of the clicked slot view as text; "-1" means the slot has no server asset yet, and
     * docUpload sends it only when it is a real id.
     */
    private String driverAssetId;
    private NDSpinner categorylistSpinner;
    private Controller controller;
    private String[] category;
    private TextView tv_upload_documents;
    /**
     * Categories from the last getcategories response; getCategory sorts this same list in place,
     * so its index i matches spinner position i + 1.
     */
    private ArrayList<CategoryActors> categoryResponseList;
    private NDSpinner spCity;
    /**
     * Parallel to the category spinner rows: index 0 holds a placeholder with id "0", index i + 1
     * the category at categoryResponseList index i.
     */
    private ArrayList<CarCategory> catArrayList;
    private String checkLicencImg;
    private TextInputLayout tilCarName, tilCarModel, tilCarMFG, tilCarRegNum;
    private SimpleDraweeView ivCarImage, ivCarImageBack;
    private BButton bbCarImage, bbCarImageBack;
    /**
     * Base64 JPEG of a car front or back photo chosen in this session; null until one is chosen,
     * and sent with the profile only when set.
     */
    private String bitmapValueCarImage = null;
    private String bitmapValueCarImageBack = null;

    private LinearLayout linear_root_documents, linear_root_vehicle_details;
    private RelativeLayout spinnerLayoutCat, spinnerLayoutCity;
    /**
     * Category id chosen in the spinner; empty while the prompt row is selected, which the Save
     * checks reject.
     */
    private String seletedcategory = "";
    /**
     * City id chosen in the spinner; null while the prompt row is selected, which also makes
     * getCarCategoryApi return early.
     */
    private String selectedCity = null;
    private CityAdapter cityAdapter;
    private boolean isFromRegister = false, isFinishCalled;
    /**
     * Set to 0 before each gallery pick; onActivityResult takes its slot-aware branch when it is
     * 0.
     */
    private int count = 0;
    private List<City> cities = new ArrayList<>();
    /**
     * Side of the document being uploaded, "1" for front or "0" for back; copied from the clicked
     * input and reset to "0" after a successful upload.
     */
    private String isFront = "0";
    /**
     * Input of the document slot waiting for an image. When null, the pending image is a car photo
     * instead; onActivityResult clears it after use.
     */
    private Input publicInput;
    /**
     * Which car photo the pending image fills when publicInput is null: true for the back, false
     * for the front.
     */
    boolean isBack = false;
    private String driverDocsJson;
    /**
     * Absolute path of the file the camera was told to write; onActivityResult decodes it on
     * success and deletes it when the capture is cancelled.
     */
    private String tempCameraImagePath = null;
    /**
     * One flag shared by the three vehicle text watchers; it stops the nested afterTextChanged
     * call that each watcher's own setText triggers.
     */
    private boolean isChangedTextToUpper = false;
    private List<Input> inputList = new ArrayList<Input>();
    /**
     * Key of the most recent slot click or gallery request, kept so the gallery can be reopened
     * with it once storage permission is granted.
     */
    public String input_key;
    private SingleDateAndTimePickerDialog singleDateTimePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_upload1);

        if (getIntent() != null) {
            if (getIntent().hasExtra("isFromRegister")) {
                isFromRegister = getIntent().getBooleanExtra("isFromRegister", false);
            }
        }

        controller = (Controller) getApplicationContext();
        spinnerLayoutCat = findViewById(R.id.spinnerLayoutCat);

        setCheckLicencImg("dummydata");
        cancelb = findViewById(R.id.canceldoc);
        nextb = findViewById(R.id.nextdoc);
        confirmdoc = findViewById(R.id.confirmdoc);

        categorylistSpinner = findViewById(R.id.categorylist);
        tv_upload_documents = findViewById(R.id.tv_upload_documents);
        tilCarName = findViewById(R.id.tilCarName);
        tilCarModel = findViewById(R.id.tilCarModel);
        tilCarMFG = findViewById(R.id.tilCarMFG);
        tilCarRegNum = findViewById(R.id.tilCarRegNum);
        ivCarImage = findViewById(R.id.ivCarImage);
        ivCarImageBack = findViewById(R.id.ivCarImageBack);
        bbCarImage = findViewById(R.id.bbCarImage);
        bbCarImageBack = findViewById(R.id.bbCarImageBack);
        linear_root_documents = findViewById(R.id.linear_root_documents);
        linear_root_vehicle_details = findViewById(R.id.linear_root_vehicle_details);
        // The document page is shown first; the vehicle page and Save button appear only after
        // Next has checked every slot.
        linear_root_documents.setVisibility(View.VISIBLE);
        linear_root_vehicle_details.setVisibility(View.GONE);
        nextb.setVisibility(View.VISIBLE);
        confirmdoc.setVisibility(View.GONE);

        // Existing car photos are loaded from the server's originals folder when the driver record
        // says they are present.
        if (!controller.getLoggedDriver().isCarFrontMissing()) {
            ivCarImage.setImageURI("https://app.example/ver5.1/webservices/images/originals/" + controller.getLoggedDriver().getD_car_image_path());
        }
        if (!controller.getLoggedDriver().isCarBackMissing()) {
            ivCarImageBack.setImageURI("https://app.example/ver5.1/webservices/images/originals/" + controller.getLoggedDriver().getD_car_back_image_path());
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        spCity = findViewById(R.id.spCity);
        spinnerLayoutCity = findViewById(R.id.spinnerLayoutCity);

        // Removes spaces and upper-cases the car name as it is typed. Trace for typing "ab": the
        // flag is false, so it becomes true and setText("AB") reruns this method at once; that
        // nested run sees the flag true and resets it to false, which ends the recursion with the
        // text upper-cased.
        tilCarName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = s.toString();
                // Stripping a space moves the cursor back one place, never below 0; e.g. "AB "
                // with the cursor at 3 becomes "AB" with the cursor at 2. This setText also runs
                // the watcher again, which upper-cases before returning here.
                if (inputText.contains(" ")) {
                    inputText = inputText.replaceAll(" ", "");
                    int cursorPosition = tilCarName.getEditText().getSelectionStart();
                    int newCursorPosition = cursorPosition - 1;
                    newCursorPosition = newCursorPosition >= 0 ? newCursorPosition : cursorPosition;
                    tilCarName.getEditText().setText(inputText);
                    tilCarName.getEditText().setSelection(Math.min(newCursorPosition, inputText.length()));
                }
                if (!isChangedTextToUpper) {
                    isChangedTextToUpper = true;
                    int selection = tilCarName.getEditText().getSelectionStart();
                    tilCarName.getEditText().setText(inputText.toUpperCase());
                    // The cursor is put back where it was, because setText resets it to the start.
                    tilCarName.getEditText().setSelection(Math.min(selection, inputText.length()));
                } else {
                    isChangedTextToUpper = false;
                }
            }
        });

        // Same space stripping and upper-casing for the car model, sharing the one flag with the
        // other two watchers.
        tilCarModel.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = s.toString();
                if (inputText.contains(" ")) {
                    inputText = inputText.replaceAll(" ", "");
                    int cursorPosition = tilCarModel.getEditText().getSelectionStart();
                    int newCursorPosition = cursorPosition - 1;
                    newCursorPosition = newCursorPosition >= 0 ? newCursorPosition : cursorPosition;
                    tilCarModel.getEditText().setText(inputText);
                    tilCarModel.getEditText().setSelection(Math.min(newCursorPosition, inputText.length()));
                }
                if (!isChangedTextToUpper) {
                    isChangedTextToUpper = true;
                    int selection = tilCarModel.getEditText().getSelectionStart();
                    tilCarModel.getEditText().setText(inputText.toUpperCase());
                    tilCarModel.getEditText().setSelection(Math.min(selection, inputText.length()));
                } else {
                    isChangedTextToUpper = false;
                }
            }
        });

        // Same space stripping and upper-casing for the registration number.
        tilCarRegNum.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = s.toString();
                if (inputText.contains(" ")) {
                    inputText = inputText.replaceAll(" ", "");
                    int cursorPosition = tilCarRegNum.getEditText().getSelectionStart();
                    int newCursorPosition = cursorPosition - 1;
                    newCursorPosition = newCursorPosition >= 0 ? newCursorPosition : cursorPosition;
                    tilCarRegNum.getEditText().setText(inputText);
                    tilCarRegNum.getEditText().setSelection(Math.min(newCursorPosition, inputText.length()));
                }
                if (!isChangedTextToUpper) {
                    isChangedTextToUpper = true;
                    int selection = tilCarRegNum.getEditText().getSelectionStart();
                    tilCarRegNum.getEditText().setText(inputText.toUpperCase());
                    tilCarRegNum.getEditText().setSelection(Math.min(selection, inputText.length()));
                } else {
                    isChangedTextToUpper = false;
                }
            }
        });

        // checkCities may insert a prompt row at index 0, so with several cities every real city
        // sits one position later in the spinner.
        cities = Controller.getInstance().getCities();
        checkCities();

        // The adapter is built on the same list checkCities just changed, so the prompt row
        // appears as spinner position 0.
        cityAdapter = new CityAdapter(this, R.layout.spinner_text, cities);
        spCity.setAdapter(cityAdapter);
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setCity(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Preselects the row whose city id equals the driver's saved city_id; the loop stops at
        // the first match and leaves the selection as it is when nothing matches.
        if (controller.getLoggedDriver() != null && controller.getLoggedDriver().getCity_id() != null) {
            for (int i = 0; i < cities.size(); i++) {
                City cityObj = cities.get(i);
                if (cityObj != null && cityObj.getCity_id() != null) {
                    if (cityObj.getCity_id().equals(controller.getLoggedDriver().getCity_id())) {
                        spCity.setSelection(i, true);
                        break;
                    }
                }
            }
        }

        cancelb.setOnClickListener(v -> onBackPressed());
        // On the document page Cancel is shown only when editing existing documents.
        cancelb.setVisibility(controller.isDocUpdate() ? View.VISIBLE : View.GONE);
        tv_upload_documents.setText(Localizer.getLocalizerString("k_3_s6_upload_doc"));
        // Checks every document slot before moving on. A slot blocks when its input is mandatory
        // ("1") and its view id is still -1, meaning no server asset was mapped onto it; the toast
        // names the first such slot. The page switches only when the loop reaches the last slot,
        // so with no slots at all the page stays as it is.
        nextb.setOnClickListener(v -> {
            if (controller == null || controller.getLoggedDriver() == null) {
                return;
            }
            if (!isUploading) {
                for (int i = 0; i < imageViewList.size(); i++) {
                    SimpleDraweeView imageView = imageViewList.get(i);
                    Input input = (Input) imageView.getTag();
                    if (input != null && (input.getIsMandatory().equalsIgnoreCase("1") && imageView.getId() == (-1))) {
                        Toast.makeText(this, Localizer.getLocalizerString(placeholdernameslist.get(i)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (i == imageViewList.size() - 1) {
                        if (linear_root_vehicle_details.getVisibility() == View.GONE) {
                            linear_root_vehicle_details.setVisibility(View.VISIBLE);
                            linear_root_documents.setVisibility(View.GONE);
                            confirmdoc.setVisibility(View.VISIBLE);
                            nextb.setVisibility(View.GONE);
                            tv_upload_documents.setText(Localizer.getLocalizerString("k_11_s7_vehicle_details"));
                            cancelb.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                showProgressBar();
            }
        });
        // Checks the vehicle page and submits it. Three branches differ in what counts as having
        // car photos: updating a complete profile and updating an incomplete one accept photos
        // already on the server, while first registration needs both photos chosen in this
        // session. Each runs its checks in the order city, category, name, model, year,
        // registration, front photo, back photo, and the first failure shows its toast.
        confirmdoc.setOnClickListener(v -> {
            Driver driver = controller.getLoggedDriver();
            if (controller.isDocUpdate()) {
                // Complete profile: every saved car field is set and both car photos exist on the
                // server.
                if ((driver.getCar_name() != null && driver.getCar_make() != null && driver.getCity_id() != null
                        && driver.getCategory_id() != null && driver.getCar_reg_noNull() != null
                        && driver.getCar_model() != null) && !driver.isCarFrontMissing() && !driver.isCarBackMissing()) {
                    if (selectedCity != null && selectedCity.length() != 0 && !selectedCity.equals("0")) {
                        if (seletedcategory != null && seletedcategory.length() != 0 && !seletedcategory.equals("0")) {
                            if (tilCarName.getEditText().getText().toString().length() != 0 && !tilCarName.getEditText().getText().toString().equals(" ")) {
                                if (tilCarModel.getEditText().getText().toString().length() != 0 && !tilCarModel.getEditText().getText().toString().contains(" ")) {
                                    // The year must be exactly four characters without spaces,
                                    // e.g. "2019" passes while "19" or "20 9" is rejected.
                                    if (tilCarMFG.getEditText().getText().toString().length() == 4 && !tilCarMFG.getEditText().getText().toString().contains(" ")) {
                                        if (tilCarRegNum.getEditText().getText().toString().length() != 0 && !tilCarRegNum.getEditText().getText().toString().contains(" ")) {
                                            if ((bitmapValueCarImage != null && bitmapValueCarImage.length() != 0) || !driver.isCarFrontMissing()) {
                                                if ((bitmapValueCarImageBack != null && bitmapValueCarImageBack.length() != 0 || !driver.isCarBackMissing())) {
                                                    // With the same city and category a submission keeps
                                                    // the verification flags (isUnverified false), and
                                                    // when nothing at all changed the screen just
                                                    // closes.
                                                    if (driver.getCity_id().equalsIgnoreCase(selectedCity) && driver.getCategory_id().equalsIgnoreCase(seletedcategory)) {
                                                        // Nothing changed means all four texts equal the
                                                        // saved values ignoring case and no new car photo
                                                        // was chosen.
                                                        if (driver.getCar_name().equalsIgnoreCase(tilCarName.getEditText().getText().toString())
                                                                && driver.getCar_make().equalsIgnoreCase(tilCarMFG.getEditText().getText().toString())
                                                                && driver.getCar_reg_no().equalsIgnoreCase(tilCarRegNum.getEditText().getText().toString())
                                                                && driver.getCar_model().equalsIgnoreCase(tilCarModel.getEditText().getText().toString())
                                                                && bitmapValueCarImage == null
                                                                && bitmapValueCarImageBack == null
                                                        ) {
                                                            Toast.makeText(DocUploadActivity.this, Localizer.getLocalizerString("k_26_s7_no_change_to_update"), Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        } else {
                                                            if (Utils.net_connection_check(DocUploadActivity.this)) {
                                                                docSubmitApi(tilCarName.getEditText().getText().toString(), tilCarModel.getEditText().getText().toString(),
                                                                        tilCarMFG.getEditText().getText().toString(), tilCarRegNum.getEditText().getText().toString(),
                                                                        seletedcategory, selectedCity, driver.getCar_id(), false);
                                                            } else {
                                                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_25_s7_network_not_found"), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    } else {
                                                        // A changed city or category asks for confirmation
                                                        // first and then submits with isUnverified true.
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(DocUploadActivity.this, R.style.Dialog);
                                                        builder.setTitle(Localizer.getLocalizerString("k_22_s7_alert_on_city_or_category_change"));
                                                        builder.setMessage(Localizer.getLocalizerString("k_23_s7_alert_message_on_city_or_category_change"));
                                                        builder.setCancelable(false);
                                                        builder.setPositiveButton(Localizer.getLocalizerString("k_r8_s8_ok"), (dialog, which) -> {
                                                            dialog.dismiss();
                                                            if (Utils.net_connection_check(DocUploadActivity.this)) {
                                                                docSubmitApi(tilCarName.getEditText().getText().toString(), tilCarModel.getEditText().getText().toString(),
                                                                        tilCarMFG.getEditText().getText().toString(), tilCarRegNum.getEditText().getText().toString(), seletedcategory,
                                                                        selectedCity, driver.getCar_id(), true);
                                                            } else {
                                                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_25_s7_network_not_found"), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                        builder.setNegativeButton(Localizer.getLocalizerString("k_30_s6_cancel_j"), (dialog, which) -> dialog.dismiss());
                                                        builder.show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_r42_s8_plz_upld_car_img_bck"), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_r42_s8_plz_upld_car_img"), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_50_s7_enter_lic_number"), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_20_s7_please_select_year_first"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_19_s7_please_select_your_car_model_first"), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_49_s7_select_car_type"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_17_s7_please_select_car_category"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_16_s7_please_select_city"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Incomplete profile while updating: the same checks, then a submission with
                    // isUnverified true.
                    if (selectedCity != null && selectedCity.length() != 0 && !selectedCity.equals("0")) {
                        if (seletedcategory != null && seletedcategory.length() != 0 && !seletedcategory.equals("0")) {
                            if (tilCarName.getEditText().getText().toString().length() != 0 && !tilCarName.getEditText().getText().toString().equals(" ")) {
                                if (tilCarModel.getEditText().getText().toString().length() != 0 && !tilCarModel.getEditText().getText().toString().contains(" ")) {
                                    if (tilCarMFG.getEditText().getText().toString().length() == 4 && !tilCarMFG.getEditText().getText().toString().contains(" ")) {
                                        if (tilCarRegNum.getEditText().getText().toString().length() != 0 && !tilCarRegNum.getEditText().getText().toString().contains(" ")) {
                                            if ((bitmapValueCarImage != null && bitmapValueCarImage.length() != 0) || !driver.isCarFrontMissing()) {
                                                if ((bitmapValueCarImageBack != null && bitmapValueCarImageBack.length() != 0 || !driver.isCarBackMissing())) {
                                                    if (Utils.net_connection_check(DocUploadActivity.this)) {
                                                        docSubmitApi(tilCarName.getEditText().getText().toString(), tilCarModel.getEditText().getText().toString(),
                                                                tilCarMFG.getEditText().getText().toString(), tilCarRegNum.getEditText().getText().toString(), seletedcategory,
                                                                selectedCity, driver.getCar_id(), true);
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_r42_s8_plz_upld_car_img_bck"), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_r42_s8_plz_upld_car_img"), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_50_s7_enter_lic_number"), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_20_s7_please_select_year_first"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_19_s7_please_select_your_car_model_first"), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_49_s7_select_car_type"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_17_s7_please_select_car_category"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_16_s7_please_select_city"), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // First registration: the photo checks ignore server images, so both car photos
                // must be chosen on this screen.
                if (selectedCity != null && selectedCity.length() != 0 && !selectedCity.equals("0")) {
                    if (seletedcategory != null && seletedcategory.length() != 0 && !seletedcategory.equals("0")) {
                        if (tilCarName.getEditText().getText().toString().length() != 0 && !tilCarName.getEditText().getText().toString().equals(" ")) {
                            if (tilCarModel.getEditText().getText().toString().length() != 0 && !tilCarModel.getEditText().getText().toString().contains(" ")) {
                                if (tilCarMFG.getEditText().getText().toString().length() == 4 && !tilCarMFG.getEditText().getText().toString().contains(" ")) {
                                    if (tilCarRegNum.getEditText().getText().toString().length() != 0 && !tilCarRegNum.getEditText().getText().toString().contains(" ")) {
                                        if ((bitmapValueCarImage != null && bitmapValueCarImage.length() != 0)) {
                                            if ((bitmapValueCarImageBack != null && bitmapValueCarImageBack.length() != 0)) {
                                                if (Utils.net_connection_check(DocUploadActivity.this)) {
                                                    docSubmitApi(tilCarName.getEditText().getText().toString(), tilCarModel.getEditText().getText().toString(),
                                                            tilCarMFG.getEditText().getText().toString(), tilCarRegNum.getEditText().getText().toString(), seletedcategory,
                                                            selectedCity, driver.getCar_id(), true);
                                                } else {
                                                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_25_s7_network_not_found"), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_r42_s8_plz_upld_car_img_bck"), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_r42_s8_plz_upld_car_img"), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_50_s7_enter_lic_number"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_20_s7_please_select_year_first"), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_19_s7_please_select_your_car_model_first"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_49_s7_select_car_type"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_17_s7_please_select_car_category"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_16_s7_please_select_city"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // In update mode the saved city is kept unless it is null, the text "null", "0" or blank.
        if (controller.isDocUpdate()) {
            Driver driver = controller.getLoggedDriver();
            if (!driver.isCarFrontMissing()) {
                ivCarImage.setImageURI("https://app.example/ver5.1/webservices/images/originals/" + driver.getD_car_image_path());
            }
            if (!driver.isCarBackMissing()) {
                ivCarImageBack.setImageURI("https://app.example/ver5.1/webservices/images/originals/" + driver.getD_car_back_image_path());
            }
            if (driver.getCity_id() != null && !driver.getCity_id().equals("null") && !driver.getCity_id().equals("0") && !driver.getCity_id().trim().isEmpty()) {
                selectedCity = driver.getCity_id();
            }
        }
        // With one city this selects it and requests its categories; with several, position 0 is
        // the prompt row, so selectedCity becomes null and no categories are requested here.
        setCity(0);
        setLocalizerString();
        // Name, model and registration pass through their watchers here, so saved values show
        // without spaces and in upper case.
        tilCarName.getEditText().setText(controller.getLoggedDriver().getCar_name());
        tilCarModel.getEditText().setText(controller.getLoggedDriver().getCar_model());
        tilCarMFG.getEditText().setText(controller.getLoggedDriver().getCar_make());
        tilCarRegNum.getEditText().setText(controller.getLoggedDriver().getCar_reg_no());
        // driver_docs must be read before setDynamicLayout builds the slots from it, and
        // callGetDriverAsset must follow it so the slots exist when its response fills them.
        driverDocsJson = controller.getSettingsValueForKeyEmpty("driver_docs");

        setDynamicLayout();
        callGetDriverAsset();
        bbCarImage.setText(Localizer.getLocalizerString("k_r43_s8_car_img_upld"));
        bbCarImageBack.setText(Localizer.getLocalizerString("k_r43_s8_car_img_upld_bck"));
        // The car photo buttons and images share one flow. A fresh Input keyed car_image or
        // car_image_back only feeds selectImage; isBack tells onActivityResult which car photo to
        // fill, and the image goes to a car photo when publicInput is null.
        bbCarImage.setOnClickListener(view -> {
            isBack = false;
            Input input = new Input();
            input.setKey("car_image");
            selectImage(input);
        });
        ivCarImage.setOnClickListener(view -> {
            isBack = false;
            Input input = new Input();
            input.setKey("car_image");
            selectImage(input);
        });
        bbCarImageBack.setOnClickListener(view -> {
            isBack = true;
            Input input = new Input();
            input.setKey("car_image_back");
            selectImage(input);
        });
        ivCarImageBack.setOnClickListener(view -> {
            isBack = true;
            Input input = new Input();
            input.setKey("car_image_back");
            selectImage(input);
        });
    }

    /**
     * Turns a spinner position into selectedCity and reloads categories. Example: cities [A] give
     * A's id for any position; cities [prompt, A, B] give null at 0 and B's id at 2, and
     * getCarCategoryApi returns early on null.
     */
    private void setCity(int position) {
        if (cityAdapter.getCount() == 1) {
            selectedCity = cities.get(0).getCity_id();
        } else if (position == 0) {
            selectedCity = null;
        } else {
            selectedCity = cities.get(position).getCity_id();
        }
        getCarCategoryApi();
    }

    /**
     * One city or none hides the picker; with more, a prompt row is inserted at index 0 of the
     * list the adapter uses.
     */
    private void checkCities() {
        if (cities.size() <= 1) {
            spinnerLayoutCity.setVisibility(View.GONE);
        } else {
            spinnerLayoutCity.setVisibility(View.VISIBLE);
            cities.add(0, new City(Localizer.getLocalizerString("k_26_s2_select")));
        }
    }

    /**
     * Builds one section per driver_docs entry. Each entry needs a header with placeholder, type
     * and value, and an inputs array whose items need type, server_value, value, key and
     * is_mandatory; input, is_visible, is_front and placeholder are optional, with the defaults
     * "", "1", "" and "". A JSONException stops the remaining entries, while sections already
     * added stay.
     */
    private void setDynamicLayout() {
        try {
            JSONArray jsonArray = new JSONArray(driverDocsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                Getstatus getstatus = new Getstatus();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Header header = new Header();
                JSONObject jsonObjectHeader = jsonObject.getJSONObject("header");
                header.setPlaceholder(jsonObjectHeader.getString("placeholder"));
                header.setType(jsonObjectHeader.getString("type"));
                header.setValue(jsonObjectHeader.getString("value"));
                getstatus.setHeader(header);
                inputList = new ArrayList<Input>();

                // getString turns the inputs value into text, which is then parsed as an array.
                JSONArray jsonInputs = new JSONArray(jsonObject.getString("inputs"));
                for (int j = 0; j < jsonInputs.length(); j++) {
                    Input input = new Input();
                    JSONObject jsonInput = jsonInputs.getJSONObject(j);
                    input.setType(jsonInput.getString("type"));
                    input.setServerValue(jsonInput.getString("server_value"));
                    input.setValue(jsonInput.getString("value"));
                    input.setKey(jsonInput.getString("key"));
                    input.setIsMandatory(jsonInput.getString("is_mandatory"));
                    if (jsonInput.has("input")) {
                        input.setInput(jsonInput.getString("input"));
                    } else {
                        input.setInput("");
                    }
                    if (jsonInput.has("is_visible")) {
                        input.setIsVisible(jsonInput.getString("is_visible"));
                    } else {
                        input.setIsVisible("1");
                    }
                    if (jsonInput.has("is_front")) {
                        input.setIsFront(jsonInput.getString("is_front"));
                    } else {
                        input.setIsFront("");
                    }
                    // A placeholder that is present but null or empty, as Utils.isNullOrEmpty
                    // judges it, is stored as "".
                    if (jsonInput.has("placeholder") && !Utils.isNullOrEmpty(jsonInput.optString("placeholder", ""))) {
                        input.setPlaceholder(jsonInput.getString("placeholder"));
                    } else {
                        input.setPlaceholder("");
                    }
                    // The key and placeholder joined by one space identify the input for onClick,
                    // so two inputs sharing both are treated alike.
                    keySelectList.add(input.getKey() + " " + input.getPlaceholder());

                    inputList.add(input);
                }
                getstatus.setInputs(inputList);
                setHorizontalLinearLayout(getstatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After the sections, a 20-pixel white spacer with a 10-pixel top margin closes the
        // document list.
        linear_root_documents.setBackgroundColor(getResources().getColor(android.R.color.white));
        View view = new View(this);
        view.setBackgroundColor(getResources().getColor(R.color.white));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 20);
        layoutParams.setMargins(0, 10, 0, 0);
        view.setLayoutParams(layoutParams);
        linear_root_documents.addView(view);

        linear_root_documents.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Adds one bordered section: its localized title, a row of date fields, then a row alternating
     * a Front or Back label with an image slot. Slots and date fields are appended to the
     * activity-wide lists, so their indices count across all sections in JSON order.
     */
    private void setHorizontalLinearLayout(Getstatus getstatus) {

        LinearLayout linearRoot = new LinearLayout(this);
        linearRoot.setOrientation(LinearLayout.VERTICAL);
        linearRoot.setBackgroundResource(R.drawable.border);
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam.setMargins(40, 20, 40, 0);
        linearRoot.setLayoutParams(linearParam);

        TextView textView = new TextView(this);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParam.setMargins(20, 45, 40, 20);
        textView.setLayoutParams(textParam);
        textView.setTextSize(14);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.KarlaRegular)));
        textView.setText(Localizer.getLocalizerString(getstatus.getHeader().getPlaceholder()));
        linearRoot.addView(textView);

        LinearLayout headerlayout = new LinearLayout(this);
        LinearLayout.LayoutParams headerLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight sum of 4 with each label at 1.5 and each image at 0.5 fits two label-and-image
        // pairs per row: 2 × (1.5 + 0.5) = 4.
        headerlayout.setWeightSum(4);
        headerLay.setMargins(40, 0, 20, 40);
        headerlayout.setLayoutParams(headerLay);

        LinearLayout linearhorizontal = new LinearLayout(this);
        linearhorizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        for (int a = 0; a < getstatus.getInputs().size(); a++) {

            if (getstatus.getInputs().get(a).getType().equalsIgnoreCase("ImageView")) {
                TextView sideLabel = new TextView(this);
                LinearLayout.LayoutParams sideLabelLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);
                textParam.setMargins(40, 45, 100, 20);
                sideLabelLay.gravity = Gravity.BOTTOM;
                sideLabel.setPadding(Utils.dpToPx(5, this), 0, Utils.dpToPx(5, this), 0);
                // Hidden inputs stay INVISIBLE rather than GONE, so they keep their space in the
                // row, and their slot ignores clicks.
                sideLabel.setVisibility(getstatus.getInputs().get(a).getIsVisible().equalsIgnoreCase("1") ? View.VISIBLE : View.INVISIBLE);
                sideLabel.setLayoutParams(sideLabelLay);
                // Any is_front other than "1", including the default "", labels the slot Back.
                if (getstatus.getInputs().get(a).getIsFront().equalsIgnoreCase("1")) {
                    sideLabel.setText(Localizer.getLocalizerString("k_r46_s8_frnt"));
                    frontbacknameslist.add(Localizer.getLocalizerString("k_r46_s8_frnt"));
                } else {
                    sideLabel.setText(Localizer.getLocalizerString("k_r47_s8_back"));
                    frontbacknameslist.add(Localizer.getLocalizerString("k_r47_s8_back"));
                }

                sideLabel.setTextSize(14);
                sideLabel.setTextColor(Color.BLACK);
                sideLabel.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.KarlaRegular)));


                headerlayout.addView(sideLabel);
                SimpleDraweeView imageView = new SimpleDraweeView(this);
                // The Input rides in the view tag; onClick and the Next check read it back from
                // there.
                imageView.setTag(getstatus.getInputs().get(a));
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setVisibility(getstatus.getInputs().get(a).getIsVisible().equalsIgnoreCase("1") ? View.VISIBLE : View.INVISIBLE);
                imageView.getHierarchy().setPlaceholderImage(ContextCompat.getDrawable(this, R.drawable.ic_outline_add_photo_alternate_24), ScalingUtils.ScaleType.CENTER_INSIDE);
                imageView.getHierarchy().setFailureImage(ContextCompat.getDrawable(this, R.drawable.ic_outline_add_photo_alternate_24), ScalingUtils.ScaleType.CENTER_INSIDE);
                imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                // Fixed 120 by 120 pixels with a weight of 0.5.
                LinearLayout.LayoutParams imageLay = new LinearLayout.LayoutParams(120, 120, 0.5f);
                imageLay.setMargins(0, 10, 40, 10);
                imageView.setImageResource(R.drawable.ic_outline_add_photo_alternate_24);
                imageView.setLayoutParams(imageLay);
                headerlayout.addView(imageView);
                // A final copy of the loop index for the click listener below.
                int inputIndex = a;
                // A slot click records this view's id as the asset to replace, then runs the
                // shared onClick with this view, whose tag holds the Input.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Input input = getstatus.getInputs().get(inputIndex);
                        if (input.getIsVisible().equalsIgnoreCase("1")) {
                            driverAssetId = String.valueOf(imageView.getId());
                            DocUploadActivity.this.onClick(view);
                            // Set after onClick; the chooser dialog that onClick may open is
                            // answered later, so the key is in place by then.
                            input_key = input.getKey();
                        }
                    }
                });
                imageViewList.add(imageView);

                assetTypeList.add(getstatus.getInputs().get(a).getKey());
                placeholdernameslist.add(Localizer.getLocalizerString(getstatus.getInputs().get(a).getServerValue()));
            } else if (getstatus.getInputs().get(a).getType().equalsIgnoreCase("EditText")) {

                LinearLayout editTextLayout = new LinearLayout(this);


                LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                editLayout.setMargins(40, 0, 20, 0);
                editTextLayout.setWeightSum(2);
                editTextLayout.setGravity(Gravity.CENTER_VERTICAL);
                editTextLayout.setLayoutParams(editLayout);
                TextView expText = new TextView(this);
                LinearLayout.LayoutParams expLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                expLayout.gravity = Gravity.CENTER;
                expText.setLayoutParams(expLayout);
                expText.setText(Localizer.getLocalizerString("k_r45_s8_dte_of_exp"));
                expText.setTextSize(14);
                expText.setTextColor(Color.BLACK);
                expText.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.KarlaRegular)));
                editTextLayout.addView(expText);

                EditText editText = new EditText(this);
                // The field takes the id of the slot at index a - 1 of the shared slot list, so an
                // EditText input is expected to follow at least one ImageView input.
                editText.setId(imageViewList.get(a - 1).getId());
                editText.setBackgroundColor(Color.WHITE);
                editText.setTag(getstatus.getHeader().getPlaceholder());
                LinearLayout.LayoutParams editTextLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                editTextLay.setMargins(40, 0, 40, 0);
                editText.setLayoutParams(editTextLay);
                editText.setHint(Localizer.getLocalizerString(getstatus.getInputs().get(a).getPlaceholder()));
                editText.setTextSize(14);
                editText.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.KarlaRegular)));
                editTextLayout.addView(editText);
                // Not focusable, so no keyboard opens and the date can only come from the picker;
                // setOnClickListener below makes the view clickable again, so taps still reach it.
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setClickable(false);
                editTextList.add(editText);
                // Stores the key of the section's first input, not this input's, so every date
                // field is matched through its section's first key.
                editTextPlaceHolderList.add(getstatus.getInputs().get(0).getKey());
                editTextservervalue.add(Localizer.getLocalizerString(getstatus.getInputs().get(a).getServerValue()));

                final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    editText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(myCalendar.getTime()));
                };

                // The field is disabled until the picker is displayed, so further taps do not open
                // more dialogs; the display listener enables it again.
                editText.setOnClickListener(v -> {
                    editText.setEnabled(false);
                    datePicker(editText);
                });
                linearhorizontal.addView(editTextLayout);
            }

        }
        // Date fields go above the image row inside the section.
        linearRoot.addView(linearhorizontal);
        linearRoot.addView(headerlayout);
        linear_root_documents.addView(linearRoot);
    }

    /**
     * The earliest selectable date is the current time plus 2 hours, plus ONE_SECOND_IN_MILLIS *
     * 120 = 120,000 ms (2 minutes). Picking at 10:00 gives a minimum of 12:02. Only day, month and
     * year are shown.
     */
    private void datePicker(final EditText editText) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 2);
        Date afterTwoHour = calendar.getTime();
        long millis = afterTwoHour.getTime() + (ONE_SECOND_IN_MILLIS * 120);
        afterTwoHour = new Date(millis);
        // mustBeOnFuture and minDateRange keep earlier dates out of the wheels; onDateSelected
        // still checks the result against the current time.
        singleDateTimePicker = new SingleDateAndTimePickerDialog.Builder(this)
                .displayListener(date1 -> Log.d("pickerlis", "" + date1))
                .curved()
                .mustBeOnFuture()
                .title(Localizer.getLocalizerString("k_r49_s8_plz_sel_exp_dte"))
                .mainColor(getResources().getColor(R.color.black_dark))
                .minDateRange(afterTwoHour)
                .defaultDate(afterTwoHour)
                .setCancelable()
                .displayMinutes(false)
                .displayHours(false)
                .displayDays(false)
                .displayMonth(true)
                .displayYears(true)
                .displayDaysOfMonth(true)
                .displayListener(new SingleDateAndTimePickerDialog.DisplayListener() {
                    @Override
                    public void onDisplayed(SingleDateAndTimePicker picker) {
                        // Vibrates for 20 ms and enables the field that the opening tap disabled.
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(20);
                        editText.setEnabled(true);
                    }
                })
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        // A date before the current instant shows a toast and leaves the text as
                        // it was; any other date is written in the pattern yyyy-MM-dd.
                        if (date.before(Calendar.getInstance().getTime())) {
                            Toast.makeText(controller, Localizer.getLocalizerString("k_r31_s8_select_future_date"), Toast.LENGTH_SHORT).show();
                            editText.setEnabled(true);
                        } else {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            editText.setText(simpleDateFormat.format(date));
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(20);
                            editText.setEnabled(true);
                        }
                    }

                })
                .minDateRange(afterTwoHour).build();
        singleDateTimePicker.display();
    }

    /**
     * Sets localized hints, placeholder texts and button labels; each vehicle field gets a hint
     * key and a placeholder key.
     */
    private void setLocalizerString() {
        TextView tv_vehical_info = findViewById(R.id.tv_vehical_info);
        TextView nextdoc = findViewById(R.id.nextdoc);
        BButton confirmdoc = findViewById(R.id.confirmdoc);
        tilCarName.setHint(Localizer.getLocalizerString("k_6_s7_car_name"));
        tilCarModel.setHint(Localizer.getLocalizerString("k_8_s7_vehicle_model"));
        tilCarMFG.setHint(Localizer.getLocalizerString("k_10_s7_vehicle_year"));
        tilCarRegNum.setHint(Localizer.getLocalizerString("k_12_s7_enter_licence_number"));
        tilCarName.setPlaceholderText(Localizer.getLocalizerString("k_7_s7_enter_vehicle_name"));
        tilCarModel.setPlaceholderText(Localizer.getLocalizerString("k_9_s7_enter_vehicle_model"));
        tilCarMFG.setPlaceholderText(Localizer.getLocalizerString("k_11_s7_enter_vehicle_mfg_year"));
        tilCarRegNum.setPlaceholderText(Localizer.getLocalizerString("k_13_s7_enter_licence_number_hint"));
        tv_vehical_info.setText(Localizer.getLocalizerString("k_2_s7_vehicle_info"));
        nextdoc.setText(Localizer.getLocalizerString("k_14_s7_next"));
        confirmdoc.setText(Localizer.getLocalizerString("k_34_s6_save"));
    }

    /**
     * Routes a camera or gallery result. A document slot image (publicInput set) is shown in its
     * slot and uploaded at once; a car photo (publicInput null) is only encoded and kept in
     * bitmapValueCarImage or bitmapValueCarImageBack until Save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (tempCameraImagePath != null) {
                    try {
                        // Rotation is read from the file at tempCameraImagePath, then the bitmap
                        // is passed to Utils.getResizedBitmap with 1024.
                        Bitmap bitmap = Utils.getRotatedImage(tempCameraImagePath);
                        if (bitmap != null) {
                            bitmap = Utils.getResizedBitmap(bitmap, 1024);
                        }
                        if (bitmap != null) {
                            // The progress bar shown here is hidden by the upload callback or, for
                            // car photos, right below.
                            showProgressBar();
                            pictureBitmap = bitmap;
                            if (publicInput != null) {
                                // A front image fills the first slot whose key contains
                                // asset_type, ignoring case, and uploads. Example: with slot keys
                                // [license, license, insurance] and asset_type "license", slot 0
                                // is filled.
                                for (int assetTypeIndex = 0; assetTypeIndex < assetTypeList.size(); assetTypeIndex++) {
                                    String assetTypeNames = assetTypeList.get(assetTypeIndex);
                                    if (assetTypeNames.toLowerCase().contains(asset_type.toLowerCase()) && publicInput.getIsFront().equalsIgnoreCase("1")) {
                                        imageViewList.get(assetTypeIndex).setImageBitmap(pictureBitmap);
                                        uploadDocument();
                                        break;
                                    }
                                }
                                // the back side image view directly follows the front one
                                for (int assetTypeIndex = 0; assetTypeIndex < assetTypeList.size(); assetTypeIndex++) {
                                    String assetTypeNames = assetTypeList.get(assetTypeIndex);
                                    if (assetTypeNames.toLowerCase().contains(asset_type.toLowerCase()) && (publicInput.getIsFront().equalsIgnoreCase("0"))) {
                                        // Continuing the example, a back license image goes to
                                        // slot 0 + 1 = 1.
                                        imageViewList.get(assetTypeIndex + 1).setImageBitmap(pictureBitmap);
                                        uploadDocument();
                                        break;
                                    }
                                }
                                // Cleared so the next image counts as a car photo unless a slot is
                                // clicked again.
                                publicInput = null;
                            } else {
                                if (isBack) {
                                    bitmapValueCarImageBack = Utils.getEncoded64ImageStringFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                                    ivCarImageBack.setImageBitmap(pictureBitmap);
                                    hideProgressBar();
                                } else {
                                    bitmapValueCarImage = Utils.getEncoded64ImageStringFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                                    ivCarImage.setImageBitmap(pictureBitmap);
                                    hideProgressBar();
                                }
                            }
                        } else {
                            Toast.makeText(controller, "File not found", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                } else {
                    Toast.makeText(this, "Error while capturing photo", Toast.LENGTH_LONG).show();
                }
            } else {
                // A cancelled or failed capture removes the target file if it exists.
                if (tempCameraImagePath != null) {
                    File temp = new File(tempCameraImagePath);
                    if (temp.exists()) {
                        if (temp.delete()) {
                            Log.d(TAG, "onActivityResult: file deleted");
                        }
                    }
                }
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            try {
                Uri selectedImageUri = imageReturnedIntent.getData();
                // requireNonNull turns a missing data Uri into an exception that the catch below
                // logs.
                InputStream imageStream = getContentResolver().openInputStream(Objects.requireNonNull(selectedImageUri));
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                // Unlike the camera path, rotation here is judged from the content Uri.
                bitmap = Utils.rotateImageIfRequired(bitmap, DocUploadActivity.this, selectedImageUri);
                bitmap = Utils.getResizedBitmap(bitmap, 1024);
                pictureBitmap = bitmap;
                // This slot-aware branch mirrors the camera path above.
                if (count == 0) {
                    showProgressBar();
                    if (publicInput != null) {
                        for (int assetTypeIndex = 0; assetTypeIndex < assetTypeList.size(); assetTypeIndex++) {
                            String assetTypeNames = assetTypeList.get(assetTypeIndex);
                            if (assetTypeNames.toLowerCase().contains(asset_type.toLowerCase()) && publicInput.getIsFront().equalsIgnoreCase("1")) {
                                imageViewList.get(assetTypeIndex).setImageBitmap(pictureBitmap);
                                uploadDocument();
                                break;
                            }
                        }
                        for (int assetTypeIndex = 0; assetTypeIndex < assetTypeList.size(); assetTypeIndex++) {
                            String assetTypeNames = assetTypeList.get(assetTypeIndex);
                            if (assetTypeNames.toLowerCase().contains(asset_type.toLowerCase()) && publicInput.getIsFront().equalsIgnoreCase("0")) {
                                imageViewList.get(assetTypeIndex + 1).setImageBitmap(pictureBitmap);
                                uploadDocument();
                                break;
                            }
                        }
                        publicInput = null;
                    } else {
                        if (isBack) {
                            bitmapValueCarImageBack = Utils.getEncoded64ImageStringFromBitmap(pictureBitmap, Bitmap.CompressFormat.JPEG);
                            ivCarImageBack.setImageBitmap(pictureBitmap);
                            hideProgressBar();
                        } else {
                            bitmapValueCarImage = Utils.getEncoded64ImageStringFromBitmap(pictureBitmap, Bitmap.CompressFormat.JPEG);
                            ivCarImage.setImageBitmap(pictureBitmap);
                            hideProgressBar();
                        }
                    }
                } else {
                    if (isBack) {
                        bitmapValueCarImageBack = Utils.getEncoded64ImageStringFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                        ivCarImageBack.setImageBitmap(pictureBitmap);
                        hideProgressBar();
                    } else {
                        bitmapValueCarImage = Utils.getEncoded64ImageStringFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                        ivCarImage.setImageBitmap(pictureBitmap);
                        hideProgressBar();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Fetches the categories for selectedCity and does nothing while it is null. On a failed
     * request nothing but hiding the progress bar happens; a non-success status shows the server
     * error. In both cases the previous category arrays stay.
     */
    private void getCarCategoryApi() {
        if (selectedCity == null) {
            return;
        }
        showProgressBar();
        Map<String, String> data = new HashMap<>();
        data.put("city_id", selectedCity);

        ServerApiCall.callWithApiKeyAndDriverId(this, data, "https://app.example/ver5.1/webservices/1.0.9/index.php/categoryapi/getcategories?", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error) {
                hideProgressBar();
                if (isSuccess) {
                    String response = json.toString();
                    ErrorJsonParsing errorJsonParsing = new ErrorJsonParsing();
                    CloudResponse cloudResponse = errorJsonParsing.getCloudResponse("" + response);
                    if (cloudResponse.isStatus()) {
                        categoryResponseList = CategoryActors.parseCarCategoriesResponse(response);
                        // One extra entry holds the prompt row at index 0; e.g. 3 categories give
                        // an array of 4.
                        category = new String[categoryResponseList.size() + 1];
                        getCategory(categoryResponseList);
                    } else {
                        Toast.makeText(getApplicationContext(), cloudResponse.getError(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Sorts the list in place by sort_order, then fills category and catArrayList so spinner
     * position p maps to catArrayList entry p, with position 0 the prompt whose id is "0".
     */
    private void getCategory(ArrayList<CategoryActors> categoryArrayList) {

        Collections.sort(categoryArrayList, (lhs, rhs) -> {
            return lhs.getSort_order().compareTo(rhs.getSort_order());
        });

        catArrayList = new ArrayList<>();

        CarCategory dummyCategory = new CarCategory("dummy", "0");
        catArrayList.add(dummyCategory);

        category[0] = Localizer.getLocalizerString("k_31_s7_select_category");

        for (int i = 0; i < categoryArrayList.size(); i++) {
            CategoryActors categoryActors = categoryArrayList.get(i);
            category[i + 1] = categoryActors.getCat_name();
            // The category id is passed for both constructor arguments; getCategory_id on this
            // entry is what the spinner listener reads.
            CarCategory carCategory = new CarCategory(categoryActors.getCategory_id(), categoryActors.getCategory_id());
            catArrayList.add(carCategory);
        }
        carCategorySpinner(category);
    }

    /**
     * A new adapter and listener are installed each time categories load, which happens again on
     * every city change.
     */
    private void carCategorySpinner(String[] category) {
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(DocUploadActivity.this, R.layout.spinner_text, category);
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(true);
        categorylistSpinner.setAdapter(adapter);

        categorylistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0, or a position past the end of catArrayList, leaves the category
                // empty.
                if (position != 0 && catArrayList != null && position < catArrayList.size()) {
                    seletedcategory = catArrayList.get(position).getCategory_id();
                } else {
                    seletedcategory = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // When editing, preselects the saved category. The list was sorted in place, so its index
        // a is spinner position a + 1; e.g. a match at a = 2 selects row 3. A null saved id
        // throws, and the exception is only printed.
        if (controller.isDocUpdate()) {
            try {
                for (int a = 0; a < categoryResponseList.size(); a++) {
                    if (controller.getLoggedDriver().getCategory_id().equals(categoryResponseList.get(a).getCategory_id())) {
                        categorylistSpinner.setSelection(a + 1);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the vehicle details, adding car_id only when known and each photo only when chosen in
     * this session, plus device name, OS level and app version. When WebService.check("adv") is
     * true, the driver is marked unverified and unavailable only if isUnverified; when it is
     * false, both flags are sent as "1". Success reloads the profile; failures only hide the
     * progress bar.
     */
    private void docSubmitApi(String carName, String carModel, String carMake, String carRegNo, String categoryId,
                              String cityId, String carId, boolean isUnverified) {
        Map<String, String> data = new HashMap<>();
        data.put("category_id", categoryId);
        data.put("city_id", cityId);
        if (carId != null)
            data.put("car_id", carId);
        data.put("car_name", carName);
        data.put("car_model", carModel);
        data.put("car_make", carMake);
        data.put("car_reg_no", carRegNo);

        if (WebService.check("adv")) {
            if (isUnverified) {
                data.put("d_is_verified", "0");
                data.put("d_is_available", "0");
            }
        } else {
            data.put("d_is_verified", "1");
            data.put("d_is_available", "1");
        }
        if (bitmapValueCarImage != null)
            data.put("car_image", bitmapValueCarImage);
        if (bitmapValueCarImageBack != null)
            data.put("car_image_back", bitmapValueCarImageBack);

        data.put("dev_type", (Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL));
        data.put("os_ver", Build.VERSION.SDK_INT + "");
        data.put("app_ver", BuildConfig.VERSION_NAME);

        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverId(this, data, "https://app.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error) {
                hideProgressBar();
                if (isSuccess) {
                    String response = json.toString();
                    ErrorJsonParsing errorJsonParsing = new ErrorJsonParsing();
                    CloudResponse cloudResponse = errorJsonParsing.getCloudResponse("" + response);
                    if (cloudResponse.isStatus()) {
                        getDriverProfile();
                    }
                }
            }
        });
    }

    /**
     * Reloads the driver after a save and does nothing offline. A parsed driver replaces the
     * logged one, a success toast shows only in update mode, and the screen finishes; otherwise
     * the server error is shown.
     */
    private void getDriverProfile() {
        if (controller.isOnline(this)) {
            showProgressBar();
            controller.getDriverProfile((Object json, boolean isSuccess, VolleyError error) -> {
                hideProgressBar();
                if (isSuccess) {
                    String response = json.toString();
                    ErrorJsonParsing errorJsonParsing = new ErrorJsonParsing();
                    CloudResponse cloudResponse = errorJsonParsing.getCloudResponse(
                            "" + response);
                    if (cloudResponse.isStatus()) {

                        Driver driver = Driver.parseJsonAfterLogin(response);
                        if (driver != null) {
                            controller.setLoggedDriver(driver);
                            if (controller.isDocUpdate())
                                Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_32_s7_document_uploaded_successfully_j"), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(controller, "" + cloudResponse.getError(), Toast.LENGTH_LONG).show();
                        }


                    } else {
                        Toast.makeText(controller, "" + cloudResponse.getError(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Uploads one document side as a base64 JPEG with the driver id, asset type, side and device
     * details.
     */
    private void docUpload(String encoded64ImageStringFromBitmap) {
        Map<String, String> data = new HashMap<>();
        data.put("dev_type", (Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL));
        data.put("os_ver", Build.VERSION.SDK_INT + "");
        data.put("app_ver", BuildConfig.VERSION_NAME);
        data.put("driver_id", controller.getLoggedDriver().getDriverId());
        data.put("asset_type", asset_type);
        data.put("image_type", "jpeg");
        data.put("driver_image", encoded64ImageStringFromBitmap);
        // -1 is the id of a slot never matched to a server asset, so only a real id is sent; e.g.
        // slot id 57 adds driver_asset_id "57", pointing the upload at that asset.
        if (driverAssetId != null) {
            if (!driverAssetId.equals("-1")) {
                data.put("driver_asset_id", driverAssetId);
            }
        }
        // Sends the first non-empty date whose section key contains asset_type. For asset_type
        // "license" every field qualifies, so the first non-empty date is sent whichever section
        // it is in.
        for (int index = 0; index < editTextPlaceHolderList.size(); index++) {
            if (editTextPlaceHolderList.get(index).toLowerCase().contains(asset_type.toLowerCase()) || asset_type.equalsIgnoreCase("license")) {
                if (!editTextList.get(index).getText().toString().isEmpty()) {
                    data.put("expire_date", editTextList.get(index).getText().toString());
                    break;
                }
            }
        }
        data.put("is_front", isFront);
        data.put("image_description", "");
        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverId(this, data, "https://app.example/ver5.1/webservices/1.0.9/index.php/driverassetapi/adddriverasset", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error) {
                // Any response releases the upload lock; only success resets isFront and reloads
                // the assets, which refresh slot ids, images and dates.
                hideProgressBar();
                isUploading = false;
                if (isSuccess) {
                    isFront = "0";
                    callGetDriverAsset();
                }
            }
        });
    }

    /**
     * Loads the driver's assets, stores them on the controller and maps each onto the slots. The
     * response field must be an array, or text holding one, of assets with driver_asset_id,
     * asset_type, is_front, img_path and expire_date.
     */
    private void callGetDriverAsset() {
        Map<String, String> data = new HashMap<>();
        data.put("driver_id", controller.getLoggedDriver().getDriverId());
        data.put("api_key", controller.getLoggedDriver().getApi_key());
        ServerApiCall.callWithApiKey(this, data, "https://app.example/ver5.1/webservices/1.0.9/index.php/driverassetapi/getdriverassets", (json, isSuccess, error) -> {
            if (isSuccess) {
                GetDriverAsset getDriverAsset = new GetDriverAsset();
                try {
                    JSONObject jsonObject = new JSONObject(json.toString());
                    JSONArray driverAssets = new JSONArray(jsonObject.getString("response"));
                    getDriverAsset.setCode(jsonObject.getInt("code"));
                    getDriverAsset.setNextOffset(jsonObject.getString("next_offset"));
                    getDriverAsset.setLastOffset(jsonObject.getString("last_offset"));
                    getDriverAsset.setMessage(jsonObject.getString("message"));
                    Type listAddOns = new TypeToken<List<GetDriverAssetResponse>>() {
                    }.getType();
                    // Gson reads the same array into typed objects for the controller; the loop
                    // below reads it again as raw JSON.
                    List<GetDriverAssetResponse> getDriverAssetResponseList = new Gson().fromJson(String.valueOf(driverAssets), listAddOns);
                    getDriverAsset.setGetDriverAssetResponse(getDriverAssetResponseList);
                    controller.setDriverAsset(getDriverAsset);
                    Log.d(TAG, "driverAssets: " + new Gson().toJson(getDriverAssetResponseList));
                    Log.d(TAG, "controller Driver Asset: " + new Gson().toJson(controller.getGetDriverAsset().getGetDriverAssetResponse()));

                    for (int i = 0; i < driverAssets.length(); i++) {
                        JSONObject jsonAsset = driverAssets.getJSONObject(i);
                        String driverAssetId = jsonAsset.getString("driver_asset_id");
                        String asset_type = jsonAsset.getString("asset_type");
                        String front = jsonAsset.getString("is_front");
                        String imagePath = jsonAsset.getString("img_path");
                        String expireDate = jsonAsset.getString("expire_date");
                        for (int assetTypeIndex = 0; assetTypeIndex < assetTypeList.size(); assetTypeIndex++) {
                            String assetTypeName = assetTypeList.get(assetTypeIndex);
                            // A front asset gives the first matching slot its numeric asset id as
                            // view id and its image, so the Next check and later replacement
                            // uploads see it as present.
                            if (assetTypeName.toLowerCase().contains(asset_type.toLowerCase()) && front.equalsIgnoreCase("1")) {
                                imageViewList.get(assetTypeIndex).setId(Integer.parseInt(driverAssetId));
                                Log.d(TAG, "onUpdateDeviceTokenOnServer: " + "https://app.example/ver5.1/webservices/images/originals/" + imagePath);
                                imageViewList.get(assetTypeIndex).setImageURI("https://app.example/ver5.1/webservices/images/originals/" + imagePath);
                                break;
                            }
                        }
                        for (int assetTypeIndex = 0; assetTypeIndex < assetTypeList.size(); assetTypeIndex++) {
                            String assetTypeName = assetTypeList.get(assetTypeIndex);
                            // A back asset goes to the slot after the first match; e.g. a first
                            // match at 3 fills slot 4.
                            if (assetTypeName.toLowerCase().contains(asset_type.toLowerCase()) && front.equalsIgnoreCase("0")) {
                                imageViewList.get(assetTypeIndex + 1).setId(Integer.parseInt(driverAssetId));
                                Log.d(TAG, "onUpdateDeviceTokenOnServer: is_front:0 : " + "https://app.example/ver5.1/webservices/images/originals/" + imagePath);
                                imageViewList.get(assetTypeIndex + 1).setImageURI("https://app.example/ver5.1/webservices/images/originals/" + imagePath);
                                break;
                            }
                        }
                        // Only front assets fill a date field; for asset_type license the first
                        // date field is filled, whichever section it belongs to.
                        for (int index = 0; index < editTextPlaceHolderList.size(); index++) {
                            if (editTextPlaceHolderList.get(index).toLowerCase().contains(asset_type.toLowerCase()) || asset_type.equalsIgnoreCase("license")) {
                                if (front.equals("1")) {
                                    editTextList.get(index).setText(expireDate);
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setCheckLicencImg(String checkLicencImg) {
        this.checkLicencImg = checkLicencImg;
    }

    /**
     * On the vehicle page this returns to the document page and restores its buttons, title and
     * Cancel visibility; on the document page it closes the screen through finish.
     */
    @Override
    public void onBackPressed() {
        if (linear_root_vehicle_details.getVisibility() == View.VISIBLE) {
            isUploading = false;
            linear_root_vehicle_details.setVisibility(View.GONE);
            linear_root_documents.setVisibility(View.VISIBLE);
            nextb.setVisibility(View.VISIBLE);
            confirmdoc.setVisibility(View.GONE);
            tv_upload_documents.setText(Localizer.getLocalizerString("k_3_s6_upload_doc"));
            cancelb.setVisibility(controller.isDocUpdate() ? View.VISIBLE : View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Every close, including back, the no-change exit and the post-save exit, starts
     * SlideMainActivity with NEW_TASK and CLEAR_TASK, which clears the existing task so this
     * screen is no longer behind it.
     */
    @Override
    public void finish() {
        Intent intent = new Intent(getApplicationContext(), SlideMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        isFinishCalled = true;
        super.finish();
    }

    /**
     * The clicked view's tag must hold an Input with a key. Before the image chooser opens, the
     * date field of the input's section must be filled.
     */
    @Override
    public void onClick(View view) {
        Input input = (Input) view.getTag();
        if (isUploading) {
            showProgressBar();
        } else {
            // Trace with date fields [license, insurance]: clicking a license slot with its date
            // empty shows the prompt and stops at index 0; with its date filled, index 0 passes
            // and index 1, the last, opens the chooser. Clicking an insurance slot with an empty
            // date reaches index 1 and shows the prompt.
            if (editTextPlaceHolderList.size() > 0) {
                for (int index = 0; index < editTextPlaceHolderList.size(); index++) {
                    if (editTextPlaceHolderList.get(index).toLowerCase().contains(input.getKey().toLowerCase())) {
                        if (editTextList.get(index).getText().toString().isEmpty()) {
                            popUpAlertDialog(input.getKey(), index);
                            break;
                        } else if (index == editTextPlaceHolderList.size() - 1) {
                            for (int selectListIndex = 0; selectListIndex < keySelectList.size(); selectListIndex++) {
                                if (keySelectList.get(selectListIndex).equals(input.getKey() + " " + input.getPlaceholder())) {
                                    // selectImage only shows a dialog, so asset_type, isFront and
                                    // publicInput set right after are ready before the user picks
                                    // a source.
                                    selectImage(input);
                                    asset_type = input.getKey();
                                    isFront = input.getIsFront();
                                    Log.d(TAG, "dsadas" + keySelectList.get(selectListIndex));
                                    publicInput = input;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (!editTextPlaceHolderList.get(index).toLowerCase().contains(input.getKey().toLowerCase())) {
                            if (index == editTextPlaceHolderList.size() - 1) {
                                for (int selectListIndex = 0; selectListIndex < keySelectList.size(); selectListIndex++) {
                                    if (keySelectList.get(selectListIndex).equals(input.getKey() + " " + input.getPlaceholder())) {
                                        selectImage(input);
                                        asset_type = input.getKey();
                                        isFront = input.getIsFront();
                                        Log.d(TAG, "dsadas" + keySelectList.get(selectListIndex));
                                        publicInput = input;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // With no date fields the chooser opens for any input listed in keySelectList.
                for (int selectListIndex = 0; selectListIndex < keySelectList.size(); selectListIndex++) {
                    if (keySelectList.get(selectListIndex).equals(input.getKey() + " " + input.getPlaceholder())) {
                        asset_type = input.getKey();
                        isFront = input.getIsFront();
                        selectImage(input);
                        Log.d(TAG, "dsadas" + keySelectList.get(selectListIndex));
                        publicInput = input;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the request to pick an expiry date first, with an OK button that closes it.
     */
    private void popUpAlertDialog(String key, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (Localizer.getLocalizerString("k_r49_s8_plz_sel_exp_dte").equalsIgnoreCase(editTextservervalue.get(position))) {
            builder.setMessage(Localizer.getLocalizerString("k_r49_s8_plz_sel_exp_dte"));
        } else {
            builder.setMessage(Localizer.getLocalizerString("k_r49_s8_plz_sel_exp_dte"));
        }
        builder.setPositiveButton(Localizer.getLocalizerString("k_r8_s8_ok"), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void openfileExplorer(String key) {
        // From Android M on without storage permission this only asks for it;
        // onRequestPermissionsResult then opens the gallery using the stored input_key.
        if (!checkPermissionStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionStorage();
        } else {
            try {
                count = 0;
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
                setCheckLicencImg(key);
                this.input_key = key;
            } catch (Exception ex) {
                Toast.makeText(this, Localizer.getLocalizerString("k_15_s7_invalid_image_format"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays; it counts as not granted.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            count = 0;
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, RESULT_LOAD_IMAGE);
            setCheckLicencImg(this.input_key);
        }
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if ((checkPermission())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    captureCameraImage();
                } else {
                    onLaunchCamera();
                }
            }
        }
    }

    /**
     * Options are matched by their localized labels, so the three labels must differ from each
     * other.
     */
    private void selectImage(Input input) {
        try {
            final CharSequence[] options = {Localizer.getLocalizerString("k_28_s6_camera_j"), Localizer.getLocalizerString("k_29_s6_gallery_j"), Localizer.getLocalizerString("k_30_s6_cancel_j")};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Localizer.getLocalizerString("k_r18_s5_chse_img"));
            builder.setItems(options, (dialog, item) -> {
                if (options[item].equals(Localizer.getLocalizerString("k_28_s6_camera_j"))) {
                    // Without both camera and storage permission on M and later, asks for both and
                    // leaves the capture to onRequestPermissionsResult.
                    if (!(checkPermission()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setCheckLicencImg(input.getKey());
                        dialog.dismiss();
                        requestPermission();
                    } else {
                        dialog.dismiss();
                        setCheckLicencImg(input.getKey());
                        dialog.dismiss();
                        // Below Android Q the capture writes to a shared external folder through a
                        // file Uri; from Q on it writes to an app-specific folder through the
                        // FileProvider.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            captureCameraImage();
                        } else {
                            onLaunchCamera();
                        }
                    }
                } else if (options[item].equals(Localizer.getLocalizerString("k_29_s6_gallery_j"))) {
                    dialog.dismiss();
                    openfileExplorer(input.getKey());
                } else if (options[item].equals(Localizer.getLocalizerString("k_30_s6_cancel_j"))) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception ex) {
            Toast.makeText(this, "Camera Permission error", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * Encodes the current image and starts its upload, locking slot clicks and Next until the
     * response arrives; with no image it does nothing.
     */
    private void uploadDocument() {
        if (pictureBitmap != null) {
            String image = Utils.getEncoded64ImageStringFromBitmap(pictureBitmap, Bitmap.CompressFormat.JPEG);
            isUploading = true;
            docUpload(image);
        }
    }

    private boolean checkPermissionStorage() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Creates a uniquely named temporary JPEG under Pictures/Temp on external storage and asks the
     * camera to write there. Setting a default-built VM policy replaces any existing one, so
     * StrictMode does not report the file Uri handed to the camera app. An IOException is only
     * logged and no camera opens.
     */
    private void captureCameraImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            File f = File.createTempFile("TEMP_" + Calendar.getInstance().getTimeInMillis(), ".jpg", dir);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            tempCameraImagePath = f.getAbsolutePath();
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            startActivityForResult(intent, CAMERA_REQUEST);
        } catch (IOException ioex) {
            Log.e(TAG, "captureCameraImage: " + ioex.getMessage(), ioex);
        }
    }

    /**
     * Targets a file in the app-specific pictures folder, shared with the camera through the
     * FileProvider authority. The camera starts only when some activity handles the intent;
     * otherwise nothing opens, though tempCameraImagePath is already set.
     */
    public void onLaunchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = getPhotoFileUri("TEMP_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(DocUploadActivity.this, "com.driver.hire_me.fileprovider", photoFile));
            tempCameraImagePath = photoFile.getAbsolutePath();
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        } catch (Exception e) {
            Log.e(TAG, "onLaunchCamera: " + e.getMessage(), e);
        }
    }

    public File getPhotoFileUri(String fileName) {
        // App-specific pictures directory
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAG);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // A failed mkdirs is only logged; the path below is returned either way.
            Log.d(TAG, "failed to create directory");
        }
        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * Asks for storage under PERMISSION_REQUEST_CODE, whose grant reopens the gallery in
     * onRequestPermissionsResult.
     */
    private void requestPermissionStorage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Both camera and storage must be granted for a capture to start directly.
     */
    private boolean checkPermission() {
        int camResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


        return camResult == PackageManager.PERMISSION_GRANTED && storageResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for camera and storage together under PERMISSION_REQUEST_CODE_CAMERA_STORAGE; the
     * result handler checks both again before capturing.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_CAMERA_STORAGE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_CAMERA_STORAGE);
        }
    }
}
