/*
 * Lets the user enter a savings goal (title, brand, colour, price and image) and posts it for the
 * selected kid, or shows a product passed in through the arguments as a read-only goal.
 * onCreateView binds views and reads the arguments, then onViewCreated fills and locks the fields
 * if a product was given. Price taps open CustomDecimalPicker, whose callbacks write the whole and
 * decimal parts back into tvWhole and tvDecimal. Tapping Done validates, disables the button and
 * sends a form request through Ion. On success the hosting activity is finished and a local
 * "added_to_goal" broadcast is sent.
 */
package com.pelrovo.app.gosave.fragment.goals;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.customView.CustomDecimalPicker;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.listeners.GetProfile;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.models.Product;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.pelrovo.app.gosave.utils.SharedData;
import com.squareup.picasso.Picasso;

import gun0912.tedbottompicker.TedBottomPicker;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGoalFragment extends BaseFragment implements View.OnClickListener, OnNumberSelectListener {
    /**
     * Price is held as two text views, whole part and decimal part, which are joined with a dot
     * only when the request is built.
     */
    private TextView tvWhole, tvDecimal;
    private ImageView ivImage;
    private Button btnDone;
    private EditText etTitle, etBrand, etProductColor;
    /**
     * Non-null only when the arguments carried "productExtra"; it switches the screen into
     * read-only mode and stops image picking.
     */
    private Product selectedProduct;
    /**
     * Set when an image has been picked or supplied by the product; validateFields refuses to
     * submit while it is false.
     */
    boolean selectImage = false;
    GetProfile getProfile;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_goal, container, false);
        // initView runs getExtra first, so selectedProduct is known before setData runs in
        // onViewCreated.
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after initView: setOnClickListener there marks the price views clickable, and
        // setData's setClickable(false) has to come later to make them inert again.
        setData();
    }

    private void initView(View view) {
        getExtra();
        tvWhole = view.findViewById(R.id.tv_value_whole);
        tvDecimal = view.findViewById(R.id.tv_value_decimal);
        ivImage = view.findViewById(R.id.iv_image);
        btnDone = view.findViewById(R.id.btn_done);
        etTitle = view.findViewById(R.id.ed_title);
        etBrand = view.findViewById(R.id.etBrand);
        etProductColor = view.findViewById(R.id.etProductColor);
        setOnClickListener();
    }

    private void setData() {
        if (selectedProduct == null) {
            return;
        }
        etTitle.setText(selectedProduct.getName());
        etBrand.setText(selectedProduct.getBrand());
        etProductColor.setText(selectedProduct.getColor());
        tvWhole.setText(GenaricUtils.getFormatedNumber(selectedProduct.getPrice()));
        // A product carries only a whole price here, so the decimal part is fixed at "00"; for a
        // price of 25 the request later sends "25.00".
        tvDecimal.setText("00");
        etTitle.setFocusable(false);
        etBrand.setFocusable(false);
        etProductColor.setFocusable(false);
        tvWhole.setFocusable(false);
        tvWhole.setClickable(false);
        tvDecimal.setFocusable(false);
        tvDecimal.setClickable(false);
        Picasso.with(getContext()).load(selectedProduct.getImage()).placeholder(R.drawable.ic_goal_image).into(ivImage);
        // Counts the product's image as chosen so validation passes without the picker, which is
        // never offered while a product is set.
        selectImage = true;

    }

    private void setOnClickListener() {
        btnDone.setOnClickListener(this);
        ivImage.setOnClickListener(this);
        tvWhole.setOnClickListener(this);
        tvDecimal.setOnClickListener(this);
    }

    private void getExtra() {
        Bundle args = getArguments();
        if (args != null) {
            if(args.containsKey("productExtra")){
                // Reads the same Bundle that was just checked for null and for the key, so a
                // missing key simply leaves selectedProduct null.
                selectedProduct = (Product) getArguments().getSerializable("productExtra");
            }
        }
    }

    @Override
    public String getTitle() {
        return "Add Goal";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                // validateFields disables Done on success, so a second tap cannot start another
                // request while this one is running.
                if (validateFields())
                    createGoal();
                break;
            case R.id.iv_image:
                if(selectedProduct== null) {
                    ImageSelector permissions = new ImageSelector(getActivity(), null);
                    // The bottom picker opens only when checkPermissions returns true for storage
                    // and then for camera; if either returns false, this tap does nothing more.
                    if (permissions.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (permissions.checkPermissions(Manifest.permission.CAMERA)) {
                            setSingleShowButton();
                        }
                    }
                }
                break;
            case R.id.tv_value_decimal:
            case R.id.tv_value_whole:
                // Both price views open the same picker, seeded with the current texts so it
                // starts at the shown value.
                CustomDecimalPicker.showDecimalPicker(getActivity(), this, tvWhole.getText().toString(), tvDecimal.getText().toString());
                break;
        }
    }

    private boolean validateFields() {
        String validator = null;
        if (!selectImage)
            validator = "selectImage";
        // Checked after the image test and overwrites its message, so with both problems only the
        // fill-all-fields alert is shown.
        if (tvWhole.getText().toString().isEmpty() || tvDecimal.getText().toString().isEmpty() || etTitle.getText().toString().isEmpty() || etBrand.getText().toString().isEmpty() || etProductColor.getText().toString().isEmpty())
            validator = "Please fill all Editable fields ";
        if (validator != null) {
            showAlert(validator);
            return false;
        }
        btnDone.setEnabled(false);
        return true;
    }

    private void createGoal() {
        // Without a network the button is re-enabled in the else branch, since validateFields
        // already disabled it.
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            // Auth headers come from the default shared preferences; the body uses bracketed form
            // keys and carries the image as Base64 text taken from whatever ivImage currently
            // shows.
            Ion.with(this)
                    .load(Constants.URLS.createGoal)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("goal[kid_id]", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("product[title]", etTitle.getText().toString())
                    .setBodyParameter("product[price]", tvWhole.getText().toString() + "." + tvDecimal.getText().toString())
                    .setBodyParameter("product[brand]", etBrand.getText().toString())
                    .setBodyParameter("product[color]", etProductColor.getText().toString())
                    .setBodyParameter("product[image]", getBase64())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, final Response<String> result) {
                            AlertUtils.dismissProgress();
                            // A null result or null body means the request produced nothing
                            // usable, so the generic error is shown and Done is re-enabled by
                            // showAlert.
                            if (result != null && result.getResult() != null) {
                                try {
                                    // Response headers are passed on before the body is parsed, so
                                    // they are saved even when the server reports failure.
                                    GenaricUtils.saveUpdatedHeaders(getContext(), result.getHeaders());
                                    JSONObject object = new JSONObject(result.getResult());
                                    if (object.optBoolean("success", false)) {
                                        // Leaving is delayed by 1000 ms after a success; Done
                                        // stays disabled during that time, since no alert path
                                        // runs.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                goToHome();
                                            }
                                        }, 1000);
                                    } else {
                                        // The server's "message" is shown when present, with the
                                        // generic text as the fallback.
                                        showAlert(object.optString("message", Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException je) {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            btnDone.setEnabled(true);
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    private void setSingleShowButton() {
        TedBottomPicker tedBottomPicker = new TedBottomPicker.Builder(Objects.requireNonNull(getActivity()))
                .setOnImageSelectedListener(uri -> {
                    // The chosen image is scaled to 1080 by 1080 when loaded into ivImage, which
                    // is also what getBase64 later reads back.
                    Picasso.with(getActivity()).load(uri).resize(1080, 1080).into(ivImage);
                    selectImage = true;
                })
                .create();
        tedBottomPicker.show(getActivity().getSupportFragmentManager());
    }

    private void goToHome() {
        // Clears three SharedData flags before closing the screen.
        SharedData.getInstance().setRefreshRequired(false);
        SharedData.getInstance().setDisableProgress(false);
        SharedData.getInstance().setGoToHome(false);
        ((Activity) getContext()).finish();
        sendMessage();
    }

    /**
     * An alert means the goal was not sent, so Done is enabled again for another try.
     */
    private void showAlert(String ErrorMsg) {
        btnDone.setEnabled(true);
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, ErrorMsg);
    }

    @Override
    public void onNumberSelectedListeners(double value) {

    }

    @Override
    public void onWholeNumberSelectedListeners(int number) {
        // Picker callbacks write the chosen numbers straight into the views; validation and the
        // request read them from there.
        tvWhole.setText(String.valueOf(number));
    }

    @Override
    public void onDecimalNumberSelectedListeners(int number) {
        tvDecimal.setText(String.valueOf(number));
    }

    private String getBase64() {
        // The image is taken from the view's drawing cache, so the upload matches what is
        // displayed rather than the original file.
        ivImage.buildDrawingCache();
        Bitmap bmap = ivImage.getDrawingCache();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        System.out.println("byte array:" + byteArray);
        // The returned string is built by GenaricUtils.getImageBase64 from the cached bitmap.
        return GenaricUtils.getImageBase64(bmap);
    }

    private void sendMessage() {
        // Broadcast only inside this app through LocalBroadcastManager; receivers listen for the
        // "added_to_goal" action.
        Intent intent = new Intent("added_to_goal");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public String getFragmentTag() {
        return "addGoal";
    }
}
