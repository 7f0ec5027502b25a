/*
 * Collects a child profile across three tab panels and sends it to the server. The panels are
 * account info (tab 0), device info (tab 1) and personal info (tab 2), and one tab listener shows
 * only the matching panel. The device panel is filled from a QR scan that supplies the device key
 * and serial number. The personal panel and the final submit both refuse to proceed until that
 * scan has set both values. Gender, birth date and an optional picture are kept in fields and
 * posted together in createKid, which on success sets shared flags and leaves the screen.
 */
package com.pelrovo.app.gosave.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SetupKidActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, ImageSelector
        .OnImageSelectionListener {
    private TabLayout tabLayout;
    private LinearLayout accountInfoLayout;
    private LinearLayout personalInfoLayout;
    private LinearLayout deviceInformation;
    private LinearLayout contBoy;
    private LinearLayout contGirl;
    /**
     * Starts true, and initView calls toggleGender(true) to match, so the form defaults to boy;
     * createKid sends "Male" or "Female" from this flag.
     */
    private boolean isBoy = true;
    private ImageView ivGirl;
    private ImageView ivBoy;
    private ImageView circularImageView;
    TextView tvDeviceIME;
    EditText edFirstName;
    EditText edLastName;
    EditText edNickName;
    TextView tvDOB;
    private ImageSelector imageSelector;
    /**
     * Stays null until the user picks a date in onDateSet, and validateField uses that null to
     * detect a missing birth date.
     */
    private String date;
    Button btnDone;
    /**
     * Set together with serialNumber only by a successful QR scan in onActivityResult;
     * validateDevice treats either one being null as "not scanned yet".
     */
    private String deviceFCM;
    private String serialNumber;
    /**
     * Remains null if the user never picks a picture; onImageSelected only assigns non-null
     * bitmaps.
     */
    private Bitmap selectedImageBitmape;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setup_kid);
        initView();
    }

    private void initView() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        accountInfoLayout = (LinearLayout) findViewById(R.id.cont_account_info);
        personalInfoLayout = (LinearLayout) findViewById(R.id.cont_personal_info);
        deviceInformation = (LinearLayout) findViewById(R.id.cont_device_info);

        contBoy = (LinearLayout) findViewById(R.id.cont_boy);
        contGirl = (LinearLayout) findViewById(R.id.cont_girl);
        ivGirl = (ImageView) findViewById(R.id.iv_girl);
        ivBoy = (ImageView) findViewById(R.id.iv_boy);
        tvDeviceIME = (TextView) findViewById(R.id.tv_serial_number);
        edFirstName = (EditText) findViewById(R.id.et_first_name);
        edLastName = (EditText) findViewById(R.id.et_last_name);
        edNickName = (EditText) findViewById(R.id.et_nick_name);
        tvDOB = (TextView) findViewById(R.id.tv_dob);
        circularImageView = (ImageView) findViewById(R.id.kid_profile);
        imageSelector = new ImageSelector(this, this);
        btnDone = (Button) findViewById(R.id.btn_next);
        setTabChangeListener();
        // Applies the default gender styling, so the boy card is highlighted before the user
        // touches anything.
        toggleGender(true);
    }

    private void setTabChangeListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        showAccountInfo();
                        break;
                    case 1:
                        showDeviceInfo();
                        break;
                    case 2:
                        showPersonalInfo();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Runs after the listener is attached so that selecting tab 1 fires onTabSelected and
        // shows the device panel first, instead of whatever tab the layout marks as selected.
        tabLayout.getTabAt(1).select();

    }

    private void showDeviceInfo() {
        accountInfoLayout.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.GONE);
        deviceInformation.setVisibility(View.VISIBLE);
    }

    private void showPersonalInfo() {
        // Tapping the personal tab directly is gated like the Next button: without a scanned
        // device an alert is shown and selection bounces back to the device tab.
        if (!validateDevice()) {
            tabLayout.getTabAt(1).select();
            // Moves the tab indicator as well as the selection, so the highlighted tab matches the
            // panel that is actually visible.
            tabLayout.setScrollPosition(1, 0, true);
            return;
        }
        accountInfoLayout.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.VISIBLE);
        deviceInformation.setVisibility(View.GONE);
    }

    private void showAccountInfo() {
        accountInfoLayout.setVisibility(View.VISIBLE);
        personalInfoLayout.setVisibility(View.GONE);
        deviceInformation.setVisibility(View.GONE);

    }

    /**
     * Stores the choice for the request body and restyles both cards; true selects boy and false
     * selects girl.
     */
    public void toggleGender(boolean isChecked) {
        isBoy = isChecked;
        if (isChecked) {
            selectBoy();
        } else {
            selectGirl();
        }
    }

    private void selectGirl() {
        contGirl.setBackgroundColor(Color.WHITE);
        contBoy.setBackgroundColor(Color.parseColor("#e3e4e4"));
        ivBoy.setColorFilter(Color.parseColor("#FFAAAAAA"));
        // The chosen card gets a white background and a pink icon tint while the other is greyed,
        // and selectBoy mirrors this exactly.
        ivGirl.setColorFilter(getResources().getColor(R.color.pink));
    }

    private void selectBoy() {
        contBoy.setBackgroundColor(Color.WHITE);
        contGirl.setBackgroundColor(Color.parseColor("#e3e4e4"));
        ivGirl.setColorFilter(Color.parseColor("#FFAAAAAA"));
        ivBoy.setColorFilter(getResources().getColor(R.color.pink));
    }

    /**
     * The spinner dialog opens on today's date, allows no date after today and none before 1
     * January 2000, and reports the pick to onDateSet.
     */
    public void openDateOfBirthPicker() {
        Calendar calendar = Calendar.getInstance();
        SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .spinnerTheme(R.style.NumberPickerStyle)
                .showTitle(true)
                .showDaySpinner(true)
                .defaultDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .maxDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .minDate(2000, Calendar.JANUARY, 1);
        DatePickerDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Dispatches clicks by view id; ids not listed here are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cont_boy:
                toggleGender(true);
                break;
            case R.id.cont_girl:
                toggleGender(false);

                break;
            case R.id.tv_dob:
                openDateOfBirthPicker();
                break;
            case R.id.btn_scan_qr:
                scanQRCode();
                break;
            case R.id.btn_next:
                onNextClick();
                break;
            case R.id.kid_profile:
                imageSelector.showSourceAlert();
                break;
        }
    }

    /**
     * The Next button advances one tab at a time: from tab 0 it always goes to tab 1, from tab 1
     * only once the device is scanned, and on tab 2 it submits once the personal fields pass
     * validation.
     */
    private void onNextClick() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                tabLayout.getTabAt(1).select();
                tabLayout.setScrollPosition(1, 0, true);
                break;
            case 1:
                if (validateDevice()) {
                    tabLayout.getTabAt(2).select();
                    tabLayout.setScrollPosition(2, 0, true);

                }
                break;
            case 2:
                if (validateField()) {
                    createKid();
                }
                break;
        }
    }

    /**
     * Both checks run and the later one wins, so with empty names and no birth date the alert asks
     * for the date of birth, not the names.
     */
    private boolean validateField() {
        String msg = null;
        if (edFirstName.getText().toString().isEmpty()
                || edLastName.getText().toString().isEmpty()
                || edNickName.getText().toString().isEmpty()) {
            msg = "Please fill all fields in Kid's information tab";
        }
        if(date==null){
            msg = "Please select date of birth";
        }
        if (msg != null) {
            showAlert(msg);
            return false;
        }
        return true;
    }

    /**
     * Succeeds only after a QR scan has set both the device key and the serial number, and shows
     * an alert otherwise.
     */
    private boolean validateDevice() {
        String msg = null;
        if (deviceFCM == null || serialNumber == null) {
            msg = "Scan Toy app qr to continue";
        }
        if (msg != null) {
            showAlert(msg);
            return false;
        }
        return true;
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, msg);
    }

    /**
     * Without a network connection an alert is shown and nothing is sent; the Done button stays
     * enabled so the user can retry.
     */
    private void createKid() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            String image64 = GenaricUtils.getImageBase64(selectedImageBitmape);
            // The button is disabled while the request is in flight so repeated taps cannot post
            // the same child twice; every failure branch below re-enables it.
            btnDone.setEnabled(false);
            AlertUtils.showProgress(this);
            Ion.with(this)
                    .load(Constants.URLS.setup_kid_profile)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setTimeout(Constants.TIMEOUT)
                    .setBodyParameter(Constants.SetUPKidConstants.FIRSTNAME, edFirstName.getText().toString())
                    .setBodyParameter(Constants.SetUPKidConstants.LASTNAME, edLastName.getText().toString())
                    .setBodyParameter(Constants.SetUPKidConstants.NICKNAME, edNickName.getText().toString())
                    .setBodyParameter(Constants.SetUPKidConstants.GENDER, isBoy?"Male":"Female")
                    .setBodyParameter(Constants.SetUPKidConstants.BIRTHDAY, date)
                    .setBodyParameter(Constants.SetUPKidConstants.TOYSERIALNUMBER, serialNumber)
                    .setBodyParameter(Constants.SetUPKidConstants.GCMKEY, deviceFCM)
                    .setBodyParameter(Constants.SetUPKidConstants.IMAGE, image64)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // The progress dialog is dismissed before the result is inspected, so
                            // it closes on every outcome.
                            AlertUtils.dismissProgress();
                            // A null response or null body, such as after a timeout or connection
                            // error, falls through to the generic error alert.
                            if (result != null && result.getResult() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result.getResult());
                                    // Only an explicit true "success" in the JSON counts; a
                                    // missing key is treated as failure and the server's "message"
                                    // is shown, or the generic text if that is absent too.
                                    boolean success = jsonObject.optBoolean("success", false);
                                    if (success) {
                                        moveToHome();
                                    } else {
                                        showAlert(jsonObject.optString("message", Constants.GenericErrorMsg));
                                        btnDone.setEnabled(true);
                                    }
                                } catch (JSONException err) {
                                    // A body that is not a JSON object is reported with the
                                    // generic message instead of crashing.
                                    btnDone.setEnabled(true);
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                btnDone.setEnabled(true);
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }
    }

    /**
     * Sets flags in the SharedData singleton that another screen reads to reload and go home, then
     * closes this screen through the normal back path.
     */
    private void moveToHome() {
        SharedData.getInstance().setRefreshRequired(true);
        SharedData.getInstance().setGoToHome(true);
        onBackPressed();
    }

    private void scanQRCode() {
        Intent i = new Intent(this, ScanQRActivity.class);
        // The constant ScanQRActivity.resultCodeQR is used as the request code here and is matched
        // against requestCode in onActivityResult.
        startActivityForResult(i, ScanQRActivity.resultCodeQR);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first handed to the image selector, which picks out its own camera or
        // gallery requests, before the QR check below.
        imageSelector.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ScanQRActivity.resultCodeQR) {
            if (resultCode == Activity.RESULT_OK) {
                // QR payload is "<fcm key>,<serial number>"
                String toyQRResult = data.getStringExtra("result");
                // With a payload of "abc,123", deviceFCM becomes "abc" and serialNumber becomes
                // "123"; a payload with no comma makes index 1 throw.
                serialNumber = toyQRResult.split(",")[1];
                deviceFCM = toyQRResult.split(",")[0];
                // Only the serial number is shown to the user; the device key is kept just for the
                // request.
                tvDeviceIME.setText(serialNumber);
                Log.e("qrscan", deviceFCM);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
        // Stores the formatted string that is both shown and sent as the birthday, so the display
        // and the request always agree.
        date = GenaricUtils.getFormatedDate(selectedDay, selectedMonth, selectedYear);
        tvDOB.setText(date);
    }

    @Override
    public void onImageSelected(Bitmap imageBitmap, Uri uri) {
        // A null bitmap leaves both the preview and any earlier selection unchanged.
        if (imageBitmap != null) {
            circularImageView.setImageBitmap(imageBitmap);
            selectedImageBitmape = imageBitmap;
        }
    }
}
