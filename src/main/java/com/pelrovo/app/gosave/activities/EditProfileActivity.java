/*
 * Lets the logged-in parent edit their first name, last name and known-as name, pick a new profile
 * picture, change their password, and browse their kids in a sideways list with a shortcut to add
 * a kid. onCreate binds the views in initView and then fills them in setData from the stored user
 * and kid list. setData runs again when a local "updateEdit" broadcast arrives, or when onResume
 * sees the shared isChildUpdated flag. Saving the profile and changing the password each pass a
 * validation method first, then send an Ion request carrying the stored token, client and uid
 * headers. The callback saves the returned headers, parses the JSON reply, and either returns to
 * HomeActivity or shows an alert.
 */
package com.pelrovo.app.gosave.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.florent37.shapeofview.shapes.RoundRectView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.adapters.KidsListAdapter;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.models.User;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.Constants.RegisterConstants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.voela.actrans.AcTrans;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditProfileActivity extends AppCompatActivity implements ImageSelector.OnImageSelectionListener, View.OnClickListener {
    LinearLayout backLayout;
    ImageView iv_add;
    EditText etEmail, etUsername, etKnownAs, etFirstName, etLastName, etPassword, etConfirmPassword, etOldPassword, etRelation;
    Button btnSave, btnChangePassword;
    TextView parentName, tvSpendings,saveBtn;
    CircleImageView parentProfile;
    ImageSelector imageSelector;
    /**
     * Bitmap picked through imageSelector. It stays null until onImageSelected receives a non-null
     * bitmap, and it is what updateInfo encodes as base64 for the image parameter.
     */
    private Bitmap selectedImageBitmape;
    /**
     * Logged-in user loaded by setData. updateInfo reads the username and relation from here, not
     * from the form, so those two values are sent back unchanged.
     */
    private User user;
    private TabLayout tabLayout;
    private LinearLayout accountInfoLayout, personalInfoLayout;
    /**
     * Shared kid list copied from MainStorageUtils.kidLists by setData. When it is null or empty,
     * no new adapter is set on rvChilds.
     */
    List<Kid> kidsList = null;
    RecyclerView rvChilds;
    RoundRectView pwdLayout;
    TextView pwdTitle;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //To make activity in full screen mode
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_profile);

        // initView must run before setData, because setData writes into the views that initView
        // looks up.
        initView();
        setData();
        // Any local broadcast with action "updateEdit" reloads the form through setData. The
        // receiver is unregistered again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("updateEdit"));





    }

    private void setData(){

        // The user is reread from storage on every call, so a refresh picks up changes that were
        // saved by other screens.
        user = MainStorageUtils.getLogedInUser(this);
        kidsList = MainStorageUtils.kidLists;
        etFirstName.setText(user.getFirst_name());
        etLastName.setText(user.getLast_name());
        etKnownAs.setText(user.getKnown_to_child_as());
        etEmail.setText(user.getEmail());
        parentName.setText(user.getFirst_name());

        // The email is shown locked and greyed out, and updateInfo never sends it.
        etEmail.setEnabled(false);
        etKnownAs.setEnabled(true);

        etEmail.setTextColor(Color.GRAY);

        Picasso.with(this).load(user.getImage()).placeholder(R.drawable.thmb).into(parentProfile);


        // A new adapter is built only when there are kids. With a null or empty list, any adapter
        // set by an earlier call stays on the RecyclerView.
        if (kidsList != null && kidsList.size() > 0) {
            rvChilds.setAdapter(new KidsListAdapter(EditProfileActivity.this, kidsList));
        }

        //hide password layout if facebook
        if (user.getFacebook_id()!= null && !user.getFacebook_id().equals("")){
            // A non-empty Facebook id hides the title, the fields and the button together, so the
            // change-password path cannot be reached. Nothing in this class makes these views
            // visible again.
            pwdTitle.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.GONE);
            btnChangePassword.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Reloads the form on "updateEdit" broadcasts. It leaves the selected image and the password
     * fields as they are.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           setData();
        }
    };

    private void initView() {
        //Initiate views
        pwdLayout = findViewById(R.id.pwdLayout);
        pwdTitle = findViewById(R.id.pwdTitle);
        iv_add = findViewById(R.id.iv_add);
        btnSave = findViewById(R.id.btnSave);
        parentProfile = findViewById(R.id.profile_image);
        backLayout = findViewById(R.id.backLayout);
        etEmail = findViewById(R.id.et_email);
        etFirstName = findViewById(R.id.et_firstName);
        etLastName = findViewById(R.id.et_lastName);
        etKnownAs = findViewById(R.id.et_known_as);
        saveBtn = findViewById(R.id.saveBtn);
        etOldPassword = findViewById(R.id.et_old_password);
        etPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnChangePassword = findViewById(R.id.btnChangePassword);
        parentName = findViewById(R.id.parentName);
        // The activity is passed both as host and as OnImageSelectionListener, so a picked image
        // comes back through onImageSelected. This depends on onActivityResult forwarding results
        // to the selector.
        imageSelector = new ImageSelector(this, this);
        rvChilds = findViewById(R.id.rv_child);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Horizontal orientation makes the kid list scroll sideways.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvChilds.setLayoutManager(layoutManager);

        //Add listener for click events
        backLayout.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        parentProfile.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);


    }

    @Override
    public void onBackPressed() {
        // Plays the slide-right transition before the normal back handling finishes the activity.
        new AcTrans.Builder(this).performSlideToRight();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Both saveBtn and btnSave end up in the same validate-then-save path.
        switch (view.getId()) {
            case R.id.saveBtn: {
                if (validateFields()) {
                    updateInfo();
                }
                break;
            }
            case R.id.profile_image: {
                imageSelector.showSourceAlert();
                break;
            }
            case R.id.btnChangePassword: {

                if (validatePasswordFields()) {
                    updatePassword();
                }
                break;
            }

            case R.id.btnSave: {

              // performClick fires saveBtn's listener, which is this same method. btnSave
              // therefore runs the saveBtn case: validateFields, then updateInfo.
              saveBtn.performClick();
                break;
            }

            case R.id.backLayout:
                // Calls the superclass directly, which bypasses the overridden onBackPressed and
                // its slide animation.
                super.onBackPressed();
                break;

            case R.id.iv_add: {
                // Sets the shared isFromHome flag to "1" before opening AddKidActivity.
                MainStorageUtils.isFromHome = "1";
                startActivity(new Intent(this, AddKidActivity.class));
                break;
            }

        }
    }

    private void updatePassword() {
        // Without a network connection nothing is sent, and an alert asks the user to verify their
        // connection.
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {


            AlertUtils.showProgress(this);

           // Sends the current and new passwords as form body parameters, along with the token,
           // client and uid headers read from the default shared preferences.
           Ion
                    .with(this)
                    .load(Constants.URLS.parentUpdatePassword)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this,Constants.TOKEN))
                    .setHeader(Constants.CLIENT,MainStorageUtils.getDataFromDefaultSharedPref(this,Constants.CLIENT))
                    .setHeader(Constants.UID,MainStorageUtils.getDataFromDefaultSharedPref(this,Constants.UID))
                    .setBodyParameter("current_password", etOldPassword.getText().toString())
                    .setBodyParameter("new_password",etPassword.getText().toString())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>()

                    {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            // The progress dialog is dismissed first, so every branch below,
                            // including the error alerts, runs with it closed.
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                // A null body, as happens when the request fails, falls through to
                                // the generic error alert. The exception e is never examined.
                                if (result.getResult() != null) {

                                    try {
                                        // Headers are saved before the body is parsed, so
                                        // refreshed auth values are kept even when the body is not
                                        // valid JSON.
                                        GenaricUtils.saveUpdatedHeaders(EditProfileActivity.this, result.getHeaders());
                                        JSONObject obj = new JSONObject(result.getResult());
                                        // success defaults to false, so a missing or non-boolean
                                        // field counts as failure. Failure shows the server's
                                        // message, or the generic one if there is none.
                                        if (obj.optBoolean("success", false) == true) {

                                            Toast.makeText(EditProfileActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                                            // After the toast, moveToHome opens HomeActivity and
                                            // finishes this screen.
                                            moveToHome();
                                        } else {
                                            showAlert(obj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException exx) {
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
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }

    }

    /**
     * Only one message is shown, and the empty-field check runs last and overrides the others. For
     * example, an empty old password with new "abc" and confirm "abd" reports the fill-all-fields
     * message, not the mismatch. The length check is reached only when both new values match:
     * "abc" and "abc" gives the 6-character message.
     */
    private boolean validatePasswordFields() {
        String error = null;
        if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
            error = "Confirm Password is missmatched";
        }
        else if(etPassword.getText().toString().length()<6)
        {
            error = "Password should contain atleast 6 characters ";
        }

        if (etOldPassword.getText().toString().isEmpty() || etPassword.getText().toString().isEmpty() || etConfirmPassword.getText().toString().isEmpty() ) {
            error = "Please fill all fields in Account information tab";
        }


        if (error != null) {
            showAlert(error);
            return false;
        } else {

            return true;

        }
    }

    private void updateInfo() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);

            // selectedImageBitmape is null unless a picture was picked while this activity was
            // alive.
            String image64 = GenaricUtils.getImageBase64(selectedImageBitmape);

            // Sends a PUT with form parameters. Username and relation come from the stored user,
            // and the name fields come from the form.
            Ion
                    .with(this)
                    .load("PUT", Constants.URLS.parentUpdateProfile)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this,Constants.TOKEN))
                    .setHeader(Constants.CLIENT,MainStorageUtils.getDataFromDefaultSharedPref(this,Constants.CLIENT))
                    .setHeader(Constants.UID,MainStorageUtils.getDataFromDefaultSharedPref(this,Constants.UID))
                    .setBodyParameter(RegisterConstants.USERNAME, user.getUsername())
                    .setBodyParameter(RegisterConstants.FIRSTNAME, etFirstName.getText().toString())
                    .setBodyParameter(RegisterConstants.LASTNAME, etLastName.getText().toString())
                    .setBodyParameter(RegisterConstants.RELATION, user.getRelation_to_child())
                    .setBodyParameter(RegisterConstants.KNOWNAS, etKnownAs.getText().toString())
                    .setBodyParameter(RegisterConstants.IMAGE, image64)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>()

                    {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {


                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {

                                    try {
                                        GenaricUtils.saveUpdatedHeaders(EditProfileActivity.this, result.getHeaders());
                                        JSONObject obj = new JSONObject(result.getResult());
                                        if (obj.optBoolean("success", false) == true) {
                                            // Stores the edited user and broadcasts the change
                                            // before moveToHome finishes this activity. A reply
                                            // without a "user" object throws JSONException, which
                                            // is caught below and shows the generic error even
                                            // though success was true.
                                            parseSignupResponce(obj);
                                            moveToHome();
                                        } else {
                                            showAlert(obj.optString("message", Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException exx) {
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
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }

    }

    /**
     * Opens HomeActivity and finishes this one, so pressing back from Home does not return here.
     */
    private void moveToHome() {
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Builds the updated user from the stored copy plus the form values, and takes only the image
     * URL from the response's "user" object. Username and relation are set to their own values, so
     * they stay unchanged. A missing "user" or "image" throws JSONException, which updateInfo
     * catches.
     */
    private void parseSignupResponce(JSONObject responce) throws JSONException {

        User u = MainStorageUtils.getLogedInUser(this);

        u.setFirst_name(etFirstName.getText().toString());
        u.setUsername(u.getUsername());
        u.setLast_name(etLastName.getText().toString());
        u.setRelation_to_child(u.getRelation_to_child());
        u.setKnown_to_child_as(etKnownAs.getText().toString());
        JSONObject userObj = responce.getJSONObject("user");
        if (userObj != null)
            u.setImage(userObj.getString("image"));
        // Storage is written before sendMessage, so receivers of the broadcast read the new
        // values.
        MainStorageUtils.setLogedInUser(this, u);
        sendMessage();

    }


    /**
     * First name, last name and known-as must all be non-empty. There is no trim, so a value of
     * only spaces counts as filled.
     */
    private boolean validateFields() {
        String error = null;

        if (etFirstName.getText().toString().isEmpty() ||
                etLastName.getText().toString().isEmpty() || etKnownAs.getText().toString().isEmpty()) {
            error = "Fields must be filled";
        }


        if (error != null) {
            showAlert(error);
            return false;
        } else {

            return true;

        }
    }

    private void showAlert(String msg) {

        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, msg);
    }


    @Override
    public void onImageSelected(Bitmap bitmap, Uri uri) {
        // A null bitmap is ignored, which keeps the previous preview and the previous selection.
        if (bitmap != null) {
            parentProfile.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that ImageSelector can handle the picker result it started and report back
        // through onImageSelected.
        imageSelector.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the shared flag is 1, this reloads the form, refreshes the kid list, and refreshes
        // the home screen if a reference to it is held. It then resets the flag to 0, so each
        // change triggers only one refresh.
        if (MainStorageUtils.isChildUpdated == 1) {
            setData();
            if(rvChilds!=null && rvChilds.getAdapter()!=null) {
                rvChilds.getAdapter().notifyDataSetChanged();
            }
            if (MainStorageUtils.homeContext != null) {
                MainStorageUtils.homeContext.setHomeData();
            }
            MainStorageUtils.isChildUpdated = 0;
        }
    }
    /**
     * Uses the action "Update_parent_profile", which differs from the "updateEdit" action this
     * activity listens for, so the broadcast does not rerun this activity's own setData.
     */
    private void sendMessage() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Update_parent_profile");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
