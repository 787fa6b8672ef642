/*
 * Keeps one SharedPreferences store for the process, opened in onCreate, and exposes it through
 * static helpers, so screens read and write the session token, profile id, profile fields and
 * flags without holding a Context. The endpoint constants pair an HTTP method with a URL built on
 * one base address: URLs containing "%s" take an id through formatting, and those ending in "/"
 * take one appended. The avatar helpers pick the first non-empty picture of a profile or user, and
 * saveProfile keeps that choice in avatarUrl. The other helpers wrap platform services for
 * connectivity, toasts, logging, the soft keyboard, screen metrics and night mode.
 */
package com.elvalio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.elvalio.objects.Profile;
import com.elvalio.objects.User;

/**
 * The application: holds the app preferences, the signed-in user's stored session and profile,
 * small helpers shared by every screen, and the server endpoints ({method, url}).
 */
public class GlobalApp extends Application {

    // Licence key handed to the billing library. The app has none; an empty key would make the
    // library skip the signature check, so this non-key value makes it refuse every signature.
    public static String PUBLIC_KEY = "NO_LICENCE_KEY";

    /**
     * Read from the "api.url" system property, with a local address as the fallback. Every
     * endpoint below concatenates it while the class initializes, so setting the property after
     * GlobalApp has loaded changes none of them.
     */
    public static final String API_URL = System.getProperty("api.url", "http://localhost:8080/");

    /**
     * Each array is {method, url}: callers pass element 0 as the HTTP method and element 1 as the
     * address, as AgeFragment does with UPDATE_PROFILE_ENDPOINT.
     */
    public static String[] PHONE_LOGIN_ENDPOINT = {"POST", API_URL + "auth/phone"};
    public static String[] LOGOUT_ENDPOINT = {"POST", API_URL + "auth/logout"};
    public static String[] GET_ME_ENDPOINT = {"GET", API_URL + "me"};
    public static String[] UPDATE_ME_ENDPOINT = {"PUT", API_URL + "me"};
    public static String[] UPDATE_PROFILE_ENDPOINT = {"PUT", API_URL + "me/settings"};
    public static String[] usernameRequest = {"PUT", API_URL + "me/username"};
    public static String[] DELETE_ACCOUNT_ENDPOINT = {"DELETE", API_URL + "me"};
    public static String[] GET_BLOCKS_ENDPOINT = {"GET", API_URL + "me/blocks"};
    public static String[] PUSH_TOKEN_ENDPOINT = {"POST", API_URL + "me/push-token"};
    public static String[] RECEIPT_ENDPOINT = {"POST", API_URL + "me/receipt"};
    public static String[] SIGNED_URL_ENDPOINT = {"GET", API_URL + "storage/signed-url/"};
    public static String[] GET_POSTS_ENDPOINT = {"GET", API_URL + "posts"};
    public static String[] CREATE_POST = {"POST", API_URL + "posts"};
    /**
     * The "%s" is the target's id; the string must go through String.format before it is loaded.
     */
    public static String[] DELETE_POST = {"DELETE", API_URL + "posts/%s"};
    public static String[] REACT_POST_ENDPOINT = {"POST", API_URL + "posts/%s/reactions"};
    public static String[] UNREACT_POST_ENDPOINT = {"DELETE", API_URL + "posts/%s/reactions"};
    public static String[] BOOST_POST_ENDPOINT = {"POST", API_URL + "posts/%s/boost"};
    public static String[] TOGGLE_POST_NOTIFICATIONS = {"POST", API_URL + "posts/%s/notifications"};
    public static String[] REPORT_POST = {"POST", API_URL + "posts/%s/reports"};
    public static String[] commentsEndpoint = {"GET", API_URL + "posts/%s/comments"};
    public static String[] addCommentEndpoint = {"POST", API_URL + "posts/%s/comments"};
    /**
     * These URLs end in "/", so the id is appended rather than formatted in.
     */
    public static String[] GET_USER_ENDPOINT = {"GET", API_URL + "users/"};
    public static String[] GET_USER_INFO_ENDPOINT = {"GET", API_URL + "users/"};
    public static String[] GET_USER_DETAILS_ENDPOINT = {"GET", API_URL + "users/"};
    public static String[] GET_USER_MESSAGES_ENDPOINT = {"GET", API_URL + "users/%s/messages"};
    // {follow method, unfollow method, url prefix}
    public static String[] FOLLOW_USER_ENDPOINT = {"POST", "DELETE", API_URL + "follows/"};
    public static String[] BLOCK_PROFILE = {"POST", API_URL + "users/%s/blocks"};
    public static String[] UNBLOCK_PROFILE = {"DELETE", API_URL + "users/%s/blocks"};
    public static String[] UNBLOCK_USER_ENDPOINT = {"DELETE", API_URL + "users/"};
    public static String[] FREEZE_PROFILE = {"POST", API_URL + "users/%s/freeze"};
    public static String[] REPORT_PROFILE = {"POST", API_URL + "users/%s/reports"};
    public static String[] SEARCH_USERS_ENDPOINT = {"GET", API_URL + "users/search/"};
    public static String[] userSearchEndpoint = {"GET", API_URL + "users/search/"};
    public static String[] SEND_MESSAGE_ENDPOINT = {"POST", API_URL + "messages"};
    public static String[] DELETE_MESSAGE = {"DELETE", API_URL + "messages/%s"};
    public static String[] REPORT_MESSAGE = {"POST", API_URL + "messages/%s/reports"};
    public static String[] ANSWER_MESSAGE_ENDPOINT = {"POST", API_URL + "messages/%s/answer"};
    public static String[] REVEAL_MESSAGE_ENDPOINT = {"POST", API_URL + "messages/%s/reveal"};
    public static String[] GET_MESSAGE_COMMENTS_ENDPOINT = {"GET", API_URL + "messages/%s/comments"};
    public static String[] POST_MESSAGE_COMMENT_ENDPOINT = {"POST", API_URL + "messages/%s/comments"};
    public static String[] GET_NOTIFICATIONS_ENDPOINT = {"GET", API_URL + "notifications"};
    public static String[] GET_FOLLOWER_NOTIFICATIONS_ENDPOINT = {"GET", API_URL + "notifications/followers"};
    public static String[] GET_MESSAGE_NOTIFICATIONS_ENDPOINT = {"GET", API_URL + "notifications/messages"};
    public static String[] GET_NOTIFICATION_COUNT_ENDPOINT = {"GET", API_URL + "notifications/count"};
    public static String[] DELETE_NOTIFICATION = {"DELETE", API_URL + "notifications/%s"};

    /**
     * Written by saveProfile. It lives only in memory and is not stored in preferences.
     */
    public static String avatarUrl;
    public static String lastPhotoUrl;

    /**
     * Set in onCreate. Every static helper that reads it throws NullPointerException if it runs
     * before the application has been created.
     */
    private static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // The default store is the one the settings screens use, so every key read below sits in
        // that same file.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // FirebaseApp outlives the application object in tests, so it is set up only once.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Options come from string resources, so the Firebase project depends on the build's
            // resources and not on code.
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .setProjectId(getString(R.string.project_id))
                    .build();
            FirebaseApp.initializeApp(this, options);
        }
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void savePreference(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read that follows already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static String getToken() {
        // "" means no session is stored. Callers send this value as the "token" header.
        return preferences.getString("elvalio_token", "");
    }

    public static String getProfileId() {
        // "" until saveProfile has stored a profile.
        return preferences.getString("id_user_shared", "");
    }

    /**
     * Stores the signed-in user's profile under the keys the screens read back. The Gold state is
     * not taken from here: BaseActivity stores it from the billing library.
     */
    public static void saveProfile(Profile profile) {
        // First photo when the list exists and is not empty, otherwise "". For example, photos
        // [a.jpg, b.jpg] stores "a.jpg".
        String photo = (profile.getPhotos() != null && !profile.getPhotos().isEmpty()) ? profile.getPhotos().get(0) : "";
        // One editor and a single apply, so all these keys change together and a screen never
        // reads half of a saved profile.
        preferences.edit()
                .putString("id_user_shared", profile.getId())
                .putString("name", profile.getUsername())
                .putString("display_name", profile.getDisplayName())
                .putString("photo_shared", photo)
                .putString("thumbnail_photo_shared", profile.getThumbnail())
                .putString("bitmoji_avatar", profile.getBitmojiAvatarUrl())
                .putInt("age_range_shared", profile.getAge())
                .putString("region_shared", profile.getRegion())
                .putString("bio_shared", profile.getBio())
                .putBoolean("is_admin_shared", profile.getAdmin())
                .apply();
        // Cached so screens can show the avatar without reading the profile again.
        avatarUrl = getAvatarUrl(profile);
    }

    /**
     * Bitmoji avatar first, then the profile picture.
     */
    public static String getAvatarUrl(Profile profile) {
        // Calls isEmpty on the getter's result, so a profile whose bitmoji URL is null throws here
        // instead of falling through. For example, bitmoji "" and thumbnail "t.png" gives "t.png".
        if (!profile.getBitmojiAvatarUrl().isEmpty()) {
            return profile.getBitmojiAvatarUrl();
        }
        return getProfilePicture(profile);
    }

    /**
     * Same order as for a profile: bitmoji, then thumbnail, then first photo, then "". Both string
     * getters must return non-null values.
     */
    public static String getAvatarUrl(User user) {
        if (!user.getBitmojiAvatar().isEmpty()) {
            return user.getBitmojiAvatar();
        }
        if (!user.getThumbnail().isEmpty()) {
            return user.getThumbnail();
        }
        return (user.getPhotos() != null && !user.getPhotos().isEmpty()) ? user.getPhotos().get(0) : "";
    }

    /**
     * Thumbnail first, then the first photo; "" when the profile has no picture.
     */
    public static String getProfilePicture(Profile profile) {
        // As in getAvatarUrl, a null thumbnail throws rather than counting as empty.
        if (!profile.getThumbnail().isEmpty()) {
            return profile.getThumbnail();
        }
        return (profile.getPhotos() != null && !profile.getPhotos().isEmpty()) ? profile.getPhotos().get(0) : "";
    }

    public static boolean isGold() {
        // false when the key has never been written.
        return preferences.getBoolean("is_gold_shared", false);
    }

    public static boolean isAdmin() {
        return preferences.getBoolean("is_admin_shared", false);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. That case, and a network
        // that is present but not connected, both give false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    // The message may be an exception's null message, which Log refuses.
    public static void logError(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(message));
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was shown implicitly or explicitly. The view only
        // supplies its window's token.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be able to take input focus for the request to have any effect.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float dpToPx(Context context, float dp) {
        // Not rounded. For example, 16 dp at density 2.75 gives 44.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Whether the mode currently shown is night.
     */
    public static boolean isDarkMode(Context context) {
        // The mask keeps only the night bits of uiMode, so the other mode flags in the
        // configuration do not matter. This reflects what the system applies now, while
        // isNightModeEnabled reads the user's stored choice.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Whether the user chose night mode in the settings.
     */
    public static boolean isNightModeEnabled(Context context) {
        return preferences.getBoolean("night_mode_enabled_shared", false);
    }

    /**
     * Character.toChars gives one char for code points up to U+FFFF and a surrogate pair above
     * that: 0x1F600 becomes a 2-char string. It throws IllegalArgumentException for a value
     * outside the Unicode range.
     */
    public static String fromCodePoint(int codePoint) {
        return new String(Character.toChars(codePoint));
    }
}
