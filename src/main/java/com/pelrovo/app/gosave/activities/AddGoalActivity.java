/*
 * Creates a savings goal for the selected kid, either from a product stored in
 * MainStorageUtils.selectedProduct or from details the user types in. With a product, onCreate
 * fills and locks the name, brand, colour, price and image and marks the image as chosen; without
 * one, the brand row is hidden and the user picks an image and amount. On add, onClick runs the
 * validator that matches the mode, then createGoal posts the form with the image read back from
 * the ImageView and opens the confirmation screen on success. The colour row is hidden in both
 * modes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.customView.CustomDecimalPicker;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.models.Product;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddGoalActivity extends AppCompatActivity implements View.OnClickListener, ImageSelector.OnImageSelectionListener, OnNumberSelectListener {


    ImageView goalImage;
    EditText goalName, brandName, colorName;
    LinearLayout brandLayout, colorLayout;
    TextView amount, add, back;
    Bitmap selectedImageBitmape = null;
    ImageSelector imageSelector;
    /**
     * Read once when the activity instance is constructed, so the mode (product or custom) is
     * fixed for this activity's lifetime.
     */
    Product selectedProduct = MainStorageUtils.selectedProduct;
    /**
     * True once an image exists in either mode. Validation checks this flag rather than
     * selectedImageBitmape, because product mode loads the picture into the view without ever
     * setting that bitmap.
     */
    boolean selectImage = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_goal);
        goalImage = (ImageView) findViewById(R.id.goalImage);
        goalName = (EditText) findViewById(R.id.goalName);
        brandName = (EditText) findViewById(R.id.brandName);
        colorName = (EditText) findViewById(R.id.colorName);
        amount = (TextView) findViewById(R.id.amount);
        add = (TextView) findViewById(R.id.add);
        back = (TextView) findViewById(R.id.back);
        brandLayout = (LinearLayout) findViewById(R.id.brandLayout);
        colorLayout = (LinearLayout) findViewById(R.id.colorLayout);
        amount.setOnClickListener(this);
        back.setOnClickListener(this);
        add.setOnClickListener(this);
        goalImage.setOnClickListener(this);
        imageSelector = new ImageSelector(this, this);
        if (selectedProduct != null) {
            goalName.setText(selectedProduct.getName().toString());
            brandName.setText(selectedProduct.getBrand().toString());
            colorName.setText(selectedProduct.getColor().toString());
            // The product price is shown with getFormatedNumber, and that text is later sent as
            // product[price].
            amount.setText(GenaricUtils.getFormatedNumber(selectedProduct.getPrice()));
            goalName.setFocusable(false);
            brandName.setFocusable(false);
            colorName.setFocusable(false);
            // The amount view is made non-focusable, non-clickable and disabled, so the decimal
            // picker cannot replace the product's price.
            amount.setFocusable(false);
            amount.setClickable(false);
            amount.setEnabled(false);
            // Picasso loads the image asynchronously and shows the thmb placeholder until it
            // arrives.
            Picasso.with(this).load(selectedProduct.getImage()).placeholder(R.drawable.thmb).into(goalImage);
            selectImage = true;
            // The image is locked in product mode, so the selector is never opened for it.
            goalImage.setClickable(false);
            goalImage.setEnabled(false);
        } else {
            brandLayout.setVisibility(View.GONE);
        }
        // Runs after both branches, so the colour row is hidden whether or not a product is
        // present.
        colorLayout.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.goalImage:
                imageSelector.showSourceAlert();
                break;
            case R.id.amount:

                CustomDecimalPicker.showDecimalPicker(this, this);
                break;
            case R.id.add:
                // Product mode uses validateFeilds and custom mode uses validateFeildsCustom. Both
                // disable add first, and it is re-enabled here when validation fails.
                if (selectedProduct != null) {
                    if (validateFeilds()) {
                        createGoal();
                    } else {
                        add.setEnabled(true);
                    }
                } else {
                    if (validateFeildsCustom()) {
                        createGoal();
                    } else {
                        add.setEnabled(true);
                    }
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNumberSelectedListeners(double value) {
        amount.setText(GenaricUtils.getFormatedValue(value));
    }

    @Override
    public void onImageSelected(Bitmap bitmap, Uri uri) {
        if (bitmap != null) {
            selectImage = true;
            goalImage.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
        }

    }

    /**
     * Product-mode check. Besides the image flag, it requires name, amount, brand and colour, all
     * of which onCreate prefilled from the product.
     */
    private boolean validateFeilds() {
        add.setEnabled(false);
        String resultString = null;
        if (!selectImage) {
            resultString = Constants.SELECT_GOAL_IMAGE;
        } else if (goalName.getText().toString().trim().isEmpty() || amount.getText().toString().trim().isEmpty() || brandName.getText().toString().trim().isEmpty() || colorName.getText().toString().trim().isEmpty()) {
            resultString = "Fields must be filled";
        }
        if (resultString != null) {
            showAlert(resultString);
            return false;
        }
        return true;
    }

    /**
     * Custom-mode check: only the image flag, name and amount are required, since the brand row is
     * hidden in this mode.
     */
    private boolean validateFeildsCustom() {
        add.setEnabled(false);
        String resultString = null;
        if (!selectImage) {
            resultString = Constants.SELECT_GOAL_IMAGE;
        } else if (goalName.getText().toString().trim().isEmpty() || amount.getText().toString().trim().isEmpty()) {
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

    private void moveToMessage() {
        // finish removes this form, so back from the message screen skips it.
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("message", "Goal set!");
        startActivity(intent);
        finish();
    }

    /**
     * The image comes from the ImageView's drawing cache rather than a stored bitmap, so the same
     * code serves both a picked photo and a Picasso-loaded product image; it encodes whatever the
     * view currently draws.
     */
    private String getBase64() {
        Bitmap bitmap;
        goalImage.buildDrawingCache();
        bitmap = goalImage.getDrawingCache();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        byte[] image = stream.toByteArray();
        System.out.println("byte array:" + image);
        return GenaricUtils.getImageBase64(bitmap);
    }

    private void createGoal() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            // The body carries the kid id plus the product title, price, brand, colour and Base64
            // image. Brand and colour are sent even when their rows are hidden, so in custom mode
            // they hold whatever text those fields contain.
            Ion.with(this).load(Constants.URLS.createGoal).setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter("goal[kid_id]", Integer.toString(MainStorageUtils.getSelectedKid(this).getId()))
                    .setBodyParameter("product[title]", goalName.getText().toString())
                    .setBodyParameter("product[price]", amount.getText().toString())
                    .setBodyParameter("product[brand]", brandName.getText().toString())
                    .setBodyParameter("product[color]", colorName.getText().toString())
                    .setBodyParameter("product[image]", getBase64())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            // The add button disabled by validation is re-enabled here once a
                            // response object arrives.
                            if (result != null && !result.equals("")) {
                                add.setEnabled(true);
                                if (result.getResult() != null) {
                                    try {
                                        // Response headers go to saveUpdatedHeaders before JSON
                                        // parsing, the same order as the chore request.
                                        GenaricUtils.saveUpdatedHeaders(AddGoalActivity.this, result.getHeaders());
                                        JSONObject responseObject = new JSONObject(result.getResult());
                                        // A missing "success" counts as false. For example,
                                        // {"success":false,"message":"m"} shows "m", and without a
                                        // message the alert shows GenericErrorMsg.
                                        boolean success = responseObject.optBoolean("success", false);
                                        if (success) {
                                            // Sets the shared static isGoalAdded flag and then
                                            // leaves directly for the confirmation screen, with no
                                            // dialog in between.
                                            MainStorageUtils.isGoalAdded = true;
                                            moveToMessage();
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

    @Override
    public void onDecimalNumberSelectedListeners(int value) {

    }

    @Override
    public void onWholeNumberSelectedListeners(int value) {

    }
}
