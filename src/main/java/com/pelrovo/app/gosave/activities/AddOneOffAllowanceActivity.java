/*
 * Lets the user enter a reason and an amount for a one-off allowance and posts them, with stored
 * auth headers and the selected kid's id, to the allowances endpoint. The amount comes from
 * CustomDecimalPicker through onNumberSelectedListeners; the add control is disabled during
 * validation and the request and enabled again on each outcome. On a successful reply a dialog
 * either moves to MessageActivity or clears the form for another entry.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddOneOffAllowanceActivity extends AppCompatActivity implements View.OnClickListener, OnNumberSelectListener {
    /**
     * amount is a TextView filled by the decimal picker, not typed in, so its text is always the
     * formatted value.
     */
    TextView amount, add, back;
    EditText reason;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_one_off_allowance);
        initView();
    }

    private void initView() {
        amount = (TextView) findViewById(R.id.amount);
        add = (TextView) findViewById(R.id.add);
        back = (TextView) findViewById(R.id.back);
        reason = (EditText) findViewById(R.id.reason);

        amount.setOnClickListener(this);
        back.setOnClickListener(this);
        add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.amount:
                // The picker reports back through onNumberSelectedListeners; the decimal and
                // whole-number callbacks are left empty.
                CustomDecimalPicker.showDecimalPicker(this,this);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.add:
                // validateFeilds disables the add control first; it is re-enabled here on failure,
                // or in sendSavingAllownce after the request.
                if(validateFeilds()){
                    sendSavingAllownce();
                }else {

                    add.setEnabled(true);
                }

                break;


        }
    }

    @Override
    public void onDecimalNumberSelectedListeners(int value) {

    }

    @Override
    public void onWholeNumberSelectedListeners(int value) {

    }

    @Override
    public void onNumberSelectedListeners(double value) {

        // The formatted text is what gets sent as the amount body parameter, so the server
        // receives it as displayed.
        amount.setText(GenaricUtils.getFormatedValue(value));

    }

    private boolean validateFeilds(){
        // Disabling add stops a second tap from sending a duplicate request while one is pending.
        add.setEnabled(false);
        String erorMessage=null;
        // Trimming makes a reason made only of whitespace count as empty.
        if(reason.getText().toString().trim().isEmpty() || amount.getText().toString().trim().isEmpty() ){

            erorMessage="Fields must be filled";
        }
        if(erorMessage!=null){
            showAlert(erorMessage);
            return false;
        }

        return  true;
    }

    private void showAlert(String msg) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle,msg);
    }

    private void sendSavingAllownce() {
        // With no connection no request is made; add is re-enabled and a connectivity alert is
        // shown instead.
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {

            AlertUtils.showProgress(this);
            // Sends token, client and uid headers from default shared preferences and a form body
            // with the selected kid's id, the reason as title, the amount and added_to_goal "0".
            Ion.with(this)
                    .load(Constants.URLS.allowances_OneOff)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(this).getId()))
                    .setBodyParameter("title",reason.getText().toString())
                    .setBodyParameter("amount", amount.getText().toString())
                    .setBodyParameter("added_to_goal", "0")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            // The button is re-enabled on every outcome; with no reply at all the
                            // generic alert is shown.
                            if (result != null && !result.equals("")) {
                                add.setEnabled(true);
                                if (result.getResult() != null) {


                                    try {
                                        // Response headers are saved before the body is parsed, so
                                        // refreshed auth headers are kept even if the JSON turns
                                        // out invalid.
                                        GenaricUtils.saveUpdatedHeaders(AddOneOffAllowanceActivity.this,result.getHeaders());
                                        JSONObject object = new JSONObject(result.getResult());
                                        // Only an explicit true "success" counts; a missing key
                                        // defaults to false and falls to the error branch.
                                        if (object.optBoolean("success",false)) {
                                            // The static flag tells other screens that an
                                            // allowance was added.
                                            MainStorageUtils.isAllowanceAdded=true;

                                            AlertDialog.Builder alertt = new AlertDialog.Builder(AddOneOffAllowanceActivity.this);
                                            // Not cancelable, so the user must choose: "Ok" leaves
                                            // through moveToMessage, "Add New?" stays here with a
                                            // cleared form.
                                            alertt.setMessage("Allowance added successfully...").setCancelable(false).setPositiveButton(
                                                    "Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {


                                                            moveToMessage();
                                                        }
                                                    }).setNegativeButton("Add New?",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            // Clearing both fields makes the next add fail
                                                            // validation until a new reason and amount are
                                                            // entered.
                                                            reason.setText("");
                                                            amount.setText("");

                                                        }
                                                    });

                                            AlertDialog alert = alertt.create();
                                            alert.show();
                                        } else {
                                            // Shows the server's "message" text, or the generic
                                            // error when that key is absent.
                                            showAlert(object.optString("message",Constants.GenericErrorMsg));
                                        }
                                    } catch (JSONException e1) {
                                        // Unparseable response bodies end in the generic error
                                        // alert.
                                        showAlert(Constants.GenericErrorMsg);
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } else {
                                add.setEnabled(true);
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            add.setEnabled(true);
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);
        }

    }

    /**
     * Opens MessageActivity with "Amount Sent!" in the "message" extra and finishes, so back does
     * not return to this form.
     */
    private void moveToMessage(){
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("message", "Amount Sent!");
        startActivity(intent);

        finish();
    }
}
