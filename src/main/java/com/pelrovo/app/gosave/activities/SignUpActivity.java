/*
 * Holds the first sign-up step: email, username, password with confirmation, and an optional
 * profile picture. Once the fields pass validation, the values are placed in static fields of
 * MainStorageUtils, together with this activity as a context. The next step,
 * AddParentProfileRemainingActivity, is then started. This screen is not finished, so back from
 * the next step returns here. Picking a picture is delegated to ImageSelector, which needs both
 * activity results and permission results forwarded to it.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import id.voela.actrans.AcTrans;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener,ImageSelector.OnImageSelectionListener {
    Button btn_next_profile;
    EditText et_email,et_username,et_password,et_confirm_password;
    TextView tvLogin;
    /**
     * Toggles whether both password fields show their text; its own label flips between "Hide" and
     * "Show".
     */
    CheckBox showText;
    ImageSelector imageSelector;
    CircleImageView profile_image;
    /**
     * Stays null when no picture is picked, and is handed on as-is to the next sign-up step.
     */
    Bitmap selectedImageBitmape;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sign_up);
        initialize();
    }

    private void initialize(){
        btn_next_profile = (Button)findViewById(R.id.btn_next_profile);
        et_email = (EditText)findViewById(R.id.et_email);
        et_username = (EditText)findViewById(R.id.et_username);
        et_password =(EditText)findViewById(R.id.et_password);
        et_confirm_password = (EditText)findViewById(R.id.et_confirm_password);
        tvLogin = (TextView)findViewById(R.id.tvLogin);
        showText = (CheckBox)findViewById(R.id.showText);
        profile_image = (CircleImageView)findViewById(R.id.profile_image);
        btn_next_profile.setOnClickListener(this);
        profile_image.setOnClickListener(this);
        imageSelector= new ImageSelector(this,this);
        tvLogin.setOnClickListener(this);
        showText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showText.setText("Hide");
                    // show password
                    et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_confirm_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    showText.setText("Show");
                    // hide password
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        new AcTrans.Builder(this).performSlideToRight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_next_profile:
                // Values are handed on only after validation, so the next step never receives
                // empty fields, mismatched passwords or an invalid email.
                if(validateFeilds()){

                    MainStorageUtils.userSigningUpEmail = et_email.getText().toString();
                    MainStorageUtils.userSigningUpUsername = et_username.getText().toString();
                    MainStorageUtils.userSigningUpPassword = et_password.getText().toString();
                    MainStorageUtils.userSigningUpBitmap = selectedImageBitmape;
                    // The next step receives this activity through a static field, which keeps a
                    // reference to it after it starts.
                    MainStorageUtils.SignUpContext = this;
                    Intent mainIntent = new Intent(this, AddParentProfileRemainingActivity.class);
                    startActivity(mainIntent);
                    new AcTrans.Builder(this).performSlideToTop();
                }
                    break;
            case R.id.tvLogin:
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                new AcTrans.Builder(this).performSlideToRight();
                // Finishing here removes sign-up from the back stack, so back from the login
                // screen does not return to it.
                finish();
                break;
            case R.id.profile_image:
                pickProfileImage();
                break;

        }
    }

    private void pickProfileImage(){
        imageSelector.showSourceAlert();
    }

    /**
     * Checks run in order and stop at the first failure: any empty field, then email format, then
     * password equality. For example, a bad email with mismatched passwords reports only the email
     * problem.
     */
    private boolean validateFeilds(){
        String errorMsg = null;
        if(!et_email.getText().toString().isEmpty() && !et_username.getText().toString().isEmpty() && !et_password.getText().toString().isEmpty() && !et_confirm_password.getText().toString().isEmpty()){

            if(!GenaricUtils.isValidEmail(et_email.getText().toString())){
                errorMsg = "Email must be valid";

            }else if(!et_password.getText().toString().equals(et_confirm_password.getText().toString())){

                errorMsg = "Password & Confirm password must be same";

            }

        }else{

            errorMsg= "Fields must be filled";
        }
        if(errorMsg!=null){
            showAlert(errorMsg);
            return false;
        }
        return true;
    }

    private void showAlert(String msg){
        AlertUtils.showAlert(this,Constants.ErrorAlertTitle,msg);
    }

    @Override
    public void onImageSelected(Bitmap imageBitmap, Uri uri) {
        if(imageBitmap!=null){
            profile_image.setImageBitmap(imageBitmap);
            selectedImageBitmape = imageBitmap;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guards against a result arriving before initialize has created the selector.
        if(imageSelector!=null){
            imageSelector.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results so the selector can continue after the user grants camera or
        // storage access.
        imageSelector.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
