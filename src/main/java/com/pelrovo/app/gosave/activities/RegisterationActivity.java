/*
 * Signs up a new parent account, either from a two-tab form or from a Facebook login. The first
 * tab collects email, username and password; the second collects name, relation, the "known as"
 * field, and an optional profile picture chosen through `ImageSelector`. Moving to the second tab
 * is gated by `validatePersonalInformation`, and pressing done is gated by `validateFeilds` before
 * `register` posts the form. A Facebook login instead feeds its email, name and id into
 * `registerWithFacebook`. Both paths save the response headers and the returned `user` object,
 * then open `HomeActivity` and close this screen. Activity results are forwarded to both helpers,
 * and permission results to the image selector.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.handlers.FacebookHandler;
import com.pelrovo.app.gosave.listeners.OnFacebookResultsListener;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterationActivity extends AppCompatActivity implements ImageSelector.OnImageSelectionListener, OnFacebookResultsListener {

    LinearLayout accountInfoLayout;
    LinearLayout personalInfoLayout;
    TabLayout tabLayout;
    Button btnFBLogin;
    CircleImageView circularImageView;
    ImageSelector imageSelector;
    FacebookHandler facebookHandler;
    /**
     * Stays null until the image selector returns a non-null bitmap; whatever it holds when done
     * is pressed is Base64-encoded into the request.
     */
    private Bitmap selectedImageBitmape;
    EditText etEmail;
    EditText etUsername;
    EditText etPassword;
    EditText etConfirmPassword;
    EditText etFirstName;
    EditText etLastName;
    EditText etRelation;
    EditText etKnownAs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registeration);
        initView();
    }

    private void initView() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        accountInfoLayout = (LinearLayout) findViewById(R.id.cont_account_info);
        personalInfoLayout = (LinearLayout) findViewById(R.id.cont_personal_info);
        btnFBLogin = (Button) findViewById(R.id.btn_facebook);
        // A null transformation method keeps the button text as written, instead of the all-caps
        // transform that buttons use by default.
        btnFBLogin.setTransformationMethod(null);
        circularImageView = (CircleImageView) findViewById(R.id.profile_image);
        etEmail = (EditText) findViewById(R.id.et_email);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        // Only the email and username fields get the character filter; the password and personal
        // fields accept any input.
        etEmail.setFilters(GenaricUtils.getCharacterFilter());
        etUsername.setFilters(GenaricUtils.getCharacterFilter());
        etFirstName = (EditText) findViewById(R.id.et_first_name);
        etLastName = (EditText) findViewById(R.id.et_lastname);
        etRelation = (EditText) findViewById(R.id.et_relation);
        etKnownAs = (EditText) findViewById(R.id.et_known_as);
        imageSelector = new ImageSelector(this, this);
        // Both helpers take the activity twice, once as the host and once as the listener, which
        // is why this class implements their callback interfaces.
        facebookHandler = new FacebookHandler(this,this);
        setOnClickListener();

    }

    private void setOnClickListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab index 0 is account info and 1 is personal info. The positions must match the
                // tab order in the layout.
                switch (tab.getPosition()) {
                    case 0:
                        showAccountInfo();
                        break;
                    case 1:
                        showPersonalInfo();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:

                        break;
                    case 1:

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void showPersonalInfo(){
        // If the account fields fail validation, tab 0 is selected again. `TabLayout` reports that
        // selection through `onTabSelected`, which shows the account layout, and the early return
        // keeps the personal layout hidden.
        if (!validatePersonalInformation()) {
            tabLayout.getTabAt(0).select();
            // The indicator is also moved to position 0 with animation, so the highlight matches
            // the tab that was forced back.
            tabLayout.setScrollPosition(0,0f,true);
            return;
        }
        accountInfoLayout.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.VISIBLE);
    }

    private void showAlert(String message){
        AlertUtils.showAlert(RegisterationActivity.this, Constants.ErrorAlertTitle, message);

    }

    private void showAccountInfo(){
        accountInfoLayout.setVisibility(View.VISIBLE);
        personalInfoLayout.setVisibility(View.GONE);
    }


    /**
     * Dispatches clicks by view id. The next button goes through tab selection, so it gets the
     * same validation as tapping the second tab.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                tabLayout.getTabAt(1).select();
                break;
            case R.id.btn_done:
                onDoneClick();
                break;
            case R.id.btn_facebook:
                signUpWithFacebook();
                break;
            case R.id.tv_login:
                finish();
                break;
            case R.id.profile_image:
                pickProfileImage();
                break;
        }
    }

    private void signUpWithFacebook(){
        // The activity is passed so the Facebook login can run against it; its outcome comes back
        // through `onActivityResult` and then the listener methods below.
        facebookHandler.login(this);
    }
    private void pickProfileImage() {
        imageSelector.showSourceAlert();
    }

    private void onDoneClick() {
        // The account tab is not checked again here; it was checked when the user moved to the
        // personal tab.
        if (validateFeilds())
            register();
    }

    private boolean validateFeilds(){
        String errorMessage = null;
        // Any one empty personal field fails the whole check with a single message. Whitespace
        // counts as content, because `isEmpty` does not trim.
        if (etFirstName.getText().toString().isEmpty() || etLastName.getText().toString().isEmpty() || etRelation.getText().toString().isEmpty() || etKnownAs.getText().toString().isEmpty()) {
            errorMessage = "Please fill all fields in Personal information tab";
        }
        if (errorMessage != null)
        {
            showAlert(errorMessage);
            return false;
        }

        return true;
    }

    private boolean validatePersonalInformation(){
        String errorMessage = null;
        // Each later check overwrites `errorMessage`, so only the last failing rule is shown. For
        // example, an empty email with matching passwords "abc" first sets the invalid-email
        // message, then the short-password message, and finally the fill-all-fields message, which
        // is the one displayed.
        if (!GenaricUtils.isValidEmail(etEmail.getText().toString())){
            errorMessage = "In Valid Email";
        }
        // The length rule is in the `else` branch, so it is checked only when both password fields
        // match. For example, "abc" against "abcd" reports the mismatch, while "abc" against "abc"
        // fails the minimum of six characters.
        if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
            errorMessage = "Confirm Password is missmatched";
        }else if(etPassword.getText().toString().length() < 6){
            errorMessage = "Password should contain atleast 6 characters ";
        }

        if (etEmail.getText().toString().isEmpty() || etUsername.getText().toString().isEmpty() || etPassword.getText().toString().isEmpty() || etConfirmPassword.getText().toString().isEmpty()) {
            errorMessage = "Please fill all fields in Account information tab";
        }

        if (errorMessage != null)
        {
            showAlert(errorMessage);
            return false;
        }

        return true;
    }

    private void register(){
        if (NetworkUtil.isNetworkConnectionAvailable(RegisterationActivity.this)) {

            // The image is encoded before the progress dialog appears, so a large bitmap is
            // converted on the calling thread first.
            final String imageBase64 = GenaricUtils.getImageBase64(selectedImageBitmape);
            AlertUtils.showProgress(RegisterationActivity.this);
            Ion.with(RegisterationActivity.this)
                    .load(Constants.URLS.actualbaseURL + "/auth")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .setBodyParameter(Constants.RegisterConstants.EMAIL, etEmail.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.USERNAME, etUsername.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.PASSWORD, etPassword.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.FIRSTNAME, etFirstName.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.LASTNAME, etLastName.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.RELATION, etRelation.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.KNOWNAS, etKnownAs.getText().toString())
                    .setBodyParameter(Constants.RegisterConstants.IMAGE, imageBase64)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            // The progress dialog is dismissed first, so it closes on every
                            // outcome.
                            AlertUtils.dismissProgress();
                            // A null response or a null body string is treated the same: only the
                            // generic error is shown.
                            if (response != null && response.getResult() != null) {

                                try {
                                    // The response headers are stored before the body is parsed,
                                    // so refreshed credentials are kept even when sign-up reports
                                    // failure.
                                    GenaricUtils.saveUpdatedHeaders(RegisterationActivity.this, response.getHeaders());
                                    JSONObject jsonObject = new JSONObject(response.getResult());
                                    // A missing `success` key counts as false; the server's
                                    // `message` is shown, or the generic error if it is absent.
                                    if (jsonObject.optBoolean("success", false))
                                    {
                                        // The user is saved before navigation, so `HomeActivity`
                                        // starts with the logged-in user already stored.
                                        parseSignupResponce(jsonObject);
                                        moveToHome();
                                    }
                                    else{
                                        showAlert(jsonObject.optString("message",Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException exception) {
                                    showAlert(Constants.GenericErrorMsg);

                                }

                            } else {

                                showAlert(Constants.GenericErrorMsg);

                            }
                        }
                    });


        } else {
            AlertUtils.showAlert(RegisterationActivity.this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);

        }
    }

    /**
     * Posts to `parentSignUp` instead of the form's endpoint, without a password or image. The
     * email doubles as the username, and the Facebook id is added as its own parameter. The
     * response is handled the same way as in `register`.
     */
    private void registerWithFacebook(String email,String firstName,String lastName,String fbId){
        if (NetworkUtil.isNetworkConnectionAvailable(RegisterationActivity.this)) {

            AlertUtils.showProgress(RegisterationActivity.this);
            Ion.with(RegisterationActivity.this)
                    .load(Constants.URLS.parentSignUp)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .setBodyParameter(Constants.RegisterConstants.EMAIL, email)
                    .setBodyParameter(Constants.RegisterConstants.USERNAME, email)
                    .setBodyParameter(Constants.RegisterConstants.FIRSTNAME, firstName)
                    .setBodyParameter(Constants.RegisterConstants.LASTNAME, lastName)
                    .setBodyParameter(Constants.RegisterConstants.FACEBOOKID, fbId)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            AlertUtils.dismissProgress();
                            if (response != null && response.getResult() != null) {

                                try {
                                    GenaricUtils.saveUpdatedHeaders(RegisterationActivity.this, response.getHeaders());
                                    JSONObject jsonObject = new JSONObject(response.getResult());
                                    if (jsonObject.optBoolean("success", false))
                                    {
                                        parseSignupResponce(jsonObject);
                                        moveToHome();
                                    }
                                    else{
                                        showAlert(jsonObject.optString("message",Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException exception) {
                                    showAlert(Constants.GenericErrorMsg);

                                }

                            } else {

                                showAlert(Constants.GenericErrorMsg);

                            }
                        }
                    });


        } else {
            AlertUtils.showAlert(RegisterationActivity.this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);

        }
    }

    private void moveToHome(){
        Intent home = new Intent(RegisterationActivity.this,HomeActivity.class);
        startActivity(home);
        finish();
    }

    private void parseSignupResponce(JSONObject jsonObject){

        // If the response has no `user` object, `optJSONObject` passes null to the storage call.
        MainStorageUtils.setLogedInUser(RegisterationActivity.this,jsonObject.optJSONObject("user"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result reaches both helpers; each is given the request code to pick out
        // its own results.
        if (imageSelector != null)
            imageSelector.onActivityResult(requestCode, resultCode, data);

        if (facebookHandler != null)
            facebookHandler.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the image selector receives permission results, because it is the only helper here
        // that asks for a permission.
        imageSelector.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onImageSelected(Bitmap bitmap, Uri imageUri) {
        // A null bitmap is ignored, so cancelling the picker keeps the previous picture and its
        // stored bitmap.
        if (bitmap != null) {
            circularImageView.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
        }
    }

    @Override
    public void onFacebookLoginComplete(String fbId, String userName, String email) {
        // The Facebook display name goes in as the first name and the last name is sent empty,
        // because the listener supplies no separate surname.
        registerWithFacebook(email,userName,"",fbId);
    }

    @Override
    public void onFacebookLoginError(String errorMessage) {

    }
}
