/*
 * Final step of parent sign-up: it shows the names, relationship and "known as" values, lets the
 * user pick a profile photo, and registers the account. initialize prefills the form from the
 * static sign-up fields in MainStorageUtils. The photo flow runs from a tap on the image, through
 * onActivityResult and the ImageSelector, to onImageSelected. On Next, validateFeilds gates a
 * write-back of the four fields into MainStorageUtils. register then posts one form to the /auth
 * endpoint, as an email or a Facebook sign-up depending on whether a Facebook id was stored. On
 * success moveToKidSetup opens AddKidActivity and closes the sign-up screens.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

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

import de.hdodenhof.circleimageview.CircleImageView;

import id.voela.actrans.AcTrans;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddParentProfileRemainingActivity extends AppCompatActivity implements View.OnClickListener, ImageSelector.OnImageSelectionListener {

    Button btn_next_profile;

    CircleImageView profile_image;

    EditText et_firstName, et_lastName, et_reationShipWithKid, et_known_as;

    ImageSelector imageSelector;

    /**
     * Picture chosen on this screen. It stays null until onImageSelected receives a non-null
     * bitmap, and register then falls back to MainStorageUtils.userSigningUpBitmap.
     */
    private Bitmap selectedImageBitmape = null;

    /**
     * Snapshots of the shared sign-up state read once in initialize; fbId decides which
     * registration form register sends.
     */
    String firstNameLocal, lastNameLocal, relationshipLocal, knownAsLocal, fbId;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the custom fonts apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before setContentView, so the layout is first shown without
        // the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_parent_profile_remaining);
        initialize();
    }

    private void initialize() {
        btn_next_profile = (Button) findViewById(R.id.btn_next_profile);


        profile_image = (CircleImageView) findViewById(R.id.profile_image);


        et_firstName = (EditText) findViewById(R.id.et_firstName);
        et_lastName = (EditText) findViewById(R.id.et_lastName);
        et_reationShipWithKid = (EditText) findViewById(R.id.et_reationShipWithKid);
        et_known_as = (EditText) findViewById(R.id.et_known_as);


        btn_next_profile.setOnClickListener(this);
        profile_image.setOnClickListener(this);
        imageSelector = new ImageSelector(this, this);

        // These static strings must be non-null, because equals is called on each of them below.
        firstNameLocal = MainStorageUtils.userSigningUpFirstName;
        lastNameLocal = MainStorageUtils.userSigningUpLastName;
        relationshipLocal = MainStorageUtils.userSigningUpRelationship;
        knownAsLocal = MainStorageUtils.userSigningUpKonwnToAs;

        fbId = MainStorageUtils.userSigningUpFaceBookId;


        // All four fields are restored only when every stored value is non-empty. The first and
        // last names are also restored on their own below, so for example a stored first and last
        // name with a blank relationship still fills the two name fields.
        if (!firstNameLocal.equals("") && !lastNameLocal.equals("") && !relationshipLocal.equals("") && !knownAsLocal.equals("")) {
            et_firstName.setText(firstNameLocal);
            et_lastName.setText(lastNameLocal);
            et_reationShipWithKid.setText(relationshipLocal);
            et_known_as.setText(knownAsLocal);
        }

        if (!firstNameLocal.equals(""))
            et_firstName.setText(firstNameLocal);
        if (!lastNameLocal.equals(""))
            et_lastName.setText(lastNameLocal);


        // Shows a previously stored sign-up picture; it is also register's fallback image when
        // nothing new is picked.
        if (MainStorageUtils.userSigningUpBitmap != null)
            profile_image.setImageBitmap(MainStorageUtils.userSigningUpBitmap);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        new AcTrans.Builder(this).performSlideToRight();
    }

    /**
     * Fails if any of the four fields is empty and shows one alert. Text is not trimmed, so a
     * field holding only spaces counts as filled.
     */
    private boolean validateFeilds() {
        String error = null;
        if (et_firstName.getText().toString().isEmpty()
                || et_lastName.getText().toString().isEmpty()
                || et_reationShipWithKid.getText().toString().isEmpty()
                || et_known_as.getText().toString().isEmpty()) {
            error = "Fields must be filled";
        }
        if (error != null) {
            showAlert(error);
            return false;
        }
        return true;
    }

    private void showAlert(String error) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, error);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_profile:
                if (validateFeilds()) {
                    // Values are written to the shared sign-up state before the request, so they
                    // persist even if registration then fails, and initialize will prefill them on
                    // a later visit.
                    MainStorageUtils.userSigningUpFirstName = et_firstName.getText().toString();
                    MainStorageUtils.userSigningUpLastName = et_lastName.getText().toString();
                    MainStorageUtils.userSigningUpRelationship = et_reationShipWithKid.getText().toString();
                    MainStorageUtils.userSigningUpKonwnToAs = et_known_as.getText().toString();

                    register();
                }
                break;
            case R.id.profile_image:
                // Opens the image source chooser; the picked image comes back through
                // onActivityResult to onImageSelected.
                imageSelector.showSourceAlert();
                break;
        }
    }


    @Override
    public void onImageSelected(Bitmap bitmap, Uri resultUri) {
        // A null bitmap is ignored, leaving any earlier selection and the displayed picture in
        // place.
        if (bitmap != null) {
            profile_image.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is handed to imageSelector; this activity does not check
        // requestCode itself.
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Without a network connection, only an alert is shown and nothing is sent. Otherwise the
     * image is encoded by GenaricUtils.getImageBase64 from the newly picked bitmap, or else from
     * the stored sign-up bitmap.
     */
    private void register() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            final String imageStr;

            if (selectedImageBitmape != null)
                imageStr = GenaricUtils.getImageBase64(selectedImageBitmape);
            else
                imageStr = GenaricUtils.getImageBase64(MainStorageUtils.userSigningUpBitmap);

            // An empty fbId means an email sign-up: username and password are sent with provider
            // "email". Otherwise the Facebook id is sent with provider "facebook" and no password.
            // Both forms use the email as the UID.
            if (fbId.equals("")) {
                // The progress dialog shown here is dismissed first in the callback, so every
                // outcome removes it.
                AlertUtils.showProgress(this);
                Ion.with(this)
                        .load(Constants.URLS.actualbaseURL + "/auth")
                        .setTimeout(Constants.TIMEOUT)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .setBodyParameter(Constants.RegisterConstants.EMAIL, MainStorageUtils.userSigningUpEmail)
                        .setBodyParameter(Constants.RegisterConstants.USERNAME, MainStorageUtils.userSigningUpUsername)
                        .setBodyParameter(Constants.RegisterConstants.PASSWORD, MainStorageUtils.userSigningUpPassword)
                        .setBodyParameter(Constants.RegisterConstants.FIRSTNAME, et_firstName.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.LASTNAME, et_lastName.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.RELATION, et_reationShipWithKid.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.KNOWNAS, et_known_as.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.UID, MainStorageUtils.userSigningUpEmail)
                        .setBodyParameter(Constants.RegisterConstants.PROVIDER, "email")
                        .setBodyParameter(Constants.RegisterConstants.IMAGE, imageStr)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                AlertUtils.dismissProgress();
                                // A null response (no reply at all) shows the generic alert.
                                if (result == null || result.equals("")) {
                                    showAlert(Constants.GenericErrorMsg);
                                    return;
                                }
                                try {
                                    if (result.getResult() != null) {
                                        // Response headers are saved before the body is parsed, so
                                        // they are stored even when the server reports failure or
                                        // the JSON is malformed.
                                        GenaricUtils.saveUpdatedHeaders(AddParentProfileRemainingActivity.this, result.getHeaders());
                                        JSONObject responceJson = new JSONObject(result.getResult());
                                        // A missing "success" key counts as failure. The server's
                                        // "message" is shown if present, otherwise the generic
                                        // error.
                                        if (responceJson.optBoolean("success", false)) {

                                            // The user must be stored before navigating, since
                                            // moveToKidSetup finishes this activity.
                                            parseSignupResponce(responceJson);
                                            moveToKidSetup();

                                        } else {
                                            showAlert(responceJson.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } else {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } catch (JSONException ex) {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        });
            } else {
                // Facebook branch: same endpoint and response handling as the email branch, with a
                // different body.
                AlertUtils.showProgress(this);
                Ion.with(this)
                        .load(Constants.URLS.actualbaseURL + "/auth")
                        .setTimeout(Constants.TIMEOUT)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .setBodyParameter(Constants.RegisterConstants.EMAIL, MainStorageUtils.userSigningUpEmail)
                        .setBodyParameter(Constants.RegisterConstants.FACEBOOKID, fbId)
                        .setBodyParameter(Constants.RegisterConstants.FIRSTNAME, et_firstName.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.LASTNAME, et_lastName.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.RELATION, et_reationShipWithKid.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.KNOWNAS, et_known_as.getText().toString())
                        .setBodyParameter(Constants.RegisterConstants.UID, MainStorageUtils.userSigningUpEmail)
                        .setBodyParameter(Constants.RegisterConstants.PROVIDER, "facebook")
                        .setBodyParameter(Constants.RegisterConstants.IMAGE, imageStr)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                AlertUtils.dismissProgress();
                                if (result == null || result.equals("")) {
                                    showAlert(Constants.GenericErrorMsg);
                                    return;
                                }
                                try {
                                    if (result.getResult() != null) {
                                        GenaricUtils.saveUpdatedHeaders(AddParentProfileRemainingActivity.this, result.getHeaders());
                                        JSONObject responceJson = new JSONObject(result.getResult());
                                        if (responceJson.optBoolean("success", false)) {

                                            parseSignupResponce(responceJson);
                                            moveToKidSetup();

                                        } else {
                                            showAlert(responceJson.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } else {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } catch (JSONException ex) {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        });
            }


        } else {
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }
    }


    /**
     * Opens kid setup with a slide-up transition, then finishes the earlier sign-up activity held
     * in MainStorageUtils.SignUpContext (when set) and this one. Back from AddKidActivity
     * therefore does not return into sign-up.
     */
    private void moveToKidSetup() {
        Intent intent = new Intent(this, AddKidActivity.class);
        startActivity(intent);
        new AcTrans.Builder(this).performSlideToTop();
        if (MainStorageUtils.SignUpContext != null)
            MainStorageUtils.SignUpContext.finish();
        finish();
    }


    private void parseSignupResponce(JSONObject responceJson) {
        // optJSONObject yields null when the response has no "user" object, and that null is what
        // reaches setLogedInUser.
        MainStorageUtils.setLogedInUser(this, responceJson.optJSONObject("user"));
    }
}
