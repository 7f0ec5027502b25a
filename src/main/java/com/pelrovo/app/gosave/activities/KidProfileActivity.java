/*
 * Shows one child's profile for editing, lets the user pick a new photo, and sends updates or a
 * delete request to the backend. initView binds the views and calls setKidData, which loads the
 * child from local storage into the form, and the save, back and photo taps are routed through
 * onClick. Each network call sends the stored token, client and uid headers and shows a progress
 * dialog. When the JSON reply carries a success flag, the local kid list is updated,
 * MainStorageUtils.isChildUpdated is set and "Update_parent_profile" is broadcast so other screens
 * can refresh. The kid field is shared by every step and is loaded before any save or delete can
 * run.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the image selector listener so picked photos come back through onImageSelected, and
 * one click listener shared by the back, save and photo views.
 */
public class KidProfileActivity extends AppCompatActivity
        implements ImageSelector.OnImageSelectionListener, View.OnClickListener {

    /**
     * Kid id from the "kid_id" intent extra; 0, the default when the extra is absent, means show
     * the currently selected kid.
     */
    int id;
    LinearLayout backLayout;
    EditText etFirstName, etLastName, etNickName;
    private ImageView ivBoy, ivGirl;
    private LinearLayout contBoy, contGirl;
    private ImageSelector imageSelector;

    private String date;
    /**
     * Photo chosen in this session; stays null until onImageSelected gets a non-null bitmap, and
     * is what updateKid encodes for upload.
     */
    private Bitmap selectedImageBitmape;
    private CircleImageView kidImage;
    TextView saveBtn, childName;
    boolean isBoy = true;
    /**
     * Child being shown; filled by setKidData and replaced by the server's copy after a successful
     * update. Both delete and update read its id.
     */
    private Kid kid;
    private TextView tvDOB, tvEarning;
    private boolean isDateRepicked = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the app's custom fonts apply to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen before the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_kid_profile);
        initView();
    }

    private void initView() {
if (getIntent() != null) {
            id = getIntent().getIntExtra("kid_id", 0);
        }
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etNickName = findViewById(R.id.etNickName);
        backLayout = findViewById(R.id.backLayout);
        kidImage = findViewById(R.id.profile_image);
        saveBtn = findViewById(R.id.saveBtn);
        childName = findViewById(R.id.childName);
        // The selector gets this activity as both host and listener, so its results arrive in
        // onImageSelected.
        imageSelector = new ImageSelector(this, this);

        // Must run after the views above are bound, since it writes into them.
        setKidData();

        backLayout.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

    }

    /**
     * Kid starts null, so the first call loads the selected kid; a nonzero id then overrides it
     * with the stored kid of that id. For example, kid_id 7 shows kid 7 even when another kid is
     * selected.
     */
    private void setKidData() {
        if (kid == null) {
            kid = MainStorageUtils.getSelectedKid(this);
        }
        if (id != 0) {
            kid = MainStorageUtils.getKidById(id);
        }
        etFirstName.setText(kid.getFirst_name());
        etLastName.setText(kid.getLast_name());
        etNickName.setText(kid.getNickname());
        childName.setText(kid.getFirst_name());
        // The photo listener is attached here rather than in initView; tapping the picture opens
        // the image source chooser.
        kidImage.setOnClickListener(this);
        // Picasso shows the thumbnail placeholder until the remote image loads into the circular
        // view.
        Picasso.with(this).load(kid.getImage()).placeholder(R.drawable.thmb).into(kidImage);
    }

    @Override
    public void onClick(View view) {
        // Save only proceeds once validation passes; the back view hides the soft keyboard before
        // leaving.
        switch (view.getId()) {
            case R.id.backLayout:
                GenaricUtils.hideKeyboard(this);
                onBackPressed();
                break;
            case R.id.profile_image:
                imageSelector.showSourceAlert();
                break;
            case R.id.saveBtn:
                if (validateField()) {
                    updateKid();
                }
                break;
        }
    }

    /**
     * Returns false and shows one alert if any of the three name fields is empty. Text is not
     * trimmed, so a field holding only spaces counts as filled.
     */
    private boolean validateField() {
        String errorMessage = null;
        if (etFirstName.getText().toString().isEmpty() || etLastName.getText().toString().isEmpty() || etNickName.getText().toString().isEmpty()) {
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

    @Override
    public void onImageSelected(final Bitmap bitmap, Uri uri) {
        // A null bitmap leaves both the shown picture and any earlier selection unchanged.
        if (bitmap != null) {
            kidImage.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
        }

    }

    /**
     * Asks for confirmation first; only the positive button runs the network delete, while the
     * negative button or backing out just closes the dialog.
     */
    public void deleteKid(View view) {
        new AlertDialog.Builder(this, R.style.DialogNormal)
                .setTitle("Alert")
                .setMessage("Are you sure you want to delete this kid")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
dialog.dismiss();
                        deleteKid();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    /**
     * Sends a DELETE with the kid id as a form body parameter; the Facebook SDK's HttpMethod enum
     * supplies the method name string.
     */
    private void deleteKid() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            Ion.with(this)
                    .load(HttpMethod.DELETE.toString(), Constants.URLS.deleteKid)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter("kid[id]", Integer.toString(kid.getId()))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // The progress dialog is dismissed first, whichever branch follows.
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        // Response headers are saved before the body is parsed, so
                                        // they are kept even when the body reports failure or is
                                        // not valid JSON.
                                        GenaricUtils.saveUpdatedHeaders(KidProfileActivity.this, result.getHeaders());
                                        JSONObject json = new JSONObject(result.getResult());
                                        // A missing or non-boolean success key counts as failure,
                                        // and the server's message, or the generic one, is shown.
                                        boolean status = json.optBoolean("success", false);
                                        if (status) {
                                            // On success the local list drops the kid, the flag
                                            // and broadcast tell other screens to reload, and then
                                            // the screen closes.
                                            MainStorageUtils.isChildUpdated = 1;
                                            MainStorageUtils.deleteKidFromList(kid.getId());
                                            sendMessage();
                                            onBackPressed();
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
            // With no connection nothing is sent and only an alert is shown.
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }
    }

    private void moveToHome() {
        SharedData.getInstance().setRefreshRequired(true);
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Sends the edited names with a PUT; gender and id come from the loaded kid, not from the
     * form, and the image is whatever bitmap was picked this session.
     */
    private void updateKid() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            String imageBase64;
            // Encoded before the request is built, from selectedImageBitmape, which is null when
            // no new photo was picked.
            imageBase64 = GenaricUtils.getImageBase64(selectedImageBitmape);
            Ion.with(this)
                    .load("PUT", Constants.URLS.kidUpdateProfile)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter(Constants.SetUPKidConstants.FIRSTNAME, etFirstName.getText().toString())
                    .setBodyParameter(Constants.SetUPKidConstants.LASTNAME, etLastName.getText().toString())
                    .setBodyParameter(Constants.SetUPKidConstants.NICKNAME, etNickName.getText().toString())
                    .setBodyParameter(Constants.SetUPKidConstants.GENDER, (kid.getGender()))
                    .setBodyParameter("kid[id]", Integer.toString(kid.getId()))
                    .setBodyParameter(Constants.SetUPKidConstants.IMAGE, imageBase64)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                if (result.getResult() != null) {
                                    try {
                                        GenaricUtils.saveUpdatedHeaders(KidProfileActivity.this, result.getHeaders());
                                        JSONObject json = new JSONObject(result.getResult());
                                        boolean status = json.optBoolean("success", false);
                                        if (status) {
                                            MainStorageUtils.isChildUpdated = 1;
                                            // Local data is updated from the form text first;
                                            // parseSignupResponce then replaces kid with the
                                            // server's copy and rewrites the fields from it.
                                            MainStorageUtils.setKidsUpdatedData(etFirstName.getText().toString(), etLastName.getText().toString(), etNickName.getText().toString(), kid.getId());
                                            sendMessage();
                                            parseSignupResponce(json);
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
            AlertUtils.showAlert(this, Constants.ErrorAlertTitle, Constants.verifyYourConnection);
        }
    }

    /**
     * Reads the "kid" object of the update reply into a Kid with Gson, stores it as the selected
     * kid and refreshes the form and header name. Also sets the shared refresh and go-home flags
     * for other screens to read.
     */
    private void parseSignupResponce(JSONObject json) {
        SharedData.getInstance().setRefreshRequired(true);
        SharedData.getInstance().setGoToHome(true);
        kid = new Gson().fromJson(json.optJSONObject("kid").toString(), Kid.class);
        MainStorageUtils.setSelectedkid(this, kid);
        etFirstName.setText(kid.getFirst_name());
        etLastName.setText(kid.getLast_name());
        etNickName.setText(kid.getNickname());
        childName.setText(kid.getFirst_name());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the selector created in initView, so a picked image
        // can reach onImageSelected.
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    private void sendMessage() {
        Log.d("sender", "Broadcasting message");
        // The action string must match the one receivers register for; LocalBroadcastManager
        // delivers it only within this app.
        Intent intent = new Intent("Update_parent_profile");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
