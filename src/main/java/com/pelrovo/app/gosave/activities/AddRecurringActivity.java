/*
 * Form for creating a recurring allowance for the currently selected kid. The amount comes from
 * CustomDecimalPicker through onNumberSelectedListeners, along with a reason text and weekdays
 * from a WeekdaysPicker. An "every day" checkbox is kept in step with the picker through the
 * shared clickedSleection flag. Add runs validateFeilds, which disables the button, and then
 * sendAllownce. That posts the kid id, title, amount and a seven-character day mask with the
 * stored auth headers. Each outcome re-enables Add, and success offers either leaving for
 * MessageActivity or clearing the form for another entry.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dpro.widgets.OnWeekdaysChangeListener;
import com.dpro.widgets.WeekdaysPicker;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddRecurringActivity extends AppCompatActivity implements View.OnClickListener, OnNumberSelectListener {

    TextView amount, add, back;
    EditText reason;
    WeekdaysPicker weekdaysPicker;
    CheckBox selectionRadio;
    /**
     * True when the checkbox is being unchecked because the picker itself dropped below seven
     * days, so the checkbox listener keeps the user's picks instead of resetting them. Example:
     * all seven days are selected and Monday is tapped off; the picker reports six days, the flag
     * is set to true, and the unchecked checkbox leaves the six days alone.
     */
    boolean clickedSleection = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_add_recurring);
        initView();
    }

    private void initView() {
        amount = (TextView) findViewById(R.id.amount);
        add = (TextView) findViewById(R.id.add);
        back = (TextView) findViewById(R.id.back);
        reason = (EditText) findViewById(R.id.reason);
        weekdaysPicker = (WeekdaysPicker) findViewById(R.id.weekdays);
        selectionRadio = (CheckBox) findViewById(R.id.selectionRadio);

        amount.setOnClickListener(this);
        back.setOnClickListener(this);
        add.setOnClickListener(this);

        List<Integer> daysToCheck = new ArrayList<>();
        // 0 is not one of Calendar's day constants (SUNDAY is 1 through SATURDAY 7), and
        // getDaysString skips it.
        daysToCheck.add(0);
        weekdaysPicker.setSelectedDays(daysToCheck);
        selectionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box selects every day. A direct uncheck by the user finds the flag
                // false and resets the picker to the 0-only list.
                if (isChecked) {
                    List<Integer> daysToCheck = new ArrayList<>();
                    daysToCheck.add(Calendar.SUNDAY);
                    daysToCheck.add(Calendar.MONDAY);
                    daysToCheck.add(Calendar.TUESDAY);
                    daysToCheck.add(Calendar.WEDNESDAY);
                    daysToCheck.add(Calendar.THURSDAY);
                    daysToCheck.add(Calendar.FRIDAY);
                    daysToCheck.add(Calendar.SATURDAY);
                    weekdaysPicker.setSelectedDays(daysToCheck);
                    clickedSleection = false;
                } else {
                    if (!clickedSleection) {
                        clickedSleection = false;
                        List<Integer> daysToCheck = new ArrayList<>();
                        daysToCheck.add(0);
                        weekdaysPicker.setSelectedDays(daysToCheck);
                    }
                }
            }
        });

        weekdaysPicker.setOnWeekdaysChangeListener(new OnWeekdaysChangeListener() {
            @Override
            public void onChange(View view, int clickedDayOfWeek, List<Integer> selectedDays) {
                // Fewer than seven days unchecks the box without a reset; exactly seven re-checks
                // it, which also reselects all seven days.
                if (selectedDays.size() < 7) {
                    clickedSleection = true;
                    selectionRadio.setChecked(false);
                } else if (selectedDays.size() == 7) {
                    clickedSleection = false;
                    selectionRadio.setChecked(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.amount:
                CustomDecimalPicker.showDecimalPicker(this, this);
                break;
            case R.id.add:
                if (validateFeilds()) {
                    sendAllownce();
                } else {
                    // validateFeilds disabled the button, so a failed validation must re-enable it
                    // here.
                    add.setEnabled(true);
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }


    @Override
    public void onWholeNumberSelectedListeners(int value) {

    }

    @Override
    public void onDecimalNumberSelectedListeners(int value) {

    }

    /**
     * The combined value is formatted into the amount label, whose text is sent unchanged as the
     * "amount" parameter.
     */
    @Override
    public void onNumberSelectedListeners(double value) {
        amount.setText(GenaricUtils.getFormatedValue(value));
    }

    private boolean validateFeilds() {
        // Disabling blocks repeated taps while a request is running. Each later path re-enables
        // the button: failed validation in onClick, offline, and every callback outcome.
        add.setEnabled(false);
        String error = null;
        if (weekdaysPicker.getSelectedDays().size() == 0) {
            error = "Please select minimum one day";
        }
        // This check runs after the day check and overwrites its message. For example, no days and
        // an empty reason together show only "Fields must be filled".
        if (reason.getText().toString().trim().isEmpty() || amount.getText().toString().trim().isEmpty()) {
            error = "Fields must be filled";
        }
        if (error != null) {
            showAlert(error);
            return false;
        }
        return true;
    }

    private void showAlert(String error) {
        AlertUtils.showAlert(this, Constants.ErrorAlertTitle, error);
    }

    // Builds a seven-character "0"/"1" mask, one position per selected day
    private String getDaysString() {
        // Index = Calendar constant − 1, so Sunday is first. Example: MONDAY (2) and FRIDAY (6)
        // set indices 1 and 5, giving "0100010". Because the argument is an int, remove(int)
        // removes by position. Following it with add at the same index keeps the list at seven
        // entries.
        List<Integer> selectedDays = weekdaysPicker.getSelectedDays();
        String daysString = "";
        ArrayList<String> values = new ArrayList<>();
        values.add("0");
        values.add("0");
        values.add("0");
        values.add("0");
        values.add("0");
        values.add("0");
        values.add("0");
        for (int i = 0; i < selectedDays.size(); i++) {
            if (selectedDays.get(i) - 1 != -1) {
                values.remove(selectedDays.get(i) - 1);
                values.add(selectedDays.get(i) - 1, "1");
            }
        }
        for (int j = 0; j < values.size(); j++) {
            daysString = daysString + values.get(j);
        }
        return daysString;
    }

    private void sendAllownce() {
        if (NetworkUtil.isNetworkConnectionAvailable(this)) {
            AlertUtils.showProgress(this);
            String daysString = getDaysString();
            // Auth headers are read from default shared preferences. getSelectedKid must return a
            // kid, since getId is called on it directly.
            Ion.with(this)
                    .load(Constants.URLS.allowances_Recurring)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID, MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter("kid_id", Integer.toString(MainStorageUtils.getSelectedKid(this).getId()))
                    .setBodyParameter("title", reason.getText().toString())
                    .setBodyParameter("amount", amount.getText().toString())
                    .setBodyParameter("schedule", daysString)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            AlertUtils.dismissProgress();
                            if (result == null || result.equals("")) {
                                add.setEnabled(true);
                                showAlert(Constants.GenericErrorMsg);
                                return;
                            }
                            // Re-enabled before parsing so that every later branch, success or
                            // error, leaves Add usable.
                            add.setEnabled(true);
                            try {
                                if (result.getResult() != null) {
                                    // Headers are saved whenever a body is present, before
                                    // parsing, matching the other requests.
                                    GenaricUtils.saveUpdatedHeaders(AddRecurringActivity.this, result.getHeaders());
                                    JSONObject responceJson = new JSONObject(result.getResult());
                                    if (responceJson.optBoolean("success", false)) {
                                        // Records in static shared state that a recurring
                                        // allowance was created.
                                        MainStorageUtils.isRecurringAllowanceAdded = true;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecurringActivity.this);
                                        // The dialog cannot be cancelled, so the user must choose:
                                        // Ok leaves through moveToMessage, and "Add New?" clears
                                        // the form and stays.
                                        builder.setMessage("Recurring allowance added successfully...").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                moveToMessage();
                                            }
                                        }).setNegativeButton("Add New?", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                reason.setText("");
                                                amount.setText("");
                                                List<Integer> daysToCheck = new ArrayList<>();
                                                daysToCheck.add(0);
                                                weekdaysPicker.setSelectedDays(daysToCheck);
                                                clickedSleection = false;
                                                // The flag is false here, so if the box was checked,
                                                // unchecking it makes its listener reset the picker
                                                // to the 0-only list again.
                                                selectionRadio.setChecked(false);
                                            }
                                        });
                                        builder.create().show();

                                    } else {
                                        showAlert(responceJson.optString("message", Constants.GenericErrorMsg));
                                    }
                                } else {
                                    showAlert(Constants.GenericErrorMsg);
                                }
                            } catch (JSONException ex) {
                                showAlert(Constants.GenericErrorMsg);
                            }
                        }
                    });
        } else {
            add.setEnabled(true);
            // The offline path uses the no-internet title rather than the error title used
            // elsewhere.
            AlertUtils.showAlert(this, Constants.noInternetAccess, Constants.verifyYourConnection);

        }
    }

    /**
     * Shows a confirmation screen with an "Amount Sent!" message and finishes this form, so Back
     * does not return to it.
     */
    private void moveToMessage() {
        Intent intent = new Intent(AddRecurringActivity.this, MessageActivity.class);
        intent.putExtra("message", "Amount Sent!");
        startActivity(intent);
        finish();
    }
}
