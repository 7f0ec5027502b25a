/*
 * Keeps app-wide state in two places. Public static fields carry in-progress sign-up and add-kid
 * form values, screen flags and the current kid list between screens for the life of the process.
 * Default SharedPreferences hold the logged-in user, the selected kid and its index, and plain
 * string entries such as auth headers. Objects are stored as Gson JSON and read back as new
 * instances, so changes to a returned Kid or User are kept only once it is written again.
 * logoutUser clears the sign-up and add-kid fields, several flags and the two JSON entries; the
 * kid-list helpers need kidLists to be assigned first.
 */
package com.pelrovo.app.gosave.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.Gson;
import com.pelrovo.app.gosave.activities.HomeActivity;
import com.pelrovo.app.gosave.activities.SignUpActivity;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.models.KidProfileMain;
import com.pelrovo.app.gosave.models.Product;
import com.pelrovo.app.gosave.models.User;

import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * <h3>MainStorageUtils</h3>
 * <p>This class holds data which can be stored in persistent storage and accessed from any part of an app.
 * It can also be considered as our data model or coupling
 * point, where all data objects live and it contains entities such as POJO objects,
 * and primitive data types.</p>
 * <p>This class is also responsible of storing some temp values which can be used during the app usage.<p/>
 */

public class MainStorageUtils {


    public static boolean isRecurringAllowanceAdded;
    /**
     * Every method that uses it fetches it again from the passed context first, so a value left
     * over from an earlier call never matters.
     */
    static SharedPreferences prefs;
    /**
     * Unlike GenaricUtils.isValidEmail this does not trim, and null counts as invalid because
     * TextUtils.isEmpty treats null as empty.
     */
    public static boolean isValidEmail(CharSequence target) {
        boolean isValid = true;
        if(TextUtils.isEmpty(target)) {
            isValid = false;
        } else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
            isValid = false;
        }
        return isValid;
    }
    private MainStorageUtils() {

    }

    static MainStorageUtils mainStorageUtil;

    //********************************************************************************************************************//
    //************************************************AddUser************************************************//
    //********************************************************************************************************************//

    public static String userSigningUpEmail="";
    public static String userSigningUpUsername="";
    public static String userSigningUpPassword="";
    public static String userSigningUpFirstName="";
    public static String userSigningUpLastName="";
    public static String userSigningUpFaceBookId="";
    public static String userSigningUpRelationship="";
    public static String userSigningUpKonwnToAs="";
    public static SignUpActivity SignUpContext;
    public static Bitmap userSigningUpBitmap;
    //********************************************************************************************************************//
    //************************************************AddKid************************************************//
    //********************************************************************************************************************//

    public static String kidFirstName="";
    public static String kidLastName="";
    public static String kidNickName="";
    public static String kidDOB="";
    public static Bitmap kidProfileImage;
    public static String kidGender="";
    public static HomeActivity homeContext;
    /**
     * The list that deleteKidFromList, setKidsUpdatedData and getKidById work on; it is null until
     * assigned and again after logoutUser, and those helpers throw while it is null.
     */
    public static List<Kid> kidLists;
    public static String isFromHome="";
    public static String isNotification="";
    public static int isChildUpdated=0;
    public static String KidAddedFromQRTHroughHome="";
    public static boolean isAllowanceAdded = false;
    public static KidProfileMain selectedKidData;
    public static boolean isChoreAdded = false;

    public static boolean isGoalAdded = false;
    public static Product selectedProduct = null;

    /**
     * Creates the single instance on first call; every member is static, so the instance carries
     * no data of its own.
     */
    public static MainStorageUtils getInstance() {



        if(mainStorageUtil == null) {
            mainStorageUtil = new MainStorageUtils();
        }

        return mainStorageUtil;
    }

    /**
     * commit writes to disk synchronously, so the value is stored before this returns; later calls
     * with the same key overwrite it.
     */
    public static void addDefaultSharedPreferences(Context context, String key, String data){

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, data);
        editor.commit(); // commit changes
    }

    /**
     * A key that was never stored reads as an empty string, not null.
     */
    public static String getDataFromDefaultSharedPref(Context context, String key){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }

    /**
     * Uses the same "loggedinuser" key as the JSONObject overload, so getLogedInUser reads
     * whichever form was saved last; JSONObject text is mapped onto User by field name.
     */
    public static void setLogedInUser(Context context, User user) {
        Gson gson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loggedinuser", gson.toJson(user).toString());
        editor.commit(); // commit changes
    }
    public static void setLogedInUser(Context context,JSONObject user) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loggedinuser", user.toString());
        editor.commit(); // commit changes
    }
    public static User getLogedInUser(Context context) {

        Gson gson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null after logoutUser, which removes this key, and also before any login was saved.
        String json = prefs.getString("loggedinuser", null);
        if(json==null)
            return null;
        else
            return gson.fromJson(json, User.class);
    }

    public static void logoutUser(Context context) {
        isRecurringAllowanceAdded = false;
        homeContext = null;
        userSigningUpEmail="";
        userSigningUpUsername="";
        userSigningUpPassword="";
        userSigningUpFirstName="";
        userSigningUpLastName="";
        userSigningUpFaceBookId="";
        userSigningUpRelationship="";
        userSigningUpKonwnToAs="";
        userSigningUpBitmap=null;

        kidFirstName="";
        kidLastName="";
        kidNickName="";
        kidDOB="";
        kidProfileImage=null;
        kidGender="";
        kidLists=null;
        isChildUpdated=0;
        isFromHome="";
        KidAddedFromQRTHroughHome="";
        isChoreAdded=false;
        isGoalAdded=false;
        selectedProduct = null;
        isAllowanceAdded = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the entry, so getLogedInUser and getSelectedKid return null
        // afterwards; other keys, such as the stored auth headers and the selected kid index, are
        // left in place.
        editor.putString("loggedinuser", null);
        editor.putString(Constants.SelectedKid, null);
        editor.commit(); // commit changes
    }

    /**
     * Adds kidSaving to the stored kid and writes it back, e.g. stored savings 10.0 plus 2.5 saves
     * 12.5; with no selected kid stored, getSelectedKid returns null and this throws, and the
     * matching entry in kidLists is a separate object that keeps its old savings.
     */
    public static void addSelectedkidSaving(Context context, double kidSaving){
        Kid kid = getSelectedKid(context);
        kid.setSavings(kid.getSavings() + kidSaving);
        Gson gson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.SelectedKid, gson.toJson(kid));
        editor.commit(); // commit changes
    }

    public static void setSelectedkid(Context context, Kid kid) {
        Gson gson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.SelectedKid, gson.toJson(kid));
        editor.commit(); // commit changes
    }
    /**
     * Stored under its own key, apart from the selected kid's JSON, and nothing here keeps the
     * index and the stored kid in step.
     */
    public static void setSelectedkidIndex(Context context, int index) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Constants.SelectedKidIndex, index);
        editor.commit();
    }

    public static Kid getSelectedKid(Context context) {

        Gson gson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(Constants.SelectedKid, null);
        if(json==null)
            return null;
        else
            return gson.fromJson(json, Kid.class);
    }
    public static int getSelectedKidIndex(Context context) {

       prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when no index has been stored yet.
        return  prefs.getInt(Constants.SelectedKidIndex, 0);
    }
    public static void deleteKidFromList(int kidId){
        // Removing through the iterator lets every kid with the id be deleted while looping,
        // without the ConcurrentModificationException that a direct list removal inside the loop
        // would cause.
        ListIterator<Kid> iter = kidLists.listIterator();
        while(iter.hasNext()){
            if(iter.next().getId()==kidId){
                iter.remove();
            }
        }
    }
    public static void setKidsUpdatedData(String kidFirstName,String kidLastName,String kidNickName,int kidId){
        // Changes only the first kid with the id, then stops; an unknown id changes nothing.
        for(int i=0;i<kidLists.size();i++){
            if(kidLists.get(i).getId()==kidId){
                kidLists.get(i).setFirst_name(kidFirstName);
                kidLists.get(i).setLast_name(kidLastName);
                kidLists.get(i).setNickname(kidNickName);
                break;
            }
        }
    }

    /**
     * Returns null when no kid matches.
     */
    public static Kid getKidById(int kidId){
        // Linear scan that returns the first kid with a matching id.
        for(int i=0;i<kidLists.size();i++){
            if(kidLists.get(i).getId()==kidId){
               return kidLists.get(i);
            }
        }
        return null;
    }
}
