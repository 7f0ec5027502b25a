/*
 * Abstract base fragment whose subclasses each supply a screen title and a tag string.
 */
package com.pelrovo.app.gosave.fragment;

import android.support.v4.app.Fragment;

/**
 * BaseFragment Screen
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getTitle();
    public abstract String getFragmentTag();
}
