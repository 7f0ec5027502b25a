/*
 * Signs a parent in against the backend's auth/sign_in endpoint, either with email and password or
 * through a Facebook login. Taps reach onClick; the Facebook path goes through FacebookHandler,
 * whose result comes back via onActivityResult and onFacebookLoginComplete before fbLogin posts
 * it. When the JSON reply has a success flag, the returned headers and the user object are stored
 * and Home replaces the whole task. A Facebook account the server does not know is handed to the
 * remaining-profile screen through static fields in MainStorageUtils.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.handlers.FacebookHandler;
import com.pelrovo.app.gosave.listeners.OnFacebookResultsListener;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.PermissionUtils;

import id.voela.actrans.AcTrans;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity implements
        OnFacebookResultsListener, View.OnClickListener {

    Button btnFBLogin;
    FacebookHandler facebookHandler;
    EditText etEmail, etPassword;
    CheckBox showText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so custom fonts apply on this screen too.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        initView();
        PermissionUtils.isAllPermissionGranted(this);
    }

    private void initView() {
        btnFBLogin = findViewById(R.id.btn_facebook);
        // Clearing the transformation method turns off the button's default all-caps text, so the
        // label shows as written.
        btnFBLogin.setTransformationMethod(null);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        showText = findViewById(R.id.showText);
        etEmail.setFilters(GenaricUtils.getCharacterFilter());
        showText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Toggling switches the password field between visible and masked input types and
                // flips the checkbox label to match.
                if(isChecked) {
                    showText.setText("Hide");
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT|
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else {
                    showText.setText("Show");
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT|
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // Created with this activity as listener, so Facebook results arrive through the
        // OnFacebookResultsListener methods.
        facebookHandler = new FacebookHandler(this, this);
    }

    @Override
    public void onClick(View v) {
        // Routes the login, Facebook, sign-up and forgot-password views; any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_facebook:
                loginWithFacebook();
                break;
            case R.id.tv_setup_account:
                setUpAccount();
                break;
            case R.id.tv_forgot_password:
                forgotPassword();
                break;
        }
    }

    private void login() { // login call to the app backend
        if (validateFeilds()) {
            if (NetworkUtil.isNetworkConnectionAvailable(this)) {
                AlertUtils.showProgress(this);
                // Posts email and password as a form body; the explicit Content-Type matches the
                // urlencoded body Ion builds from setBodyParameter.
                Ion.with(this)
                        .load(Constants.URLS.actualbaseURL + "/auth/sign_in")
                        .setTimeout(Constants.TIMEOUT)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .setBodyParameter(Constants.LoginConstants.EMAIL, etEmail.getText().toString())
                        .setBodyParameter(Constants.LoginConstants.PASSWORD, etPassword.getText().toString())
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                // Progress is dismissed first, before any branch below.
                                AlertUtils.dismissProgress();
                                if (result != null && !result.equals("")) {
                                    if (result.getResult() != null) {
                                        try {
                                            // Headers are saved before parsing, so they are kept
                                            // even when the body is a failure or not valid JSON.
                                            GenaricUtils.saveUpdatedHeaders(LoginActivity.this, result.getHeaders());
                                            JSONObject json = new JSONObject(result.getResult());
                                            // A missing or false success key shows the server
                                            // message, falling back to the generic one.
                                            boolean status = json.optBoolean("success", false);
                                            if (status) {
                                                // The user is stored before navigation, since Home
                                                // is started right after.
                                                parseSignupResponce(json);
                                                moveToNextScreen();
                                            } else {
                                                showAlert(json.optString("message", Constants.GenericErrorMsg));
                                            }
                                        } catch (JSONException e1) {
                                            showAlert(Constants.GenericErrorMsg);
                                        }
                                    } else {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        });
            } else {
                // Without a connection no request is made.
                AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
            }
        }
    }
//called when login through facebook is done
    private void loginWithFacebookCall(final String fb_userId, String userName, String email) {
        // Only the first two space-separated words are used: "Ann Marie Lee" gives first name
        // "Ann" and last name "Marie", and a single word "Sam" gives an empty last name.
        String[] fullname = userName.split(" ");
        final String fName = fullname[0];
        final String lName = fullname.length > 1 ? fullname[1] : "";
        String mail;
        if (email == null || email.equals("")) {
            mail = fb_userId + "@facebook.com";
        } else {
            mail = email;
        }
        // Every Facebook login ends here, in the network call.
        fbLogin(mail, fName, lName, fb_userId);
    }
//Called when sign in api is successful
    private void parseSignupResponce(JSONObject json) {
        // Only the "user" object of the reply is stored.
        MainStorageUtils.setLogedInUser(this, json.optJSONObject("user"));
    }
//Called to validate the fields
    private boolean validateFeilds() {
        String errorMessage = null;
        // Both fields are trimmed, so input of only spaces is treated as empty.
        if (etEmail.getText().toString().trim().isEmpty() || etPassword.getText().toString().trim().isEmpty()) {
            errorMessage = "Fields must be filled";
        }
        if (errorMessage != null) {
            showAlert(errorMessage);
            return false;
        } else {
            return true;
        }
    }

    private void showAlert(String errorMessage) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, errorMessage);
    }
//Called when sign in api is successful and have to move to next screen
    public void moveToNextScreen() {
        Intent i = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK leaves Home as the only activity, so back does not return to
        // login.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();

    }

    private void setUpAccount() {
        // Login finishes here, so backing out of sign-up does not return to it; the slide
        // animation runs after the start call.
        startActivity(new Intent(this, SignUpActivity.class));
        finish();
        new AcTrans.Builder(this).performSlideToTop();
    }

    private void forgotPassword() {
        // Login stays on the stack, so back from the reset screen returns here.
        startActivity(new Intent(this, ForgotPasswordActivity.class));
        new AcTrans.Builder(this).performSlideToTop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-to-right transition after the default back handling.
        new AcTrans.Builder(this).performSlideToRight();
    }

    private void loginWithFacebook() { // called when user choose facebook for login
        facebookHandler.login(this);
    }

    @Override
    public void onFacebookLoginComplete(String userId, String fullName, String email) { // when facebook response Id received
        loginWithFacebookCall(userId, fullName, email);
    }

    @Override
    public void onFacebookLoginError(String message) {
        // Facebook errors use the same error alert as field validation.
        showAlert(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Facebook handler created in initView.
        facebookHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the same sign_in endpoint as login but sends names and the Facebook id in place of a
     * password.
     */
    private void fbLogin(final String email, final String fName, final String lName, final String faceBookId) {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            Ion.with(this)
                    .load(Constants.URLS.actualbaseURL + "/auth/sign_in")
                    .setTimeout(Constants.TIMEOUT)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .setBodyParameter(Constants.LoginConstants.EMAIL, email)
                    .setBodyParameter(Constants.RegisterConstants.FIRSTNAME, fName)
                    .setBodyParameter(Constants.RegisterConstants.LASTNAME, lName)
                    .setBodyParameter(Constants.RegisterConstants.FACEBOOKID, faceBookId)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(LoginActivity.this, result.getHeaders());
                                        JSONObject json = new JSONObject(result.getResult());
                                        boolean status = json.optBoolean("success", false);
                                        if (status) {
                                            parseSignupResponce(json);
                                            moveToNextScreen();
                                        } else {
                                            // Only the exact message "Resource not exist" leads to
                                            // the profile-completion screen; any other failure
                                            // message is just shown.
                                            if (json.optString("message").equals("Resource not exist")) {
                                                // These static fields carry the Facebook details to
                                                // the remaining-profile screen, which is started
                                                // before this screen finishes.
                                                MainStorageUtils.userSigningUpEmail = email;
                                                MainStorageUtils.userSigningUpFirstName = fName;
                                                MainStorageUtils.userSigningUpLastName = lName;
                                                MainStorageUtils.userSigningUpFaceBookId = faceBookId;
                                                Intent i = new Intent(LoginActivity.this, AddParentProfileRemainingActivity.class);
                                                startActivity(i);
                                                finish();
                                            } else {
                                                showAlert(json.optString("message", Constants.GenericErrorMsg));
                                            }

                                        }
                                    } catch (JSONException e1) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }

    }
}
