/*
 * Lets a user request a password reset by entering their email. onClick validates the field. If
 * the field passes and a network is available, the email is posted as a form parameter with no
 * token headers. A reply with success true shows the server message in a toast and closes the
 * screen; any other outcome shows an error alert and leaves the screen open for another try.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.Constants.RegisterConstants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgotPasswordActivity extends AppCompatActivity {

    EditText etEmail;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //To make activity in full screen mode
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot_password);
        initView();
    }

    private void initView() {


        etEmail=findViewById(R.id.et_email);
        // Applies the character filter from GenaricUtils to whatever is typed into the email
        // field.
        etEmail.setFilters(GenaricUtils.getCharacterFilter());
    }

    /**
     * The public onClick(View) signature is the form that a layout's android:onClick attribute
     * requires. initView attaches no listener itself.
     */
    public void onClick(View v) {

        if (validateFeilds()) {
           sendNewPassword();
        }
    }

    /**
     * The validity check runs after the empty check, and when it fails it replaces that message,
     * so only the last failing check is shown. The empty check trims the text, while the validity
     * check receives the text untrimmed.
     */
    private boolean validateFeilds() {
        String error = null;
        if (etEmail.getText().toString().trim().isEmpty()) {
            error = "Please provide Email";
        }

        if(! GenaricUtils.isValidEmail(etEmail.getText().toString())){
            error = "In Valid Email";
        }

        if (error != null) {

            showAlert(Constants.ErrorAlertTitle, error);
            return false;
        } else {

            return true;
        }

    }

    private void showAlert(String title, String msg) {

        AlertUtils.showAlert(this, title, msg);
    }

    /**************************
     * Send request for new password
     ****************************/

    private void sendNewPassword() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            // The content type is set explicitly to form-urlencoded, to match the body parameter
            // sent below.
            Ion
                    .with(this)
                    .load(Constants.URLS.parentForgotPassword)
                    .setTimeout(Constants.TIMEOUT)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .setBodyParameter(RegisterConstants.EMAIL, etEmail.getText().toString())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // The progress dialog is closed first, so each outcome below runs with
                            // it dismissed.
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                // A null body, as when the request fails or times out, shows the
                                // generic error. The exception e is not inspected.
                                if (result.getResult() != null) {

                                    try {
                                        JSONObject obj = new JSONObject(result.getResult());


                                        // A missing or non-boolean success field counts as
                                        // failure.
                                        if (obj.optBoolean("success", false) == true) {

                                            Toast.makeText(ForgotPasswordActivity.this, obj.optString("message", Constants.GenericErrorMsg), Toast.LENGTH_LONG).show();
                                            // finish closes the screen and returns to the previous
                                            // screen after the toast.
                                            finish();
                                        } else {
                                            showAlert(Constants.ErrorAlertTitle, obj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException exx) {
                                        showAlert(Constants.ErrorAlertTitle, Constants.GenericErrorMsg);
                                    }

                                } else {
                                    showAlert(Constants.ErrorAlertTitle, Constants.GenericErrorMsg);
                                }
                            } else {
                                showAlert(Constants.ErrorAlertTitle, Constants.GenericErrorMsg);
                            }
                        }
                    });

        } else {
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }
    }

}
