/*
 * Callback contract asking the implementer to switch to the given fragment.
 */
package com.pelrovo.app.gosave.listeners;

import android.support.v4.app.Fragment;

public interface ChangeFragment {
    void ChangeFragment(Fragment fragment);
}
