/*
 * Static helpers used across the app: hiding the soft keyboard, an input filter that rejects
 * whitespace, email checks, and conversion of server timestamps into display dates. It also
 * encodes a bitmap as a PNG data URI, formats money and percentages to two decimals, copies auth
 * headers from a network response into default shared preferences through MainStorageUtils, and
 * posts a notification that opens HomeActivity. The methods share no state apart from the static
 * notification manager, which sendNotification reassigns on every call, so they can be called in
 * any order.
 */
package com.pelrovo.app.gosave.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.koushikdutta.ion.HeadersResponse;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * <h3>GenaricUtils</h3>
 * <p> Generic utilities for format number,price,percenatge etc.
 */

public class GenaricUtils {

    /**
     * Reassigned from the passed context on each sendNotification call, so it holds the manager
     * from the most recent call.
     */
    public static NotificationManager mNotificationManager;
    public static NotificationCompat.Builder mBuilder;
    /**
     * Used both to create the channel on Android O and later and to tag the builder, so the posted
     * notification lands in the channel just created.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";


    /**
     * Uses the focused view's window token; when nothing has focus, a fresh View is created so
     * getWindowToken is never called on null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns a one-element array ready for EditText.setFilters, whose single filter blocks any
     * inserted text that contains whitespace.
     */
    public static InputFilter[] getCharacterFilter() {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {

                        // Only the newly inserted range start..end is scanned; returning an empty
                        // string drops the whole insertion, so pasting "ab c" inserts nothing
                        // rather than "abc".
                        for (int i = start; i < end; i++) {
                            if (Character.isWhitespace(src.charAt(i))) {
                                return "";
                            }
                        }
                        // Null tells the framework to accept the inserted text unchanged.
                        return null;
                    }
                }
        };
    }

    /**
     * The trim happens only for the emptiness check, so "   " is rejected, but the pattern runs on
     * the untrimmed text, so leading or trailing spaces make the match fail; a null target throws
     * at toString.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target.toString().trim())) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String getFormatedDate(Date date){

        return new SimpleDateFormat("MM | dd | yyyy").format(date.getTime());
    }

    /**
     * Starts from the current moment and replaces only day, month and year; month is zero-based as
     * in Calendar, so 0 is January, and the lenient Calendar rolls an out-of-range day such as 31
     * in a 30-day month into the next month.
     */
    public static String getFormatedDate(int day,int month,int year){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        Date date = new Date(calendar.getTimeInMillis());

        return new SimpleDateFormat("dd-MM-yyyy").format(date.getTime());
    }

    /**
     * The quoted 'Z' is matched as plain text rather than applied as a zone, so the timestamp is
     * read in the device's default time zone.
     */
    public static String getDateFromString(String dateStr){
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat output = new SimpleDateFormat("MM | dd | yyyy");
        Date d = null;
        try {
            d = input.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A date in another form is shown as the server sent it.
        return d == null ? dateStr : output.format(d);
    }

    /**
     * Same parsing and fallback as getDateFromString; only the output pattern differs, giving
     * dash-separated month, day and year.
     */
    public static String getDateFromStringForTransaction(String dateStr){
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat output = new SimpleDateFormat("MM-dd-yyyy");
        Date d = null;
        try {
            d = input.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A date in another form is shown as the server sent it.
        return d == null ? dateStr : output.format(d);
    }

    /**
     * A null bitmap yields an empty string rather than a prefix with no data; PNG is lossless, so
     * compress ignores the quality value 50.
     */
    public static String getImageBase64(Bitmap bitmap) {

        if(bitmap==null){
            return "";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT wraps lines at 76 characters, so longer results contain newline
        // characters after the prefix.
        return "data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);

    }

    /**
     * Always two decimals after a dollar sign: 5.0 gives "$5.00" and 3.456 gives "$3.46";
     * DecimalFormat uses the default locale's symbols, so some locales print a comma as the
     * separator.
     */
    public static String getFormatedPrice(Double amount) {

        return "$"+new DecimalFormat("0.00").format(amount);
    }

    /**
     * Same two-decimal text as getFormatedPrice without the dollar sign, e.g. 2.5 gives "2.50".
     */
    public static String getFormatedValue(Double amount) {

        return new DecimalFormat("0.00").format(amount);
    }

    /**
     * Integer amounts get the same form, e.g. 7 gives "$7.00".
     */
    public static String getFormatedPrice(int amount) {

        return "$" + new DecimalFormat("0.00").format(amount);
    }

    /**
     * The value is printed as given, not multiplied by 100: 12.5 gives "12.50%".
     */
    public static String getFormatedPercentage(Double percentage) {

        String value = new DecimalFormat("0.00").format(percentage);
        return value + "%";
    }

    /**
     * Pads to at least two digits: 5 gives "05", while 123 stays "123".
     */
    public static String getFormatedNumber(int num) {
        return String.format("%02d", num);
    }

    public static double getFormatedNumberPICker(int num) {
        // Parsing the padded text back to a number drops the padding again, so 5 returns 5.0.
        return  Double.parseDouble(String.format("%02d", num));
    }

    /**
     * Reads the text with Joda's ISO-8601 parsing and keeps only the calendar date in the default
     * zone; any failure is printed and returns null, so callers must check for null.
     */
    public static LocalDate parseDate(String date) {
        try {
            DateTime time = new DateTime(date);
            return time.toDateTime().toLocalDate();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isYesterday(Date date) {
        // True when the moment exactly 24 hours after the given time falls on today's calendar
        // date.
        return DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * The three headers are saved only when all of them are present, so a response missing any one
     * of them leaves the previously stored set untouched instead of mixing old and new values; any
     * exception is printed and swallowed.
     */
    public static void saveUpdatedHeaders(Context context, HeadersResponse response) {
        try {
            String uid = response.getHeaders().getMultiMap().getString(Constants.UID);
            String client = response.getHeaders().getMultiMap().getString(Constants.CLIENT);
            String token = response.getHeaders().getMultiMap().getString(Constants.TOKEN);
            if (uid != null && client != null && token != null) {
                MainStorageUtils.addDefaultSharedPreferences(context,Constants.UID,uid);
                MainStorageUtils.addDefaultSharedPreferences(context,Constants.CLIENT,client);
                MainStorageUtils.addDefaultSharedPreferences(context,Constants.TOKEN,token);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A tap opens HomeActivity with an isFromNotification extra of "1"; CLEAR_TOP brings an
     * existing HomeActivity instance forward instead of stacking a new one above it.
     */
    public static void sendNotification(Context mContext, String title, String msg) {

        String notificationMsg = msg;

        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra(Constants.isFromNotification, "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code 0 gives every call the same PendingIntent identity, and
        // FLAG_ONE_SHOT lets that intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.holo_icon)
                        .setContentTitle(title)
                        .setContentText(notificationMsg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channelid is a unique channel id that shows that the notification is coming
        // from an application(NOTIFICATION_CHANNEL_ID: any string)
        // For version O and above, Notification Channel is created

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists keeps its original importance, lights and
            // vibration, and only updates its name, here to the current title.
            NotificationChannel mChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The notification id is always 0, so each new notification replaces the one already shown
        // rather than adding another.
        mNotificationManager.notify(0 /* Request Code */, builder.build());
    }
}
