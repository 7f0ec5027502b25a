/*
 * Runs a Facebook sign-in and reports the user's id, name and email, or an error string, to an
 * OnFacebookResultsListener. The constructor initializes the SDK and registers one login callback
 * on a CallbackManager. login() then either starts a permission request or, if a current token
 * exists, goes straight to the profile query. A successful login stores the token and triggers the
 * same Graph me request, whose reply is passed to the listener. The host activity must forward
 * onActivityResult so the callback manager can deliver the login outcome.
 */
package com.pelrovo.app.gosave.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pelrovo.app.gosave.listeners.OnFacebookResultsListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class FacebookHandler {
    private CallbackManager facebookCallbackManager;
    private AccessToken facebookAccessToken;
    /**
     * Held weakly so the handler does not keep the listener alive; every callback checks get() for
     * null and drops the result if the listener has been cleared.
     */
    private WeakReference<OnFacebookResultsListener> onFacebookLoginListener;

    public FacebookHandler(Context context, OnFacebookResultsListener onFacebookLoginListener) {
        this.onFacebookLoginListener = new WeakReference<>(onFacebookLoginListener);
        initHelper(context);
    }

    private void initHelper(Context context) {
        FacebookSdk.sdkInitialize(context);
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Stored in the field because getFbUserData reads it from there rather
                        // than taking a parameter.
                        facebookAccessToken = loginResult.getAccessToken();

                        getFbUserData();
                    }

                    @Override
                    public void onCancel() {
                        if (onFacebookLoginListener != null && onFacebookLoginListener.get() != null) {
                            onFacebookLoginListener.get().onFacebookLoginError("User Canceled");
                        }

                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (onFacebookLoginListener != null && onFacebookLoginListener.get() != null) {
                            onFacebookLoginListener.get().onFacebookLoginError(error.toString());
                        }


                    }
                });
    }

    public void login(Activity activity) {
        // Logging out first clears any cached session before the current token is read.
        LoginManager.getInstance().logOut();
        facebookAccessToken = AccessToken.getCurrentAccessToken();
        if (facebookAccessToken == null) {
            // The result comes back through the callback registered in initHelper, once
            // onActivityResult is forwarded.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        } else {
            getFbUserData();
        }
    }

    private void getFbUserData() {

        GraphRequest request = GraphRequest.newMeRequest(
                facebookAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        JSONObject jsonObject = response.getJSONObject();
                        // A failed request (network error, expired token) carries no object; the
                        // listener hears of it as an error.
                        if (jsonObject == null) {
                            if (onFacebookLoginListener != null && onFacebookLoginListener.get() != null) {
                                onFacebookLoginListener.get().onFacebookLoginError(String.valueOf(response.getError()));
                            }
                            return;
                        }

                        // optString yields an empty string for any field the response lacks, so
                        // the listener can receive empty values.
                        String facebookId = jsonObject.optString("id");
                        String fName = jsonObject.optString("name");
                        String email = jsonObject.optString("email");

                        if (onFacebookLoginListener != null && onFacebookLoginListener.get() != null) {
                            onFacebookLoginListener.get().onFacebookLoginComplete(facebookId, fName, email);
                        }

                    }
                });
        Bundle parameters = new Bundle();
        // More fields are requested than are read; only id, name and email reach the listener.
        parameters.putString("fields", "id,name,email,education,work,link,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();


    }

    //Call this from activity's onActivityResult
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Without this forwarding, no login success, cancel or error reaches the callback
        // registered in initHelper.
        facebookCallbackManager.onActivityResult(requestCode, responseCode, data);
    }

}
