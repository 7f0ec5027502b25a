/*
 * Receives FacebookHandler's outcome: profile id, name and email, or an error message.
 */
package com.pelrovo.app.gosave.listeners;

public interface OnFacebookResultsListener {

    void onFacebookLoginComplete(String facebookId, String fname, String email);

    void onFacebookLoginError(String errorMessage);
}
