/*
 * Lets the user take a photo or pick one from the gallery, crops it square, and passes the result
 * to a listener. The host activity must forward its onRequestPermissionsResult and
 * onActivityResult calls here, because the flow runs through them in order. First showSourceAlert
 * records the chosen source in isSourceCamera and checks the permission; after a grant the
 * callback opens that source. The camera or gallery result then starts the crop library, and the
 * crop result is decoded through ImageUtils and delivered to OnImageSelectionListener. The camera
 * writes to a fixed file in app-specific external storage that is later read back by path, and
 * each crop overwrites a fixed cache file.
 */
package com.pelrovo.app.gosave.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

/**
 * <h3>ImageSelector</h3>
 * <p> ImageSelector is a helper class that helps users to choose an image from the gallery or
 * shoot one with the camera. Once an image is selected, the user crops it and the cropped
 * image is returned to a listener together with its <i>Uri</i>.
 *
 */

public class ImageSelector {
    /**
     * The activity passed to this instance's constructor; each screen's selector acts on its own
     * activity.
     */
    private Activity activity;
    /**
     * May be null, in which case a finished crop is decoded but not delivered.
     */
    private OnImageSelectionListener listener;
    /**
     * Set before the permission check so the permission callback knows which source to open once
     * the user grants access.
     */
    private boolean isSourceCamera = false;

    /**
     * Both permission requests share PERMISSIONS_CODE and are told apart by isSourceCamera; the
     * two request codes route camera and gallery results in onActivityResult.
     */
    public final static int PERMISSIONS_CODE = 111, CAMERA_REQUEST_CODE = 123, GALLERY_REQUEST_CODE = 124;


    public ImageSelector(Activity activity, OnImageSelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }


    /**
     * showSourceAlert opens an AlertDialog to choose the image source.
     * If Camera is chosen it checks for the CAMERA permission; otherwise it checks for the
     * READ_EXTERNAL_STORAGE permission, and opens the chosen source once the permission is granted.
     */
    public void showSourceAlert() {
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle("Select image source")
                .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Set before checkPermissions so that, if the system permission dialog
                        // appears, onRequestPermissionsResult opens the camera afterwards.
                        isSourceCamera = true;
                        if (checkPermissions(Manifest.permission.CAMERA)) {
                            openCameraHelper();
                        }

                    }
                })
                .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        isSourceCamera = false;
                        // If permission is already granted the picker opens at once; otherwise it
                        // opens from onRequestPermissionsResult after a grant.
                        if (checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            openGalleryHelper();
                        }
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns true only when the permission is already held; otherwise it starts the system
     * request and returns false, and the flow resumes in onRequestPermissionsResult.
     */
    public boolean checkPermissions(String pStr) {
        if (ContextCompat.checkSelfPermission(activity, pStr)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{pStr},
                    PERMISSIONS_CODE);
            return false;
        }
        return true;
    }

    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] grantResults) {
        switch (pRequestCode) {
            case PERMISSIONS_CODE: {
                // Each request asks for a single permission, so only the first result is checked;
                // an empty array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isSourceCamera) openCameraHelper();
                            else openGalleryHelper();
                        }
                    });

                } else {
                    // A denial ends the flow with an error alert; results for other request codes
                    // are ignored.
                    AlertUtils.showAlert(activity,
                            Constants.ErrorAlertTitle,
                            "Can't continue without required permissions."
                    );
                }
                break;
            }
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera write the photo to createImageFile's path instead of returning
     * it in the result intent; above Android M the file is shared through a FileProvider content
     * Uri whose authority must match a provider declared by the app, and at M or below a plain
     * file Uri is passed.
     */
    private void openCameraHelper() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        try {
            Uri photoUri;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                photoUri = FileProvider.getUriForFile(activity, "com.pelrovo.app.gosave.provider", createImageFile());
            }else {
                photoUri = Uri.fromFile(createImageFile());
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } catch (IOException ex) {
            // If creating the Uri throws IOException, the camera still starts, just without an
            // output location.
            ex.printStackTrace();
        }
        activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private void openGalleryHelper() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * The name never changes, so each capture overwrites the last one, and onActivityResult can
     * rebuild the same path to find the photo.
     */
    private File createImageFile() throws IOException {
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir, "image.jpg");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Crop.REQUEST_CROP) {

            // A missing result intent ends the flow without calling the listener.
            if (data == null) return;
            Uri pUri = Crop.getOutput(data);
            Bitmap bitmap = null;
            try {
                // If decoding throws IOException, the listener still receives the crop Uri, but
                // with a null bitmap.
                bitmap = ImageUtils.handleSamplingAndRotationBitmap(activity, pUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listener != null)
                listener.onImageSelected(bitmap, pUri);
        } else if (requestCode == CAMERA_REQUEST_CODE || requestCode == GALLERY_REQUEST_CODE) {
            // Cancelled (for instance the camera closed without a photo): nothing to crop.
            if (resultCode != Activity.RESULT_OK) return;
            Uri sourceUri=null;
            if (requestCode == CAMERA_REQUEST_CODE) {
                try {
                    // The camera result carries no data Uri because the photo went to
                    // EXTRA_OUTPUT, so the same file is rebuilt here as a file Uri for the crop
                    // library.
                    sourceUri = Uri.fromFile(createImageFile());
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }else {
                if (data == null) return;
                sourceUri = data.getData();
            }
            if(sourceUri==null){
                return;
            }
            // Output always goes to the cache file "cropped", overwriting any earlier crop;
            // asSquare fixes a 1:1 aspect ratio, and the crop result returns to this method with
            // Crop.REQUEST_CROP.
            Crop.of(sourceUri, Uri.fromFile(new File(activity.getCacheDir(), "cropped"))).asSquare().start(activity);
        }
    }

    public interface OnImageSelectionListener {
        void onImageSelected(Bitmap bitmap, Uri uri);
    }
}
