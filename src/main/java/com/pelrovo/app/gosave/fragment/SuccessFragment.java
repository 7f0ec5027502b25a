/*
 * Shows a blank layout and, one second after its view is created, clears the refresh, progress and
 * go-to-home flags in SharedData and asks HomeActivity to reload the profile data.
 */
package com.pelrovo.app.gosave.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.utils.SharedData;

public class SuccessFragment extends BaseFragment{


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blank, container, false);


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity may be gone when the delayed task fires, so the profile reload runs only
        // while getActivity is non-null, though the SharedData flags are cleared either way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                SharedData.getInstance().setRefreshRequired(false);
                SharedData.getInstance().setDisableProgress(false);
                SharedData.getInstance().setGoToHome(false);
                if (getActivity() != null) {
                    ((HomeActivity) getActivity()).getProfileData();
                }

            }
        }, 1000);


    }

    private void closeFragment() {

    }

    @Override
    public String getTitle() {
        return "Success";
    }

    @Override
    public String getFragmentTag() {
        return "success";
    }
}
