/*
 * Single-method callback asking the implementer to load a profile.
 */
package com.pelrovo.app.gosave.listeners;

public interface GetProfile {
    void getProfile();
}
