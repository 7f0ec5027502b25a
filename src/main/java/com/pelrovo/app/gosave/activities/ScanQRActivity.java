/*
 * Reads a toy's QR code with the back camera and links the toy to a kid profile. The QR text is
 * split into a device FCM key and a serial number, and only the first good scan is acted on. When
 * the activity was started for a result, it returns the raw text to the caller. Otherwise,
 * `createKid` posts the kid details collected earlier in `MainStorageUtils` together with the
 * scanned values. On success, those stored kid fields are cleared and `MessageActivity` opens; any
 * error shows an alert and closes the scanner.
 */
package com.pelrovo.app.gosave.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.budiyev.android.codescanner.CodeScanner;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.pelrovo.app.gosave.utils.NetworkUtil;

import github.nisrulz.qreader.QRDataListener;
import github.nisrulz.qreader.QREader;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ScanQRActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private SurfaceView mySurfaceView;
    private QREader qrEader;
    private CodeScanner mCodeScanner;
    String serialNumber;
    String deviceFCM;
    public static int resultCodeQR=1991;

    /**
     * Counts handled scans. It is read and increased only on the UI thread, so several queued
     * detections still lead to exactly one result or request.
     */
    int count=0;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private QRCodeReaderView qrCodeReaderView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scan_qr);
        mySurfaceView = (SurfaceView) findViewById(R.id.camera_view);

        // The reader is only built here; the camera starts in `onResume` and is released in
        // `onPause`, so it is held only while the screen is in the foreground.
        qrEader = new QREader.Builder(this, mySurfaceView, new QRDataListener() {
            @Override
            public void onDetected(final String data) {
                Log.d("QREader", "Value : " + data);
                // expected format: "<deviceFCM>,<serialNumber>"
                String[] parts = data.split(",");
                // Text without a comma yields one part and is ignored, so scanning continues. For
                // a string such as "abc,123", `deviceFCM` is "abc" and `serialNumber` is "123";
                // any third or later part is dropped.
                if (parts.length < 2)
                    return;
                serialNumber=parts[1];
                deviceFCM=parts[0];
                // Detection is reported through a listener, and the handling is moved to the UI
                // thread, where results, navigation and dialogs are handled.
                ScanQRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(count==0)
                        {
                            // Started for a result (SetupKidActivity): the caller creates the kid.
                            if (getCallingActivity() != null) {
                                setResult(RESULT_OK, new Intent().putExtra("result", data));
                                finish();
                            } else {
                                createKid();
                            }
                            count++;
                        }
                    }
                });
            }
        }).facing(QREader.BACK_CAM)
                .enableAutofocus(true)
                .height(mySurfaceView.getHeight())
                .width(mySurfaceView.getWidth())
                .build();
    }

    @Override
    public void onQRCodeRead(final String text, PointF[] points) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on each resume, so the camera restarts after the activity returns from the
        // background.
        qrEader.initAndStart(mySurfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrEader.releaseAndCleanup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
    }

    private void createKid() {
        if (NetworkUtil.isNetworkConnectionAvailable(ScanQRActivity.this)) {

            // The kid's details come from static fields filled by earlier screens. Only the toy
            // serial and FCM key come from the scan.
            final String imageBase64 = GenaricUtils.getImageBase64(MainStorageUtils.kidProfileImage);
            AlertUtils.showProgress(ScanQRActivity.this,"");
            Ion.with(ScanQRActivity.this)
                    .load(Constants.URLS.setup_kid_profile)
                    .setTimeout(Constants.TIMEOUT)
                    .setHeader(Constants.TOKEN,MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.TOKEN))
                    .setHeader(Constants.CLIENT,MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.CLIENT))
                    .setHeader(Constants.UID,MainStorageUtils.getDataFromDefaultSharedPref(this, Constants.UID))
                    .setBodyParameter(Constants.SetUPKidConstants.FIRSTNAME, MainStorageUtils.kidFirstName)
                    .setBodyParameter(Constants.SetUPKidConstants.LASTNAME, MainStorageUtils.kidLastName)
                    .setBodyParameter(Constants.SetUPKidConstants.NICKNAME, MainStorageUtils.kidNickName)
                    .setBodyParameter(Constants.SetUPKidConstants.GENDER, MainStorageUtils.kidGender)
                    .setBodyParameter(Constants.SetUPKidConstants.BIRTHDAY, MainStorageUtils.kidDOB)
                    .setBodyParameter(Constants.SetUPKidConstants.TOYSERIALNUMBER, serialNumber)
                    .setBodyParameter(Constants.SetUPKidConstants.GCMKEY, deviceFCM)
                    .setBodyParameter(Constants.SetUPKidConstants.IMAGE, imageBase64)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> response) {
                            AlertUtils.dismissProgress();
                            // A null response shows the generic error, which through `showAlert`
                            // also closes the scanner.
                            if (response == null || response.equals("")) {
                                showAlert(Constants.GenericErrorMsg);
                            } else if (response.getResult() != null) {

                                try {
                                    // The response headers are stored before the body is parsed,
                                    // so refreshed credentials are kept even when linking fails.
                                    GenaricUtils.saveUpdatedHeaders(ScanQRActivity.this, response.getHeaders());
                                    JSONObject jsonObject = new JSONObject(response.getResult());
                                    if (jsonObject.optBoolean("success", false))
                                    {
                                        moveToHome();
                                    }
                                    else{
                                        showAlert(jsonObject.optString("message",Constants.GenericErrorMsg));
                                    }
                                } catch (JSONException exception) {
                                    showAlert(Constants.GenericErrorMsg);

                                }

                            } else {

                                showAlert(Constants.GenericErrorMsg);

                            }
                        }
                    });


        } else {
            showAlert(Constants.verifyYourConnection);

        }
    }

    private void moveToHome(){
        // The kid's draft fields are reset only after a successful link, so a failed attempt keeps
        // them for another try.
        MainStorageUtils.kidFirstName="";
        MainStorageUtils.kidLastName="";
        MainStorageUtils.kidNickName="";
        MainStorageUtils.kidDOB="";
        MainStorageUtils.kidProfileImage=null;
        MainStorageUtils.kidGender="";
        Intent intent = new Intent(ScanQRActivity.this,MessageActivity.class);
        intent.putExtra("message","Linked!");
        startActivity(intent);
        finish();
    }

    private void showAlert(String message){
        AlertUtils.showAlert(ScanQRActivity.this, Constants.ErrorAlertTitle, message);
        // Every error path ends here, so any failure closes the scanner right after showing the
        // alert.
        finish();
    }
}
