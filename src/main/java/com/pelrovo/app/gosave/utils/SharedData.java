package com.pelrovo.app.gosave.utils;

import com.pelrovo.app.gosave.fragment.BaseFragment;

/**
 * <h3>SharedData</h3>
 *<p>This class is SharedData which can be accessed from any class of app.
 * It can also be considered as our data model or coupling
 * point, where all data objects live and it contains entities such as Objects,
 * and primitive data types.</p>
 * <p>This section is for storing some temp values which can be used during the app usage.<p/>
 */

public class SharedData {

    /**
     * Created eagerly when the class loads, so only one instance ever exists.
     */
    private static final SharedData ourInstance = new SharedData();

    public static SharedData getInstance() {
        return ourInstance;
    }

    private SharedData() {
    }


    private BaseFragment selectedFragment;

    private boolean isRefreshRequired;

    /**
     * Static, unlike the other flags, so it is reached without getInstance.
     */
    public static String isFromAdded = null;


    private boolean isDisableProgress = false;
    /**
     * Defaults to true, while the other flags start false.
     */
    private boolean isGoToHome = true;

    public BaseFragment getSelectedFragment() {
        return selectedFragment;
    }

    public void setSelectedFragment(BaseFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    public boolean isRefreshRequired() {
        return isRefreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        isRefreshRequired = refreshRequired;
    }

    public boolean isDisableProgress() {
        return isDisableProgress;
    }

    public void setDisableProgress(boolean disableProgress) {
        isDisableProgress = disableProgress;
    }

    public boolean isGoToHome() {
        return isGoToHome;
    }

    public void setGoToHome(boolean goToHome) {
        isGoToHome = goToHome;
    }


}
