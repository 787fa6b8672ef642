/*
 * Runs the app's main screen: a three-page pager (feed, notifications, profile) with a custom
 * bottom bar kept in step with it. onCreate builds the bar, then the pager, then fetches the
 * Firebase push token and sends it to the server, picks the starting tab and arms the rate prompt.
 * Tab taps go through the select methods, which move the pager and restyle the bar, while swipes
 * reach the same styling through onPageSelected. Public helpers handle sign-out to the connection
 * screen, storage permission through Nammu, Snapchat sharing through ShareSnap, the avatar chosen
 * from stored preferences and the notification badge. onResume reapplies the stored night-mode
 * choice.
 */
package com.elvalio.main.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseActivity;
import com.elvalio.common.ShareSnap;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.fragments.MainFeedFragment;
import com.elvalio.fragments.NotificationsFragment;
import com.elvalio.fragments.ProfileFragment;
import com.elvalio.views.CustomViewPager;
import com.snapchat.kit.sdk.SnapLogin;

import de.hdodenhof.circleimageview.CircleImageView;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.StoreType;

import pager.transforms.page.effects.PageEffectTransformer;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        PermissionCallback, ViewPager.OnPageChangeListener {

    /**
     * Each fragment is created once per activity instance and handed to the pager by
     * MainPagerAdapter.getItem.
     */
    private MainFeedFragment feedFragment = new MainFeedFragment();
    private NotificationsFragment notifFragment = new NotificationsFragment();
    private ProfileFragment profileFragment = new ProfileFragment();

    private ImageView feedIcon, notifIcon;
    private TextView notifCount;
    private CircleImageView profileImage;
    private CustomViewPager viewPager;
    /**
     * Created in onCreate only after initViews; the sharing and permission methods check it for
     * null before use.
     */
    private ShareSnap shareSnap;

    // handle click events on main navigation bar
    @Override
    public void onClick(View v) {
        // Each tab id both moves the pager and restyles the bar, so the bar matches the page even
        // when the tap does not change pages.
        switch (v.getId()) {
            case R.id.displayFeed:
                selectFeedTab();
                break;
            case R.id.displayNotifications:
                selectNotifTab();
                break;
            case R.id.displayProfile:
                selectProfileTab();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        shareSnap = new ShareSnap(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // get current selected view pager item and show tabs animation
        switch (position) {
            // Positions must match the order in MainPagerAdapter.getItem: 0 feed, 1 notifications,
            // 2 profile.
            case 0:
                // These cases call the show methods rather than the select methods, because the
                // pager is already on the page that was selected.
                showFeedTab();
                break;
            case 1:
                showNotifTab();
                break;
            case 2:
                showProfileTab();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setupNavigation() {

        // setup custom bottom bar
        LinearLayout navigation = findViewById(R.id.navigation);
        // Moves the bar to the top of its parent's drawing order, so it draws above its sibling
        // views.
        navigation.bringToFront();

        // setup our feed tab
        feedIcon = navigation.findViewById(R.id.displayFeed);

        // setup our notification tab
        RelativeLayout notifContainer = navigation.findViewById(R.id.container_tab_notification);
        // The notification icon and its count badge sit together inside one container.
        notifIcon = notifContainer.findViewById(R.id.displayNotifications);
        notifCount = notifContainer.findViewById(R.id.notif_count_txt);

        // setup our profile tab
        profileImage = navigation.findViewById(R.id.displayProfile);

        // attach our tab item listeners
        feedIcon.setOnClickListener(this);
        notifIcon.setOnClickListener(this);
        profileImage.setOnClickListener(this);

        // load the profile image
        loadProfileAvatar(profileImage);
    }

    private void setupViewPager() {

        // setup our viewpager
        viewPager = findViewById(R.id.container_main);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        viewPager.setPageTransformer(true, new PageEffectTransformer());
        viewPager.setPagingEnabled(true);
        // With three pages, a limit of NUM_TABS keeps every page's fragment alive, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(MainPagerAdapter.NUM_TABS);
        // Swipes and setCurrentItem calls that change the page report back through onPageSelected.
        viewPager.addOnPageChangeListener(this);
    }

    private void initViews() {

        // setup our main navigation
        setupNavigation();

        // setup our viewpager
        setupViewPager();

        // fetch our push token and save it in local
        fetchFirebaseToken();

        // open the notifications tab when started with extras
        if (getIntent().getExtras() != null) {
            // Any extras at all open the notifications tab; their contents are not read here.
            selectNotifTab();
        } else {
            selectFeedTab();
        }

        // setup our rate dialog
        setupRateDialog();
    }

    private void selectFeedTab() {
        viewPager.setCurrentItem(0);
        showFeedTab();
    }

    private void selectNotifTab() {
        viewPager.setCurrentItem(1);
        showNotifTab();
    }

    private void selectProfileTab() {
        viewPager.setCurrentItem(2);
        showProfileTab();
    }

    private void showFeedTab() {

        // change border width
        profileImage.setBorderWidth(0);

        // change icons colors
        feedIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        feedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_feed_selected));
        notifIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notif_unselected));
    }

    private void showNotifTab() {

        // change border width
        profileImage.setBorderWidth(0);

        // change icons colors
        notifIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        feedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_feed_unselected));
        notifIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notif_selected));

        // hide notification count
        notifCount.setVisibility(View.GONE);
    }

    private void showProfileTab() {

        // change border width
        profileImage.setBorderWidth(3);

        // change icons colors
        profileImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        feedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_feed_unselected));
        notifIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notif_unselected));
    }

    private void fetchFirebaseToken() {

        // get current firebase push token for user notifications
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {

            // update token in user preferences
            GlobalApp.getPreferences()
                    .edit()
                    .putString("firebase_token", instanceIdResult.getToken())
                    .apply();

            // attempt to send push token to server
            sendPushToken();
        });
    }

    private void setupRateDialog() {
        AppRate rate = AppRate.with(this);
        rate.setStoreType(StoreType.GOOGLEPLAY);
        // The prompt is shown only after the library's install-day, launch-count and
        // remind-interval thresholds (10, 40 and 4) are all met.
        rate.setInstallDays(10);
        rate.setLaunchTimes(40);
        rate.setShowLaterButton(false);
        rate.setRemindInterval(4);
        rate.setDebug(false);
        rate.setOnClickButtonListener(which -> {
            // Only the positive and negative buttons are logged; any other button press records
            // nothing.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Answers.getInstance().logCustom(new CustomEvent("Rate App").putCustomAttribute("Action", "Yes !"));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Answers.getInstance().logCustom(new CustomEvent("Rate App").putCustomAttribute("Action", "No thanks..."));
                    break;
            }
        });
        // monitor records this launch and must run before the condition check below, which reads
        // those counts.
        rate.monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    private void sendPushToken() {
        JsonObject body = new JsonObject();
        // If no token has been stored yet, an empty string is sent as the push token.
        body.addProperty("push_token", GlobalApp.getPreferences().getString("firebase_token", ""));
        body.addProperty("platform", "gcm");

        Ion.with(this).load(GlobalApp.PUSH_TOKEN_ENDPOINT[0], GlobalApp.PUSH_TOKEN_ENDPOINT[1])
                .setHeader("token", GlobalApp.getToken())
                .setJsonObjectBody(body)
                .asJsonObject()
                .withResponse()
                .setCallback(null);
    }

    private void applyNightMode() {
        // Compares the stored choice with the dark mode currently in effect and changes nothing
        // when they already match. On a mismatch it sets both the app-wide default and this
        // activity's local mode.
        if (GlobalApp.getPreferences().getBoolean("night_mode_enabled_shared", false) != GlobalApp.isDarkMode(this)) {
            if (GlobalApp.getPreferences().getBoolean("night_mode_enabled_shared", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    /**
     * Index 0 signs the user out before opening the connection screen. Any other value only opens
     * it and passes the value as "index".
     */
    public void openConnection(int index) {

        // index 0 signs the user out: clear shared preferences and revoke the Snap token
        if (index == 0) {
            // Clearing removes every stored preference, including the push token and avatar keys
            // that other methods here read.
            GlobalApp.getPreferences().edit().clear().apply();
            // The Snap token is revoked on a background thread, so sign-out does not wait for it.
            AsyncTask.execute(() ->
                    SnapLogin.getAuthTokenManager(this).revokeToken());
        }

        // open connection screen with the given index
        Intent connection = new Intent(this, ConnectionActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so Back cannot return to
        // this screen.
        connection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        connection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        connection.putExtra("index", index);
        startActivity(connection);
        // Passing 0 for both animations switches screens with no transition.
        overridePendingTransition(0, 0);
    }

    public void askStoragePermission() {
        // Nammu reports the outcome to this activity through permissionGranted or
        // permissionRefused.
        Nammu.askForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
    }

    public boolean hasStoragePermission() {
        return ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results must be forwarded to Nammu, or its permissionGranted and permissionRefused
        // callbacks would never run.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set the app theme based on what theme is selected
        applyNightMode();
    }

    /**
     * When permission is missing, the share is not sent here; it goes out later from
     * permissionGranted through ShareSnap.sendAfterPermission.
     */
    public void shareToSnapchat() {
        if (shareSnap != null) {

            // make sure user has storage permissions
            if (hasStoragePermission()) {
                shareSnap.shareProfile();
            } else {
                askStoragePermission();
            }
        }
    }

    @Override
    public void permissionGranted() {
        if (shareSnap != null) {
            // Finishes the share that waited for permission, for both shareToSnapchat and
            // shareSnapContent.
            shareSnap.sendAfterPermission();
        }
    }

    @Override
    public void permissionRefused() {

    }

    public void loadProfileAvatar(CircleImageView profileView) {

        // get the current user stored avatar
        String imageUrl = "";
        // Tries the stored images in priority order: Bitmoji avatar, then thumbnail photo, then
        // full photo. For example, with no Bitmoji but a stored thumbnail, the thumbnail URL is
        // used.
        if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
            imageUrl = GlobalApp.getPreferences()
                    .getString("bitmoji_avatar", "");
        } else {
            if (!GlobalApp.getPreferences()
                    .getString("thumbnail_photo_shared", "").isEmpty()) {
                imageUrl = GlobalApp.getPreferences()
                        .getString("thumbnail_photo_shared", "");
            } else {
                if (!GlobalApp.getPreferences()
                        .getString("photo_shared", "").isEmpty()) {
                    imageUrl = GlobalApp.getPreferences()
                            .getString("photo_shared", "");
                }
            }
        }

        if (!imageUrl.isEmpty()) {
            Glide.with(this).load(imageUrl)
                    .fitCenter().dontAnimate().into(profileView);
        } else {
            // When all three keys are empty, the anonymous placeholder is shown instead of loading
            // an image.
            profileView.setImageDrawable(getResources().getDrawable(R.drawable.ic_anonymous));
        }
    }

    public void setNotificationCount(int count) {
        // Only 0 hides the badge; any other value, negative ones included, is shown as text, so a
        // count of 5 shows "5".
        if (count != 0) {
            notifCount.setVisibility(View.VISIBLE);
            notifCount.setText(String.valueOf(count));
        } else {
            notifCount.setVisibility(View.GONE);
        }
    }

    public void shareSnapContent(String data, String creativeName) {
        if (shareSnap != null) {
            // The content is handed to ShareSnap first, so it is ready whether it is sent right
            // away or after permission is granted.
            shareSnap.share(data, creativeName);

            // make sure user has storage permissions
            if (hasStoragePermission()) {
                shareSnap.sendContent();
            } else {
                askStoragePermission();
            }
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // number of tabs to display
        private static final int NUM_TABS = 3;

        @Override
        public Fragment getItem(int position) {
            // This order must match the indexes used by onPageSelected and the select methods: 0
            // feed, 1 notifications, 2 profile. Because getCount returns 3, the pager never asks
            // for the null default.
            switch (position) {
                case 0:
                    return feedFragment;
                case 1:
                    return notifFragment;
                case 2:
                    return profileFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }
    }
}
