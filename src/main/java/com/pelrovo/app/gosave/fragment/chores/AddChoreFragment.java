/*
 * Builds the form for adding a chore for the selected kid: a title, an amount split into a whole
 * part and a two-digit decimal part, and an image. While the view is built, previous chores with
 * status 1 are fetched into a spinner whose first entry is a placeholder, and picking any later
 * entry copies that chore into the form. The "chore" and "isedit" arguments prefill the form and
 * send Done to editChore instead of createChore. Done validates the form, disables itself and
 * posts the fields with the on-screen image as Base64. On success it switches HomeActivity to
 * ChoresMainFragment after 100 ms, and each failure path in createChore re-enables Done.
 */
package com.pelrovo.app.gosave.fragment.chores;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.adapters.CustomSpinnerAdapter;
import com.pelrovo.app.gosave.customView.CustomDecimalPicker;
import com.pelrovo.app.gosave.fragment.BaseFragment;
import com.pelrovo.app.gosave.listeners.OnNumberSelectListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.ImageSelector;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddChoreFragment extends BaseFragment implements View.OnClickListener, OnNumberSelectListener, ImageSelector.OnImageSelectionListener {

    private Spinner spSelectPrevious;
    private TextView tvWhole;
    private TextView tvDecimal;
    Button btnDone;
    EditText etTitle;
    private CircleImageView choreImage;
    private CustomSpinnerAdapter spinnerAdapter;
    /**
     * Backs the spinner; after setChoresInSpinner, index 0 is the placeholder, so spinner
     * positions index this list directly.
     */
    private List<Chore> choreList;
    /**
     * Chore passed in the "chore" argument; it stays null for a blank form.
     */
    private Chore selectedChore;
    /**
     * Becomes true once the form has an image, either picked by the user or taken from a chore
     * loaded by setData; validateFields requires it.
     */
    private boolean isSelected = false;
    private ImageSelector imageSelector;
    private Bitmap selectedImageBitmape;
    /**
     * Taken from the "isedit" argument; it chooses editChore over createChore when Done passes
     * validation.
     */
    private boolean isEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_chore, container, false);
        // Views are bound here rather than in onViewCreated, so they exist before setData writes
        // into them.
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read after the views exist so the passed chore can fill the form; with no
        // chore, setData returns at once and the form stays blank.
        getExtra();
        setData(selectedChore);

    }

    private void getExtra() {
        Bundle arg = getArguments();
        if (arg != null && arg.containsKey("chore")) {
            selectedChore = (Chore) arg.getSerializable("chore");
        }
        if (arg != null && arg.containsKey("isedit")) {
            isEdit = arg.getBoolean("isedit");
        }
    }

    /**
     * Splits the amount into the two text views. For example, 12.07 gives whole "12", and its
     * fraction is 0.07000000000000028 × 100 ≈ 7.000000000000028, which Math.round turns into 7
     * before formatting; a plain cast of a result like 6.9999 would have given 6.
     */
    private void setData(Chore chore) {
        if (chore == null)
            return;
        etTitle.setText(chore.getTitle());
        tvWhole.setText(Integer.toString((int) chore.getAmount()));
        tvDecimal.setText(GenaricUtils.getFormatedNumber((int) Math.round((chore.getAmount() - Math.floor(chore.getAmount()))*100)));
        // Nothing in this fragment makes the spinner visible again, so after a chore is loaded it
        // cannot be swapped for another.
        spSelectPrevious.setVisibility(View.INVISIBLE);
        Picasso.with(getContext()).load(chore.getImage()).placeholder(R.drawable.ic_profile).into(choreImage);
        // The loaded chore's picture counts as a chosen image, so validation passes without
        // picking a new one.
        isSelected = true;
    }

    private void initView(View view) {
        spSelectPrevious = view.findViewById(R.id.sp_select_previous);
        tvWhole = view.findViewById(R.id.tv_value_whole);
        tvDecimal = view.findViewById(R.id.tv_value_decimal);
        choreImage = view.findViewById(R.id.chore_image);
        btnDone = view.findViewById(R.id.btn_done);
        etTitle = view.findViewById(R.id.ed_title);
        // Results from the selector arrive through onActivityResult, which forwards them, and then
        // through onImageSelected.
        imageSelector = new ImageSelector(getActivity(), this);
        setOnClickListener();
    }

    private void setOnClickListener() {
        tvWhole.setOnClickListener(this);
        tvDecimal.setOnClickListener(this);
        choreImage.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        spSelectPrevious.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Recolours the title in the spinner's displayed view pink, including when the
                // placeholder is selected.
                final TextView textView = adapterView.getChildAt(0)
                        .findViewById(R.id.tv_chore_title);
                textView.setTextColor(getActivity().getResources().getColor(R.color.pink));
                // Position 0 is the "Select from previous" placeholder and loads nothing; any
                // other position copies that chore into the form.
                if (i == 0) {
                    return;
                }
                setData(choreList.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The previous-chores request starts as soon as the listeners are set, which happens
        // during onCreateView.
        getPreviousChore();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both amount views open the same picker, seeded with the current texts; its choices
            // come back through onWholeNumberSelectedListeners and
            // onDecimalNumberSelectedListeners.
            case R.id.tv_value_whole:
            case R.id.tv_value_decimal:
                CustomDecimalPicker.showDecimalPicker(getActivity(), this, tvWhole.getText().toString(), tvDecimal.getText().toString());
                break;
            case R.id.chore_image:
                imageSelector.showSourceAlert();
                break;
            case R.id.btn_done:
                // A passing validation has already disabled Done, so extra taps during the request
                // do nothing.
                if (validateFields()) {
                    if(!isEdit)
                    createChore();
                    else
                        editChore();
                }
                break;
        }
    }

    private void editChore() {
        btnDone.setEnabled(true);
        AlertUtils.showAlert(getContext(),"Alert!","Module under development");
    }

    /**
     * A later check overwrites an earlier message, so with no image and an empty title only the
     * fill-all-fields message appears. It returns true, after disabling Done, only when no message
     * was set.
     */
    private boolean validateFields() {
        String errMsg = null;
        if (!isSelected) {
            errMsg = " Please Select image";
        }
        if (tvWhole.getText().toString().isEmpty() || tvDecimal.getText().toString().isEmpty() ||
                etTitle.getText().toString().isEmpty()) {
            errMsg = "Please fill all Editable fields ";
        }
        if (errMsg != null) {
            showAlert(errMsg);
        } else {
            btnDone.setEnabled(false);
            return true;
        }

        return false;
    }

    /**
     * An alert means the chore was not sent, so Done is enabled again for another try.
     */
    private void showAlert(String msg) {
        btnDone.setEnabled(true);
        AlertUtils.showAlert(getContext(), Constants.ErrorAlertTitle, msg);
    }

    /**
     * Sends the title, the kid id, the image as Base64 and the amount as body parameters. The
     * amount is built as whole + "." + decimal, for example "12" and "07" give "12.07".
     */
    private void createChore() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            Ion.with(this)
                    .load(Constants.URLS.add_Chore)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .setBodyParameter("chore[kid_id]", Integer.toString(MainStorageUtils.getSelectedKid(getContext()).getId()))
                    .setBodyParameter("chore[title]", etTitle.getText().toString())
                    .setBodyParameter("chore[amount]", tvWhole.getText().toString() + "." + tvDecimal.getText().toString())
                    .setBodyParameter("chore[image]", getBase64())
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            if (result != null && result.getResult() != null) {
                                try {
                                    GenaricUtils.saveUpdatedHeaders(getContext(),result.getHeaders());
                                    JSONObject jsonObject = new JSONObject(result.getResult());
                                    if (jsonObject.optBoolean("success", false)) {

                                        // Navigation is posted 100 ms later on a Handler; the
                                        // activity must still be a HomeActivity when the runnable
                                        // runs.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                        ((HomeActivity) getActivity()).changeFragment(new ChoresMainFragment());
                                        isSelected = true;
                                    }}, 100);
                                    } else {
                                        // The server's "message" text is shown when present,
                                        // otherwise the generic error text; either way Done is
                                        // enabled again.
                                        showAlert(jsonObject.optString("message", Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException ex) {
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

    /**
     * Fetches the selected kid's previous chores, with kid_id and status=1 in the query, behind a
     * progress dialog. Success fills the spinner from the "chores" array.
     */
    public void getPreviousChore() {
        if (NetworkUtil.isNetworkConnectionAvailable(getContext())) {
            AlertUtils.showProgress(getActivity());
            String url = Constants.URLS.chores_PreviousChores + "?kid_id=" + MainStorageUtils.getSelectedKid(getContext()).getId();
            url = url + "&" + "status=" + "1";
            Ion.with(this)
                    .load(url)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(getContext(), Constants.UID))
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            // The dialog is dismissed before the result is checked, so it closes
                            // on every outcome.
                            AlertUtils.dismissProgress();

                            if (result != null && result.getResult() != null) {
                                try {
                                    GenaricUtils.saveUpdatedHeaders(getContext(),result.getHeaders());
                                    JSONObject response = new JSONObject(result.getResult());
                                    if (response.optBoolean("success", false)) {

                                        parseResponce(response);

                                    } else {
                                        // A "chores not found" message, in any letter case, is
                                        // treated as an empty history: the spinner gets only the
                                        // placeholder instead of an error alert.
                                        if (response.optString("message", Constants.GenericErrorMsg).equalsIgnoreCase("chores not found")) {
                                            choreList = null;
                                            setChoresInSpinner();
                                        } else
                                            showAlert(response.optString("message", Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException e1) {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            AlertUtils.showAlert(getContext(), Constants.noInternetAccess, Constants.verifyYourConnection);
        }
    }

    private void parseResponce(JSONObject response) {
        choreList = new Gson().fromJson(response.optJSONArray("chores").toString(), new TypeToken<List<Chore>>() {
        }.getType());
        setChoresInSpinner();
    }

    /**
     * A null list becomes an empty one, so the placeholder always ends up at index 0 and the
     * spinner has at least one entry. A new adapter is built on each call.
     */
    private void setChoresInSpinner() {

        // The first spinner entry is a placeholder prompt, not a real chore
        Chore chore = new Chore();
        chore.setTitle("Select from previous");
        if (null == choreList)
            choreList = new ArrayList<>();
        choreList.add(0, chore);
        spinnerAdapter = new CustomSpinnerAdapter(getContext(), R.layout.custom_spinner_item, choreList);
        spSelectPrevious.setAdapter(spinnerAdapter);
    }

    /**
     * Reads the image view's drawing cache, so the Base64 string reflects what is on screen: a
     * picked image, a loaded chore's picture or the placeholder.
     */
    private String getBase64() {
        choreImage.buildDrawingCache();
        Bitmap bitmap = choreImage.getDrawingCache();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        byte[] bitmapdata = bos.toByteArray();
        System.out.println("byte array:" + bitmapdata);
        return GenaricUtils.getImageBase64(bitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector is null only before initView has run; forwarding lets it handle the result
        // of the pick it started.
        if (imageSelector != null)
            imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNumberSelectedListeners(double value) {

    }

    @Override
    public void onWholeNumberSelectedListeners(int value) {
        tvWhole.setText(Integer.toString(value));
    }

    @Override
    public void onDecimalNumberSelectedListeners(int value) {
        // Uses the same formatter as setData, so values from the picker and from a loaded chore
        // produce the same text form.
        tvDecimal.setText(GenaricUtils.getFormatedNumber(value));
    }

    @Override
    public void onImageSelected(Bitmap bitmap, Uri imageUri) {
        // A null bitmap is ignored, so the previous image and isSelected stay as they were.
        if (null != bitmap) {
            choreImage.setImageBitmap(bitmap);
            selectedImageBitmape = bitmap;
            isSelected = true;
        }
    }

    @Override
    public String getFragmentTag() {
        return "addChore";
    }

    @Override
    public String getTitle() {
        return "Add Chore";
    }
}
