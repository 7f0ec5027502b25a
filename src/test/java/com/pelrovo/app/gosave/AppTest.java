package com.pelrovo.app.gosave;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.LoginActivity;
import com.pelrovo.app.gosave.utils.AlertUtils;
import com.pelrovo.app.gosave.utils.Constants;
import com.pelrovo.app.gosave.utils.MainStorageUtils;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stub backend for the whole test JVM, on a free port of this
 * machine, set as the app's base URL before any app class is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final StubBackend BACKEND;

    static {
        try {
            BACKEND = StubBackend.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("gosave.baseURL", "http://127.0.0.1:" + BACKEND.port());
    }

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /** A parent registered on the backend, with the auth headers it got. */
    protected static final class Parent {
        public String email, password, token, client, uid;
        public final java.util.List<Integer> kidIds = new java.util.ArrayList<>();
        public final java.util.List<String> serials = new java.util.ArrayList<>();

        /** Sends a request as this parent; form is "key", "value", ... */
        public JSONObject call(String method, String path, String... form) {
            return api(method, path, this, form);
        }
    }

    protected static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000000 + "n" + SEQUENCE.incrementAndGet();
    }

    /** Registers a parent with the given number of kids straight on the backend. */
    protected static Parent newParent(int kids) {
        Parent parent = new Parent();
        parent.email = unique("parent") + "@example.com";
        parent.password = "secret123";
        JSONObject reply = api("POST", "/auth", parent,
                Constants.RegisterConstants.EMAIL, parent.email,
                Constants.RegisterConstants.USERNAME, parent.email,
                Constants.RegisterConstants.PASSWORD, parent.password,
                Constants.RegisterConstants.FIRSTNAME, "Pat",
                Constants.RegisterConstants.LASTNAME, "Parent",
                Constants.RegisterConstants.PROVIDER, "email");
        if (!reply.optBoolean("success")) {
            throw new AssertionError("registration refused: " + reply);
        }
        for (int i = 0; i < kids; i++) {
            String serial = unique("toy");
            JSONObject kid = parent.call("POST", "/api/v1/kids",
                    Constants.SetUPKidConstants.FIRSTNAME, "Kid" + (i + 1),
                    Constants.SetUPKidConstants.LASTNAME, "Parent",
                    Constants.SetUPKidConstants.NICKNAME, "K" + (i + 1),
                    Constants.SetUPKidConstants.GENDER, i % 2 == 0 ? "girl" : "boy",
                    Constants.SetUPKidConstants.BIRTHDAY, "2015-01-0" + (i + 1),
                    Constants.SetUPKidConstants.TOYSERIALNUMBER, serial,
                    Constants.SetUPKidConstants.GCMKEY, "fcm-" + serial);
            parent.kidIds.add(kid.optJSONObject("kid").optInt("id"));
            parent.serials.add(serial);
        }
        return parent;
    }

    /** Signs the parent in through the login screen and opens Home with its kids loaded. */
    protected static HomeActivity login(Parent parent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(parent.email);
        ((EditText) login.findViewById(R.id.et_password)).setText(parent.password);
        login.findViewById(R.id.btn_login).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next(login, HomeActivity.class)).setup().get();
        waitUntil("profile", () -> MainStorageUtils.kidLists != null
                && MainStorageUtils.kidLists.size() == parent.kidIds.size()
                && (parent.kidIds.isEmpty() || MainStorageUtils.selectedKidData != null));
        return home;
    }

    /** Waits for the activity to start the given one (other started intents, such as the
     * permission request, are passed over) and returns that intent. */
    protected static Intent next(android.app.Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** One request to the backend; the parent's auth headers are sent and kept up to date. */
    protected static JSONObject api(String method, String path, Parent parent, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BACKEND.port() + path).openConnection();
            c.setRequestMethod(method);
            if (parent != null && parent.token != null) {
                c.setRequestProperty(Constants.TOKEN, parent.token);
                c.setRequestProperty(Constants.CLIENT, parent.client);
                c.setRequestProperty(Constants.UID, parent.uid);
            }
            if (body.length() > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (parent != null && c.getHeaderField(Constants.TOKEN) != null) {
                parent.token = c.getHeaderField(Constants.TOKEN);
                parent.client = c.getHeaderField(Constants.CLIENT);
                parent.uid = c.getHeaderField(Constants.UID);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** Each test is a new start of the app: its static state starts over too. */
    @Before
    public void freshProcess() throws Exception {
        // A progress dialog left showing by an earlier test belongs to a window that is gone.
        Field progress = AlertUtils.class.getDeclaredField("progressDialog");
        progress.setAccessible(true);
        progress.set(null, null);
        // Receivers of earlier tests' screens must not hear this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        MainStorageUtils.logoutUser(RuntimeEnvironment.getApplication());
        MainStorageUtils.selectedKidData = null;
    }

    /** Sets the device's network, null for none (NetworkUtil then finds no connection), and
     * returns the one it had. */
    protected static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo had = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return had;
    }

    /** Pulls to refresh. A pull ends in an animation Robolectric does not run, at whose end the
     * widget calls its listener: call that listener. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Binds the list's first row again, as scrolling back to it does, and lays the list out. */
    protected static View rebindFirstRow(RecyclerView list) {
        list.getAdapter().notifyItemChanged(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(0);
    }

    /** A URL of this machine where nothing listens: a request to it fails as on a lost network. */
    protected static String unreachable() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Picks a photo as a user does: the image view, Gallery, a picture made here, then the
     * crop's result. */
    protected static void pickPhoto(Activity activity, int imageView) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(imageView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File(activity.getFilesDir(), unique("photo") + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picture = Uri.fromFile(png);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, picture));
    }

    /** Opens the amount picker (CustomDecimalPicker), types both parts into it and confirms. */
    protected static void pickAmount(Activity activity, int whole, int decimal) {
        activity.findViewById(R.id.amount).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        type(picker.findViewById(R.id.p_whole), whole);
        type(picker.findViewById(R.id.p_decimal), decimal);
        picker.findViewById(R.id.btn_yes).performClick();
    }

    private static void type(NumberPicker picker, int value) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) {
                EditText input = (EditText) picker.getChildAt(i);
                input.requestFocus();
                input.setText("" + value);
                input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        }
        assertEquals(value, picker.getValue());
    }

    /** Picks the row at index of the sheet (com.kennyc.bottomsheet) showing. */
    protected static void sheetRow(int index) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index).performClick();
    }

    /** Runs the main looper (where Ion delivers its callbacks) until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
