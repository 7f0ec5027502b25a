/*
 * Holds the app's shared string keys, user messages, server endpoint URLs and form field names,
 * plus one bitmap resize helper. Nested classes group related values: HTTP header names, endpoint
 * URLs built once from a base URL, and bracketed form parameter names for sign-up, kid setup,
 * sign-in, logout, chores, goals and password change. Many fields are public static but not final,
 * so any class can reassign them at runtime and later readers see the new value.
 */
package com.pelrovo.app.gosave.utils;

import android.graphics.Bitmap;

public class Constants {
    /**
     * Bundle key under which ProductListFragment passes the selected Product to AddGoalFragment.
     */
    public static final String PRODUCT ="productExtra" ;
    public static String Tittle = "title";
    public static String ErrorAlertTitle = "Error";
    /**
     * ProductListFragment shows this for unparseable bodies, null bodies and unsuccessful replies
     * without a message.
     */
    public static String GenericErrorMsg = "Something went wrong please try again later";
    public static String SelectedKid = "selectedkid";
    public static final String USER = "user";
    public static String gcmKey = "gcm_key";
    public static String facebookId = "facebook_id";
    public static String firstname = "firstname";
    public static String API_ACCESS_TOKEN = "";
    public static final String UPDATE_PROFILE = "Update_parent_profile";
    public static final String UPDATE_HOME_SCREEN_FOR_KID = "updateHomeForKid";
    public static final String UPDATE_EDIT_SCREEN = "updateEdit";
    public static final String KID_SELECTED = "kidSelected";
    public static final String LOGGESINUSER = "loggedinuser";
    public static final String IMAGE = "image";
    public static final String TITLE = "title";
    public static final String CHORE = "chore";
    public static final String GOAL = "Goal";
    public static final String AMOUNT = "amount";
    public static final String SCEDULE = "schedule";
    public static final String CHOREID = "chore_id";
    public static final String ADDED_TO_GOAL = "added_to_goal";
    public static final String KIDID = "kid_id";
    public static final String GOALID = "goal_id";
    public static final String ISEDIT = "isedit";
    public static final String COMPLETED = "completed";
    /**
     * ADDED_TO_GOAL and ISSENDTOGOAL hold the same string, so both names refer to one key.
     */
    public static final String ISSENDTOGOAL = "added_to_goal";
    public static final String FCM = "fcm";
    public static final String VERIFIED = "verified";
    /**
     * MESSAGE and SUCCESS are keys read from JSON replies; ProductListFragment treats an absent
     * success as false.
     */
    public static final String MESSAGE = "message";
    public static final String SUCCESS = "success";
    public static final int TIMEOUT = 100000;
    public static final String FIELDS_MUST_BE_FILLED = "Fields must be filled";
    public static final String VALID_EMAIL_MESSAGE= "Email must be valid";
    public static final String PASSWORD_DIDNT_MATCH= "Password & Confirm password must be same";
    public static final String CHORE_ADDED = "Added to chores list!";
    public static final String GOAL_ADDED = "Goal set!";
    public static final String LINKED= "Linked!";
    /**
     * noInternetAccess and verifyYourConnection are the title and body of the offline alert.
     */
    public static String noInternetAccess = "No internet access";
    public static String verifyYourConnection = "Please Verify you connection";
    public static String SelectedKidIndex= "selectedIndex";
    public static String SELECT_CHORE_IMAGE= "Please select chore image";
    public static String SELECT_GOAL_IMAGE= "Please select goal image";
    /**
     * TOKEN, CLIENT and UID serve both as request header names and as the default shared
     * preference keys holding those values.
     */
    public static String TOKEN = "access-token";
    public static String CLIENT = "client";
    public static String UID = "uid";
    public static String isFromNotification= "fromNotif";
    public static String AMOUNT_SENT= "Amount Sent!";

    // Scales the bitmap down so that neither side exceeds 1080 px, keeping the aspect ratio
    public static Bitmap ResizeBitmap(Bitmap bitmap) {
        int width = 1080;
        int height = 1080;

        // Bitmaps within 1080 px on both sides are returned unchanged as the same object.
        if (bitmap.getWidth() > 1080 || bitmap.getHeight() > 1080) {


            float whRatio = (float) bitmap.getWidth() / bitmap.getHeight();
            // Example: 4000x3000 gives ratio 1.333, so height becomes 810 and the result is
            // 1080x810; 3000x4000 gives 810x1080; a 2000x2000 square takes the else branch and
            // becomes 1080x1080.
            if (whRatio > 1) {
                height = (int) (width / whRatio);
            } else {
                width = (int) (height * whRatio);
            }

            // A false filter flag skips bilinear filtering during scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        return bitmap;
    }

    /**
     * Content-Type header name with its multipart form value.
     */
    public static class Header {
        public static final String TYPE = "Content-Type";
        public static String HeaderType = "multipart/form-data";
        public static String Token = "token";
    }

    //end points
    public static class URLS {

        /**
         * Read from the gosave.baseURL system property, falling back to the default. The property
         * must be set before URLS is first loaded, because every endpoint below is concatenated
         * once during class initialization, and later changes to actualbaseURL or baseURL do not
         * alter them.
         */
        public static String actualbaseURL = System.getProperty("gosave.baseURL", "https://api.app-backend.example");
        /**
         * Ends in a slash, so each endpoint path is appended without a leading one.
         */
        public static String baseURL = actualbaseURL + "/api/v1/";
        /**
         * Same URL as setup_kid_profile.
         */
        public static final String KID = baseURL + "kids";
        //sign in
        public static String parentSignIn = baseURL + "auth/sign_in";
        //sign up
        public static String parentSignUp = baseURL + "parents/sign_up";
        public static String current_Chores = baseURL + "chores/listing";
        public static String trending_Chores = baseURL + "chores/trending";
        //Signup with fb
        public static String facebookLogin = baseURL + "parents/fb_sign_up";
        //chores/verification_chores
        public static String verification_Chores = baseURL + "chores/verification_chores";
        /**
         * Both verification URLs resolve to the same chores/verify endpoint.
         */
        public static String verification_Complete_Chores = baseURL + "chores/verify";
        public static String verification_Complete_Chores_goal = baseURL + "chores/verify";
        public static String add_Chore = baseURL + "chores/assign";
        public static String delete_Chore = baseURL + "chores/delete";

        //chores previous
        public static String chores_PreviousChores = baseURL + "chores/previous_chores";

        //allowances/one_off
        public static String allowances_OneOff = baseURL + "allowances/one_off";

        //parents/log_out
        public static String parents_LogOut = baseURL + "parents/log_out";

        //parents/profile
        public static String parents_Profile = baseURL + "parents/profile";

        //kid-setup
        public static String setup_kid_profile = baseURL + "kids";

        //allowances/recurring
        public static String allowances_Recurring = baseURL + "allowances/recurring";

        //allowances/recurring_transactions
        public static String recurring_transactions = baseURL + "allowances/recurring_transactions";

        //allowances/suggestions
        public static String allowances_Suggestion = baseURL + "allowances/suggestions";


        //allowances/transactions
        public static String allowances_Transactions = baseURL + "allowances/transactions";

        public static String update_current_chore = baseURL + "chores/update_current_chore";

        //Parent Profile
        ///api/v1/parents/update
        public static String parentUpdateProfile = baseURL + "parents/update";

        //Kid UpdateProfile
        public static String kidUpdateProfile = baseURL + "kids/update";

        //kids/delete
        public static String deleteKid = baseURL + "kids/delete";

        //parents/change_password
        public static String parentUpdatePassword = baseURL + "parents/change_password";

        //parents/forgot_password
        public static String parentForgotPassword = baseURL + "parents/forgot_password";

        /**
         * ProductListFragment fetches this with GET.
         */
        public static String productList = baseURL + "products/listing";

        ///api/v1/goals/assign
        public static String createGoal = baseURL + "goals/assign";

        //goals/
        public static String goalsList = baseURL + "goals/";

        //goals/delete
        public static String deleteGoal = baseURL + "goals/delete";

        //goals/verify
        public static String verifyGoal = baseURL + "goals/verify";

        /**
         * Ends with kid_id= so the caller appends the id, e.g. 42 gives
         * .../goals/current_goal?kid_id=42.
         */
        public static String SHOWGOAL = baseURL + "goals/current_goal?kid_id=";
        //notifications
        public static String getNotification = baseURL + "notifications";
    }

    //SignUp
    public static class RegisterConstants {
        /**
         * Bracketed names nest each field under a user object in the submitted form, e.g.
         * user[email].
         */
        public static String USERNAME = "user[username]";
        public static String EMAIL = "user[email]";
        public static String PASSWORD = "user[password]";
        public static String FIRSTNAME = "user[first_name]";
        public static String LASTNAME = "user[last_name]";
        public static String RELATION = "user[relation_to_child]";
        public static String KNOWNAS = "user[known_to_child_as]";
        /**
         * Differs from the top-level UID header name, which is plain uid.
         */
        public static String UID = "user[uid]";
        public static String PROVIDER = "user[provider]";
        public static String FACEBOOKID = "user[facebook_id]";
        public static String GCMKEY = "user[gcm_key]";


        public static String IMAGE = "user[image]";
    }

    public static class SetUPKidConstants {
        /**
         * Unlike the other fields of this class, final, so it cannot be reassigned.
         */
        public static final String KIDID = "kid[id]";

        public static String TOYSERIALNUMBER = "kid[toy_serial_number]";
        public static String FIRSTNAME = "kid[first_name]";
        public static String LASTNAME = "kid[last_name]";
        public static String GENDER = "kid[gender]";
        public static String BIRTHDAY = "kid[birthday]";
        public static String NICKNAME = "kid[nickname]";
        public static String GCMKEY = "kid[gcm_key]";

        public static String IMAGE = "kid[image]";
    }

    //SignIn
    public static class LoginConstants {
        /**
         * Sign-in sends its identifier under user[username_email]; PASSWORD matches
         * RegisterConstants.PASSWORD.
         */
        public static String EMAIL = "user[username_email]";
        public static String PASSWORD = "user[password]";
        public static String FACEBOOKID = "user[facebook_id]";
    }

    public static class LogOutConstants {
        /**
         * Same value as Header.Token.
         */
        public static String Token = "token";
    }


    /**
     * Inner rather than static nested, yet its fields are compile-time constants, so
     * ChoreConstants.CHORETITLE is read without any instance.
     */
    public class ChoreConstants {
        public static final String CHORETITLE = "chore[title]";
        public static final String CHOREIMG = "chore[image]";
        public static final String CHOREAMOUNT = "chore[amount]";
        public static final String CHOREKIDID = "chore[kid_id]";
        public static final String CHOREID = "chore[id]";
    }

    /**
     * Mixes product[...] fields describing the chosen product with a goal[kid_id] field.
     */
    public class GoalConstants {
        public static final String GOALETITLE = "product[title]";
        public static final String GOALIMG = "product[image]";
        public static final String GOALKIDID = "goal[kid_id]";
        public static final String GOALPRODUCT = "product[id]";
        public static final String GOALUSERID = "product[user_id]";
        public static final String GOAL_PRODUCT_COLOR = "product[color]";
        public static final String GOAL_PRODUCT_PRICE = "product[price]";
        public static final String GOAL_PRODUCT_BRAND = "product[brand]";
    }

    public class ChangePasswordConstants {
        /**
         * Plain keys with no bracketed prefix, unlike the other form field groups.
         */
        public static final String CURRENTPASSWORD = "current_password";
        public static final String NEWPASSWORD = "new_password";
    }


}
