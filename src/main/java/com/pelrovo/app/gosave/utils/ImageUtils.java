/*
 * Decodes a picture from a content Uri in two passes and then turns it upright. The first pass
 * reads only the image bounds, which give a power-of-two sample size. The second pass decodes the
 * scaled pixels from a freshly opened stream. rotateIfRequired then reads the EXIF orientation tag
 * from a third stream or from the file path, and returns either the decoded bitmap or a rotated
 * copy.
 */
package com.pelrovo.app.gosave.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image that ImageSelector has cropped.
 */
public class ImageUtils {

    private static final int MAX_SIZE = 1080;

    /**
     * Decodes the image scaled down so that neither side exceeds about MAX_SIZE pixels, and turns
     * it upright by its EXIF orientation. Returns null if the image cannot be decoded.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeStream allocates no pixels and only fills outWidth and
        // outHeight, so even a very large photo costs no memory here.
        options.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        int sampleSize = 1;
        // The sample size doubles until both sides fit: for 4000x3000, a size of 2 still gives
        // 2000 wide, but 4 gives 1000x750, so 4 is used. If the bounds could not be read, both are
        // -1 and the size stays 1.
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // The first stream has been read through, so the picture is decoded from a new one.
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        // This null also covers the failed bounds read, since the full decode then fails too.
        if (bitmap == null) return null;

        return rotateIfRequired(context, bitmap, uri);
    }

    private static Bitmap rotateIfRequired(Context context, Bitmap bitmap, Uri uri) throws IOException {
        ExifInterface exif;
        InputStream input = null;
        // The InputStream constructor of ExifInterface exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            input = context.getContentResolver().openInputStream(uri);
            exif = new ExifInterface(input);
        } else {
            // Before API 24 ExifInterface reads only files; the crop output is a file Uri.
            exif = new ExifInterface(uri.getPath());
        }
        // A picture with no orientation tag counts as normal and is returned unrotated.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (input != null) input.close();

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Any other orientation value, including normal and undefined, leaves the decoded
            // bitmap as it is.
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the copy swaps width and height; true turns on filtering while it
        // is transformed.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when createBitmap returned a new object, so the bitmap that
        // is returned is never the recycled one.
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }
}
