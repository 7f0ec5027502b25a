/*
 * Collects a new kid's details (first, last and nick name, date of birth, gender and an optional
 * photo) and, once they pass validation, stores them in static fields of MainStorageUtils before
 * opening ScanQRActivity to link a toy. Clicks on every control go through one onClick switch,
 * while the photo and the birth date come back asynchronously through the ImageSelector and
 * date-picker callbacks into instance fields. The shared MainStorageUtils.isFromHome flag decides
 * whether the skip control returns to the previous screen or opens HomeActivity.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import id.voela.actrans.AcTrans;

import java.util.Calendar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddKidActivity extends AppCompatActivity implements View.OnClickListener, ImageSelector.OnImageSelectionListener, DatePickerDialog.OnDateSetListener {

    Button linkToyBtn;
    TextView skipBtn;
    private LinearLayout contBoy, contGirl;
    private ImageView ivBoy, ivGirl;
    /**
     * Starts as boy, matching the toggleGender(true) call at the end of initialize, and decides
     * the "Male" or "Female" value stored on submit.
     */
    private boolean isBoy = true;
    CircleImageView profile_image;
    EditText etFirstName, etLastName, etNickName;
    /**
     * Stays null until ImageSelector returns a non-null bitmap, so a kid saved without a photo
     * gets a null kidProfileImage.
     */
    private Bitmap selectedImageBitmape;

    TextView tvDOB;
    /**
     * Null until onDateSet runs; validateField relies on this null to tell that no birth date was
     * picked.
     */
    private String date;
    ImageSelector imageSelector;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font settings to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_kid);

        initialize();
    }

    private void initialize() {
        linkToyBtn = (Button) findViewById(R.id.linkToyBtn);
        skipBtn = (TextView) findViewById(R.id.skipBtn);
        contBoy = (LinearLayout) findViewById(R.id.cont_boy);
        contGirl = (LinearLayout) findViewById(R.id.cont_girl);
        ivGirl = (ImageView) findViewById(R.id.iv_girl);
        ivBoy = (ImageView) findViewById(R.id.iv_boy);
        profile_image= (CircleImageView) findViewById(R.id.profile_image);

        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etNickName = (EditText) findViewById(R.id.etNickName);

        tvDOB = (TextView) findViewById(R.id.tv_dob);

        profile_image= (CircleImageView) findViewById(R.id.profile_image);

        linkToyBtn.setOnClickListener(this);
        skipBtn.setOnClickListener(this);
        contBoy.setOnClickListener(this);
        contGirl.setOnClickListener(this);
        profile_image.setOnClickListener(this);
        tvDOB.setOnClickListener(this);
        // When isFromHome is "1" the skip control is relabelled "Back" and
        // KidAddedFromQRTHroughHome is also set to "1" in the shared storage.
        if(MainStorageUtils.isFromHome.equals("1")) {
            skipBtn.setText("Back");
            MainStorageUtils.KidAddedFromQRTHroughHome="1";
        }
        // The activity is both the context and the listener; picked images arrive in
        // onImageSelected once onActivityResult forwards the result.
        imageSelector=new ImageSelector(this,this);
        // Highlights the boy option so the screen matches the default isBoy value.
        toggleGender(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linkToyBtn:
                // All three names and the birth date are copied into static storage only after
                // validation, and finish() keeps this form off the back stack.
                if (validateField()) {
                    MainStorageUtils.kidFirstName = etFirstName.getText().toString();
                    MainStorageUtils.kidLastName = etLastName.getText().toString();
                    MainStorageUtils.kidNickName = etNickName.getText().toString();
                    MainStorageUtils.kidDOB = date;
                    MainStorageUtils.kidProfileImage = selectedImageBitmape;
                    MainStorageUtils.kidGender = isBoy ? "Male" : "Female";
                    startActivity(new Intent(this, ScanQRActivity.class));
                    new AcTrans.Builder(this).performSlideToTop();
                    finish();
                }
                break;
            case R.id.skipBtn:
                // Clearing isFromHome before finishing makes later visits behave like the non-home
                // path unless the flag is set again.
                if(MainStorageUtils.isFromHome.equals("1")){
                    MainStorageUtils.isFromHome="";

                    finish();
                }else {
                    startActivity(new Intent(this, HomeActivity.class));
                    new AcTrans.Builder(this).performSlideToTop();
                    finish();
                }
                break;
            case R.id.cont_boy:
                toggleGender(true);
                break;
            case R.id.cont_girl:
                toggleGender(false);
                break;
            case R.id.profile_image:
                imageSelector.showSourceAlert();

                break;
            case R.id.tv_dob:

                openDateOfBirthPicker();
                break;

        }
    }

    /**
     * Stores the choice and recolours the two icons: the chosen one is tinted purple, the other
     * gray, and the chosen container gets a white background.
     */
    public void toggleGender(boolean isBoy) {
        this.isBoy = isBoy;
        if (isBoy)
            selectBoy();
        else
            selectGirl();
    }

    private void selectGirl() {
        contGirl.setBackgroundColor(Color.WHITE);
        ivBoy.setColorFilter(getResources().getColor(R.color.Gray));
        ivGirl.setColorFilter(getResources().getColor(R.color.purple));

    }

    private void selectBoy() {
        contBoy.setBackgroundColor(Color.WHITE);
        ivGirl.setColorFilter(getResources().getColor(R.color.Gray));
        ivBoy.setColorFilter(getResources().getColor(R.color.purple));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding every result lets ImageSelector pick out its own request codes from camera or
        // gallery.
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month follows Calendar's zero-based numbering, the same values used for
        // defaultDate and minDate below.
        date= GenaricUtils.getFormatedDate(dayOfMonth,monthOfYear,year);
        tvDOB.setText(date);
    }


    @Override
    public void onImageSelected(Bitmap bitmap, Uri Imageuri) {
        // A null bitmap is ignored, so an earlier photo stays both on screen and in
        // selectedImageBitmape.
        if(bitmap !=null) {
            profile_image.setImageBitmap(bitmap);
            selectedImageBitmape=bitmap;
        }

    }

    /**
     * Passing this as the callback routes the picked date to onDateSet.
     */
    public void openDateOfBirthPicker() {
        Calendar calendar = Calendar.getInstance();


        // The picker opens on today, and today is also the latest allowed date. The earliest is 1
        // January 2000.
        new SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .spinnerTheme(R.style.NumberPickerStyle)
                .showTitle(true)
                .showDaySpinner(true)
                .defaultDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .maxDate( calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .minDate(2000, Calendar.JANUARY, 1)
                .build()
                .show();
    }

    /**
     * The empty body makes the system back button do nothing, so this screen can be left only
     * through the skip or link controls.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Returns false and shows a single alert on failure; if names are missing and no date is set,
     * the date message replaces the names message because it is assigned later.
     */
    private boolean validateField() {
        String errorMesage=null;
        if(etFirstName.getText().toString().isEmpty() || etLastName.getText().toString().isEmpty() || etNickName.getText().toString().isEmpty()){
                errorMesage="Fields must be filled";
        }
        // Names are checked without trimming, so names made only of spaces pass here.
        if (date == null) {
            errorMesage= getString(R.string.select_date_msg);
        }

        if(errorMesage!=null) {
            showAlert(errorMesage);
            return false;
        }
        return true;
    }
    private void showAlert(String msg) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle,msg);
    }
}
