/*
 * Collects a chore's photo, title and amount for the currently selected kid and posts them to the
 * add-chore endpoint. Taps go through onClick: the image opens the image selector, the amount
 * opens the decimal picker, and add runs validation and then the upload. The picked bitmap arrives
 * in onImageSelected and is kept in selectedImageBitmape, which both validation and the Base64
 * body field read. After a successful response the user chooses between the confirmation screen
 * and clearing the form for another chore.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.customView.CustomDecimalPicker;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own click, image-selection and number-picker listener, so every callback
 * lands on this instance and shares its view fields.
 */
public class AddChoreActivity extends AppCompatActivity implements View.OnClickListener, ImageSelector.OnImageSelectionListener, OnNumberSelectListener {


    ImageView chroeImage;
    EditText choreName;
    TextView amount, add, back;
    /**
     * Null until an image is picked, and reset to null by "Add New?"; validateFeilds treats null
     * as no image chosen.
     */
    Bitmap selectedImageBitmape = null;
    String preciseValue = "";
    ImageSelector imageSelector;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_chore);
        chroeImage = (ImageView) findViewById(R.id.chroeImage);
        choreName = (EditText) findViewById(R.id.choreName);
        amount = (TextView) findViewById(R.id.amount);
        add = (TextView) findViewById(R.id.add);
        back = (TextView) findViewById(R.id.back);
        amount.setOnClickListener(this);
        back.setOnClickListener(this);
        add.setOnClickListener(this);
        chroeImage.setOnClickListener(this);
        // Built last, with this activity passed as both the context and the selection listener.
        imageSelector = new ImageSelector(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.chroeImage:
                imageSelector.showSourceAlert();
                break;
            case R.id.amount:

                CustomDecimalPicker.showDecimalPicker(this, this);
                break;
            case R.id.add:
                // validateFeilds disables add before it checks anything. On failure the button is
                // re-enabled here. On success it stays disabled until the request callback runs,
                // so further taps cannot start a second upload.
                if (validateFeilds()) {
                    createChore();
                } else {
                    add.setEnabled(true);
                }
                break;

            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onImageSelected(Bitmap bitmap, Uri uri) {
        // A null bitmap is ignored, so the previous picture and selection are kept.
        if (bitmap != null) {
            chroeImage.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to imageSelector after the framework call, since
        // imageSelector holds the selection logic.
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    private boolean validateFeilds() {
        add.setEnabled(false);
        String resultString = null;
        // The image is checked first. With no image and empty fields, the user sees only
        // SELECT_CHORE_IMAGE, and the empty-field message appears only after an image exists.
        if (selectedImageBitmape == null) {
            resultString = Constants.SELECT_CHORE_IMAGE;
        } else if (choreName.getText().toString().trim().isEmpty() || amount.getText().toString().trim().isEmpty()) {
            resultString = "Fields must be filled";
        }
        if (resultString != null) {
            showAlert(resultString);
            return false;
        }
        return true;
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, msg);
    }

    /**
     * Posts only when a connection is reported. The auth headers come from default shared
     * preferences, and the body carries the kid id, title, Base64 image and the amount text
     * exactly as displayed.
     */
    private void createChore() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            // The bitmap is encoded once, before the request is built; validation has already
            // ensured it is non-null.
            String imageBase64 = GenaricUtils.getImageBase64(selectedImageBitmape);
            Ion.with(this)
                    .load(Constants.URLS.add_Chore).setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter("chore[kid_id]", Integer.toString(MainStorageUtils.getSelectedKid(this).getId()))
                    .setBodyParameter("chore[title]", choreName.getText().toString())
                    .setBodyParameter("chore[amount]", amount.getText().toString())
                    .setBodyParameter("chore[image]", imageBase64)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // The progress indicator is dismissed first, so it closes whatever the
                            // response holds.
                            AlertUtils.dismissProgress();
                            if (result != null && !result.equals("")) {
                                add.setEnabled(true);
                                if (result.getResult() != null) {
                                    try {
                                        // The response headers are handed to saveUpdatedHeaders
                                        // before the body is parsed, so this happens even when the
                                        // body is not valid JSON.
                                        GenaricUtils.saveUpdatedHeaders(AddChoreActivity.this, result.getHeaders());
                                        JSONObject responseObject = new JSONObject(result.getResult());
                                        // A missing or non-boolean "success" counts as false. For
                                        // example, {"message":"x"} shows the alert "x", and {}
                                        // shows GenericErrorMsg.
                                        boolean success = responseObject.optBoolean("success", false);
                                        if (success) {
                                            // Sets the shared static flag isChoreAdded on
                                            // MainStorageUtils once the server confirms the chore.
                                            MainStorageUtils.isChoreAdded = true;
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(AddChoreActivity.this);
                                            builder.setMessage("Chore added successfully...")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            moveToMessage();
                                                        }
                                                    })
                                                    .setNegativeButton("Add New?", new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            // Clears the title, amount and stored bitmap and
                                                            // restores the take_photo placeholder, so the next
                                                            // add must pass image selection again.
                                                            choreName.setText("");
                                                            amount.setText("");
                                                            selectedImageBitmape = null;
                                                            chroeImage.setImageResource(R.drawable.take_photo);
                                                        }
                                                    });

                                            final AlertDialog alert = builder.create();
                                            alert.show();
                                        } else {

                                            String message = responseObject.optString("message", Constants.GenericErrorMsg);
                                            showAlert(message);
                                        }
                                    } catch (JSONException e1) {
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    /**
     * finish after startActivity removes this form from the back stack, so back from the message
     * screen does not return to it.
     */
    private void moveToMessage() {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("message", "Added to chores list!");
        startActivity(intent);
        finish();
    }

    @Override
    public void onNumberSelectedListeners(double value) {

        // The formatted text is what createChore later sends as chore[amount].
        amount.setText(GenaricUtils.getFormatedValue(value));

    }

    @Override
    public void onDecimalNumberSelectedListeners(int value) {
    }

    @Override
    public void onWholeNumberSelectedListeners(int value) {
    }
}
