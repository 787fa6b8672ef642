/*
 * Runs the settings screen, where the user edits profile fields and app options. Edits from the
 * country picker and other callers go into a key/value map through putChange, and notification
 * settings arrive through setNotifications. Save sends both in one JSON body to the profile
 * endpoint, and this activity's onCompleted stores the returned profile and closes the screen. A
 * new photo takes a separate path: storage permission, gallery pick, crop dialog, then an upload
 * that reports each step to onUploadState. Logout and account deletion call their endpoints and,
 * on the expected status, clear preferences and restart at the connection screen. Dialogs are
 * built lazily, reused, and dismissed in onDestroy.
 */
package com.elvalio.settings.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.heetch.countrypicker.CountryPickerCallbacks;
import com.heetch.countrypicker.CountryPickerDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseActivity;
import com.elvalio.common.UploaderEngine;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.dialogs.PheedGoldDialogFragment;
import com.elvalio.objects.Profile;
import com.elvalio.settings.dialogs.BirthdayDialog;
import com.elvalio.settings.dialogs.BlockedUsersDialog;
import com.elvalio.settings.dialogs.DisplayNameDialog;
import com.elvalio.settings.dialogs.NotificationsDialog;
import com.elvalio.settings.dialogs.SettingsBioDialog;
import com.elvalio.settings.dialogs.SnapIdDialog;
import com.elvalio.utils.DateUtils;
import com.elvalio.utils.JsonConverter;
import com.elvalio.views.DialogFragmentCropper;
import com.snapchat.kit.sdk.SnapLogin;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class SettingsActivity extends BaseActivity
    implements View.OnClickListener,
               FutureCallback<Response<JsonObject>>,
               PermissionCallback, EasyImage.Callbacks, DialogFragmentCropper.IGetCropImage, UploaderEngine.IUpload,
               CompoundButton.OnCheckedChangeListener {

  private static final String TAG = SettingsActivity.class.getSimpleName();
  /**
   * Holds the latest crop so onUploadState can display it once the photo patch step reports OK.
   */
  private Bitmap croppedBitmap;
  private CircleImageView profilePicture;
  /**
   * Holds the file picked from the gallery. It is set in onImagesPicked before cropping starts and
   * is passed to the uploader together with the cropped bitmap.
   */
  private File photoFile;
  private CountryPickerDialog countryPicker;
  private ProgressDialog progressDialog;
  /**
   * Notification settings from setNotifications. They are sent as notificationsEnabled only while
   * notificationsChanged is true.
   */
  private JsonArray notifications;
  /**
   * Package-private so CountryPickerListener can write the chosen region into its row. It is
   * assigned in bindProfileViews, so it is null until onCreate has run that method.
   */
  TableLayout profileContainer;
  private SettingsBioDialog bioDialog;
  private SnapIdDialog snapDialog;
  private BirthdayDialog birthdayDialog;
  private DisplayNameDialog profileDialog;
  private NotificationsDialog notificationsDialog;
  private BlockedUsersDialog blockedUsersDialog;
  /**
   * Pending profile edits, keyed by request field name, which saveSettings turns into the JSON
   * body. A repeated key overwrites the earlier value, so picking FR and then US sends only US.
   */
  private Map<String, String> changes = new HashMap<>();
  /**
   * Built along with this activity, so the same listener instance is registered whenever the
   * country picker is created.
   */
  final CountryPickerCallbacks countryCallbacks = new CountryPickerListener(this);
  private Profile profile;
  /**
   * Set by setNotifications and cleared in onCompleted. It lets a save go out even when changes is
   * empty.
   */
  private boolean notificationsChanged = false;

  /**
   * Looks up the profile table and wires its rows and the photo button to onClick. It fills the
   * rows from stored preferences, not from the profile extra, which onCreate reads only after this
   * runs.
   */
  private void bindProfileViews() {
    profileContainer = findViewById(R.id.settings_profile_container);
    profilePicture = findViewById(R.id.profile_picture_settings);

    findViewById(R.id.modify_picture).setOnClickListener(this);

    profileContainer.findViewById(R.id.tableRowRegion).setOnClickListener(this);
    profileContainer.findViewById(R.id.tableRowBio).setOnClickListener(this);
    profileContainer.findViewById(R.id.tableRowBirthday).setOnClickListener(this);
    profileContainer.findViewById(R.id.tableRowSnap).setOnClickListener(this);

    profileContainer.findViewById(R.id.tableRowProfile).setOnClickListener(this);
    // An empty stored photo URL shows the placeholder drawable instead of starting a Glide load.
    if (!GlobalApp.getPreferences().getString("photo_shared", "").isEmpty()) {
      // DATA caches the downloaded source bytes on disk, so reopening the screen can decode the
      // photo without fetching it again.
      RequestBuilder<Drawable> glideRequest = Glide.with(SettingsActivity.this)
                                     .load(GlobalApp.getPreferences().getString("photo_shared", ""))
                                     .diskCacheStrategy(DiskCacheStrategy.DATA);
      glideRequest.dontAnimate().into(profilePicture);
    } else {
      profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_picture));
    }
    ((TextView) profileContainer.findViewById(R.id.chose_region))
        .setText(GlobalApp.getPreferences().getString("region_shared", ""));
    // The stored age range is an int code, and a missing value reads as 0 before DateUtils maps it
    // to a label.
    setBirthday(DateUtils.valueToAgeRangeLabel(GlobalApp.getPreferences().getInt("age_range_shared", 0)));
    setSnapName(GlobalApp.getPreferences().getString("name", ""));
    setUsername(GlobalApp.getPreferences().getString("display_name", ""));
    setBio(GlobalApp.getPreferences().getString("bio_shared", ""));
  }

  private void bindButtons() {
    findViewById(R.id.btn_delete_account).setOnClickListener(this);
    findViewById(R.id.btn_logout).setOnClickListener(this);
    findViewById(R.id.btn_save).setOnClickListener(this);
    findViewById(R.id.btn_back).setOnClickListener(this);
    findViewById(R.id.profile_picture_settings).setOnClickListener(this);
  }

  /**
   * With nothing pending, the screen just closes and no request is made. Otherwise a network is
   * required; when offline, a toast is shown and the pending edits stay in the map for another
   * attempt.
   */
  private void saveSettings() {

    if (changes.isEmpty() && !notificationsChanged) {
      finish();
    } else {
      if (GlobalApp.isNetworkConnected(this)) {
        showProgress(getString(R.string.setting_new_infos));

        JsonObject parameters = new JsonObject();
        for (String key : changes.keySet()) {
          String value = changes.get(key);
          // Null values are skipped, so putChange(key, null) leaves that field out of the body.
          if (value != null) {
            // The age field is sent as a JSON number, so its stored string must parse as an int;
            // otherwise Integer.valueOf throws before the request is built.
            if (key.equals("age")) {
              parameters.addProperty(key, Integer.valueOf(value));
            } else {
              parameters.addProperty(key, value);
            }
          }
        }
        if (notificationsChanged) {
          parameters.add("notificationsEnabled", notifications);
        }
        // The reply goes to this activity's onCompleted, which hides the progress dialog opened
        // above.
        Ion.with(this)
                .load(GlobalApp.UPDATE_PROFILE_ENDPOINT[0], GlobalApp.UPDATE_PROFILE_ENDPOINT[1])
                .setHeader("token", GlobalApp.getToken())
                .setJsonObjectBody(parameters)
                .asJsonObject()
                .withResponse()
                .setCallback(this);
      } else {
        GlobalApp.showToast(this, getString(R.string.no_network));
      }
    }
  }

  /**
   * The session is cleared only when the server answers 200. Errors and the 4000 ms timeout keep
   * the user signed in and show a message.
   */
  private void deleteAccount() {
    showProgress(getString(R.string.deleting_account));
    // The reply goes to onAccountDeleted, and the progress dialog stays up until that method runs.
    Ion.with(this).load(GlobalApp.DELETE_ACCOUNT_ENDPOINT[0], GlobalApp.DELETE_ACCOUNT_ENDPOINT[1])
        .setTimeout(4000).setHeader("token", GlobalApp.getToken())
        .asJsonObject()
        .withResponse()
        .setCallback(this::onAccountDeleted);
  }

  /**
   * Logout signs out only when the server answers 204.
   */
  private void logout() {
    showProgress(getString(R.string.logout));
    // The reply goes to onLogoutResponse. On any other status or an error, only the progress
    // dialog is hidden and no message is shown.
    Ion.with(this)
        .load(GlobalApp.LOGOUT_ENDPOINT[0], GlobalApp.LOGOUT_ENDPOINT[1])
        .setHeader("token", GlobalApp.getToken())
        .asJsonObject()
        .withResponse()
        .setCallback(this::onLogoutResponse);
  }

  /**
   * The dialog is built once on first use and then reused, and the isShowing check stops a second
   * tap from showing it twice. The birthday, blocked users, display name, notifications and Snap
   * dialogs below follow the same pattern.
   */
  private void showBioDialog() {
    if (bioDialog == null) {
      bioDialog = new SettingsBioDialog(this);
      bioDialog.setOwnerActivity(this);
    }
    if (bioDialog != null && !bioDialog.isShowing()) {
      bioDialog.show();
    }
  }

  private void showBirthdayDialog() {
    if (birthdayDialog == null) {
      birthdayDialog = new BirthdayDialog(this);
      birthdayDialog.setOwnerActivity(this);
    }
    if (birthdayDialog != null && !birthdayDialog.isShowing()) {
      birthdayDialog.show();
    }
  }

  private void showBlockedUsersDialog() {
    if (blockedUsersDialog == null) {
      blockedUsersDialog = new BlockedUsersDialog(this);
      blockedUsersDialog.setOwnerActivity(this);
    }
    if (blockedUsersDialog != null && !blockedUsersDialog.isShowing()) {
      blockedUsersDialog.show();
    }
  }

  /**
   * Builds the picker once, with the shared callbacks and dialing codes hidden. It sets a rounded
   * background only when both the drawable and the dialog window exist.
   */
  private void showCountryPicker() {

    if (countryPicker == null) {
      countryPicker = new CountryPickerDialog(this);
      countryPicker.setCallbacks(countryCallbacks);
      countryPicker.setShowDialingCode(false);
      Drawable drawable = getDrawable(R.drawable.background_corner_white);
      if (drawable != null && countryPicker.getWindow() != null) {
        countryPicker.getWindow().setBackgroundDrawable(drawable);
      }
    }
    // The heading comes from the stored region, not from a pick made earlier in this visit,
    // because a pick only goes into changes.
    countryPicker.setHeadingCountryCode(GlobalApp.getPreferences().getString("region_shared", ""));
    if (!countryPicker.isShowing() && !countryPicker.isShowing()) {
      countryPicker.show();
    }
    // Sizing is applied after show, and only while the dialog is showing. The height is 70% of the
    // screen cut to an int, for example 1400 px on a 2000 px screen.
    if (countryPicker.isShowing() && countryPicker.getWindow() != null) {
      countryPicker
          .getWindow()
          .setLayout(
              WindowManager.LayoutParams.WRAP_CONTENT, (int) (GlobalApp.getScreenHeight(this) * 0.7));
    }
  }

  private void showProfileDialog() {
    if (profileDialog == null) {
      profileDialog = new DisplayNameDialog(this);
      profileDialog.setOwnerActivity(this);
    }
    if (profileDialog != null && !profileDialog.isShowing()) {
      profileDialog.show();
    }
  }

  private void showFilterDialog() {
  }

  /**
   * The tag check keeps a second copy from stacking on top. The same tag is used to dismiss this
   * fragment and to route activity results to it.
   */
  private void showElvalioGoldDialog() {
    if (getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold") == null) {
      new PheedGoldDialogFragment().show(getSupportFragmentManager(), "fragment_dialog_pheed_gold");
    }
  }

  private void showNotificationsDialog() {
    if (notificationsDialog == null) {
      notificationsDialog = new NotificationsDialog(this);
      notificationsDialog.setOwnerActivity(this);
    }
    if (notificationsDialog != null && !notificationsDialog.isShowing()) {
      notificationsDialog.show();
    }
  }

  private void showSnapDialog() {
    if (snapDialog == null) {
      snapDialog = new SnapIdDialog(this);
      snapDialog.setOwnerActivity(this);
    }
    if (snapDialog != null && !snapDialog.isShowing()) {
      snapDialog.show();
    }
  }

  /**
   * Revokes the Snap Kit token on a background executor without waiting, then wipes all stored
   * preferences. It starts the connection screen as a new task with the old task cleared, so Back
   * cannot return here, and overridePendingTransition(0, 0) removes the switch animation.
   */
  private void signOut() {
    AsyncTask.execute(() -> SnapLogin.getAuthTokenManager(this).revokeToken());
    GlobalApp.getPreferences().edit().clear().apply();
    Intent intent = new Intent(this, ConnectionActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  /**
   * Opens the gallery through EasyImage. The picked file comes back through onActivityResult and
   * then onImagesPicked.
   */
  private void pickImage() {
    EasyImage.openGallery(this, 0);
  }

  /**
   * Nammu reports the outcome to permissionGranted or permissionRefused once
   * onRequestPermissionsResult forwards the system's answer to it.
   */
  private void requestStoragePermission() {
    Nammu.askForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
  }

  private boolean hasStoragePermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Called from onDestroy. Each helper checks for null and isShowing, so dialogs that were never
   * built are skipped.
   */
  private void dismissDialogs() {
    dismissCountryPicker();
    dismissBioDialog();
    dismissBirthdayDialog();
    dismissNotificationsDialog();
    dismissSnapDialog();
    dismissBlockedUsersDialog();
    dismissProfileDialog();
    dismissElvalioGoldDialog();
  }

  private void dismissBioDialog() {
    if (bioDialog != null && bioDialog.isShowing()) {
      bioDialog.dismiss();
    }
  }

  private void dismissBirthdayDialog() {
    if (birthdayDialog != null && birthdayDialog.isShowing()) {
      birthdayDialog.dismiss();
    }
  }

  private void dismissBlockedUsersDialog() {
    if (blockedUsersDialog != null && blockedUsersDialog.isShowing()) {
      blockedUsersDialog.dismiss();
    }
  }

  private void dismissCountryPicker() {
    if (countryPicker != null && countryPicker.isShowing()) {
      countryPicker.dismiss();
    }
  }

  private void dismissProfileDialog() {
    if (profileDialog != null && profileDialog.isShowing()) {
      profileDialog.dismiss();
    }
  }

  /**
   * The tagged fragment is the PheedGoldDialogFragment added by showElvalioGoldDialog, which is
   * why the cast to DialogFragment is used.
   */
  private void dismissElvalioGoldDialog() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold");
    if (fragment != null) {
      ((DialogFragment) fragment).dismiss();
    }
  }

  private void dismissNotificationsDialog() {
    if (notificationsDialog != null && notificationsDialog.isShowing()) {
      notificationsDialog.dismiss();
    }
  }

  private void dismissSnapDialog() {
    if (snapDialog != null && snapDialog.isShowing()) {
      snapDialog.dismiss();
    }
  }

  /**
   * Wires the application rows. The night mode switch is set from the stored value before its
   * listener is attached, so the initial setChecked does not trigger onCheckedChanged.
   */
  private void bindApplicationSettings() {
    TableLayout container = findViewById(R.id.settings_application_container);
    container.findViewById(R.id.tableRowNotifications).setOnClickListener(this);
    container.findViewById(R.id.tableRowBlockedUsers).setOnClickListener(this);
    container.findViewById(R.id.tableRowFilter).setOnClickListener(this);
    container.findViewById(R.id.tableRowElvalioGold).setOnClickListener(this);
    View rowNightMode = container.findViewById(R.id.tableRowNightMode);
    Switch nightModeSwitch = rowNightMode.findViewById(R.id.set_night_mode);
    nightModeSwitch.setChecked(GlobalApp.isNightModeEnabled(this));
    nightModeSwitch.setOnCheckedChangeListener(this);
  }

  private void bindInfoSettings() {
    TableLayout container = findViewById(R.id.settings_infos_container);
    container.findViewById(R.id.tableRowFiveStars).setOnClickListener(this);
    container.findViewById(R.id.tableRowAddSnap).setOnClickListener(this);
    container.findViewById(R.id.tableRowAddInstagram).setOnClickListener(this);
    container.findViewById(R.id.tableRowContact).setOnClickListener(this);
    container.findViewById(R.id.tableRowTerms).setOnClickListener(this);
  }

  /**
   * These public row setters read profileContainer, so they must not run before bindProfileViews
   * has assigned it.
   */
  public void setBirthday(String birthday) {
    ((TextView) profileContainer.findViewById(R.id.set_birthday)).setText(birthday);
  }

  public void setBio(String bio) {
    ((TextView) profileContainer.findViewById(R.id.set_bio)).setText(bio);
  }

  public void setUsername(String name) {
    ((TextView) profileContainer.findViewById(R.id.txt_username_profile_settings)).setText(name);
  }

  public void setSnapName(String snapName) {
    ((TextView) profileContainer.findViewById(R.id.txt_snap_name_settings)).setText(snapName);
  }

  /**
   * One ProgressDialog is created lazily and reused, and later calls only change its message. Back
   * and outside touches cannot cancel it, so the user waits for the reply. setMessage and show are
   * posted to the UI thread.
   */
  public void showProgress(String message) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setProgress(0);
    }
    runOnUiThread(
        () -> {
          progressDialog.setMessage(message);
          progressDialog.show();
        });
  }

  public Profile getProfile() {
    return profile;
  }

  /**
   * Posted to the UI thread like showProgress. A call made before any showProgress does nothing.
   */
  public void hideProgress() {
    runOnUiThread(
        () -> {
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        });
  }

  /**
   * While the gold dialog is present, the result goes only to it. Otherwise EasyImage handles the
   * result, which is how a gallery pick reaches onImagesPicked; so an open gold dialog stops a
   * gallery result from being handled.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_dialog_pheed_gold");
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    } else {
      EasyImage.handleActivityResult(requestCode, resultCode, data, this, this);
    }
  }

  /**
   * Stores the choice under night_mode_enabled_shared and switches night mode for this activity
   * only, through its own delegate.
   */
  @Override
  public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
    switch (switchButton.getId()) {
      case R.id.set_night_mode:
        GlobalApp.getPreferences().edit().putBoolean("night_mode_enabled_shared", isChecked).apply();
        if (isChecked) {
          getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
          getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        break;
    }
  }

  /**
   * Single click handler for every row and button wired in the bind methods, dispatched by view
   * id.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tableRowAddSnap:
        // A region of fr in any letter case picks the first of the two handles. Any other value,
        // including an empty region, picks the second.
        String snapRegion = GlobalApp.getPreferences().getString("region_shared", "");
        String destination =
            Objects.requireNonNull(snapRegion).toLowerCase().equals("fr") ? "exampleapp.fr" : "exampleapp.us";
        // First targets the Snapchat app only. If that start throws, it retries the same URI
        // without a package so any installed handler can take it, and it shows a toast if none
        // can.
        try {
          Intent snapAdd =
              new Intent(Intent.ACTION_VIEW, Uri.parse("snapchat://add/" + destination));
          snapAdd.setPackage("com.snapchat.android");
          startActivity(snapAdd);
        } catch (Exception e) {
          try {
            Intent snapBrowser =
                new Intent(Intent.ACTION_VIEW, Uri.parse("snapchat://add/" + destination));
            startActivity(snapBrowser);
          } catch (Exception e2) {
            GlobalApp.showToast(this, getString(R.string.no_browser_to_open_link));
          }
        }
        break;
      case R.id.tableRowAddInstagram:
        String instagramRegion = GlobalApp.getPreferences().getString("region_shared", "");
        String username =
            Objects.requireNonNull(instagramRegion).toLowerCase().equals("fr") ? "exampleapp.fr" : "exampleapp.us";
        // The URI is first handed to the Instagram app. If that fails, the same http URI is opened
        // by whatever app handles it, and a toast appears if no app can.
        Uri uri = Uri.parse("http://instagram.com/_u/" + username);
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        instagramIntent.setPackage("com.instagram.android");
        try {
          startActivity(instagramIntent);
        } catch (Exception e) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (Exception e2) {
            GlobalApp.showToast(this, getString(R.string.no_browser_to_open_link));
          }
        }
        break;
      case R.id.tableRowContact:
        // Opens an email composer with the contact address, a fixed subject, and a body of @
        // followed by the stored name.
        de.cketti.mailto.EmailIntentBuilder builder = de.cketti.mailto.EmailIntentBuilder.from(this);
        builder.to("contact@exampleapp.example");
        builder.subject("[Android App]");
        String message = "@" + GlobalApp.getPreferences().getString("name", "");
        builder.body(message);
        builder.start();
        break;
      case R.id.tableRowNotifications:
        showNotificationsDialog();
        break;
      case R.id.tableRowElvalioGold:
        showElvalioGoldDialog();
        break;
      case R.id.modify_picture:
      case R.id.profile_picture_settings:
        // Permission is checked first. Without it, the gallery opens later from permissionGranted.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        if (hasStoragePermission()) {
          pickImage();
        } else {
          requestStoragePermission();
        }
        break;
      case R.id.tableRowRegion:
        showCountryPicker();
        break;
      case R.id.tableRowBio:
        showBioDialog();
        break;
      case R.id.tableRowFilter:
        showFilterDialog();
        break;
      case R.id.tableRowBlockedUsers:
        showBlockedUsersDialog();
        break;
      case R.id.tableRowBirthday:
        showBirthdayDialog();
        break;
      case R.id.tableRowSnap:
        showSnapDialog();
        break;
      case R.id.tableRowProfile:
        showProfileDialog();
        break;
      case R.id.btn_save:
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        saveSettings();
        break;
      case R.id.btn_back:
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        finish();
        break;
      case R.id.btn_logout:
        logout();
        break;
      case R.id.btn_delete_account:
        deleteAccount();
        break;
      // With no app to view the link, startActivity throws; the exception is caught here and
      // reported with a toast.
      case R.id.tableRowTerms:
        try {
          final Intent browserIntent =
              new Intent(Intent.ACTION_VIEW)
                  .setData(
                      Uri.parse(
                          "https://exampleapp.example/privacy.html"));
          startActivity(browserIntent);
        } catch (Exception e2) {
          GlobalApp.showToast(this, getString(R.string.no_browser_to_open_link));
        }

        break;
    }
  }

  /**
   * Views are bound before the profile extra is read, so the rows show stored preferences. The
   * profile field stays null when the intent has no extras.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    bindProfileViews();
    bindApplicationSettings();
    bindInfoSettings();
    bindButtons();
    Bundle bundleReceived = getIntent().getExtras();
    if (bundleReceived != null) {
      profile = bundleReceived.getParcelable("profile");
    }
  }

  /**
   * A null bitmap means nothing is uploaded. The upload uses both the original photoFile and the
   * crop, and its progress arrives in onUploadState, which hides the spinner shown here.
   */
  @Override
  public void onCropImageDone(final Bitmap croppedImageBitmap) {
    if (croppedImageBitmap != null) {
      this.croppedBitmap = croppedImageBitmap;

      findViewById(R.id.progressBarUploadPhoto).setVisibility(View.VISIBLE);
      (new UploaderEngine(
              this, GlobalApp.getProfileId(), this.photoFile, this.croppedBitmap, this))
          .run();
    }
  }

  /**
   * Drops pending edits and dismisses any open dialog so none outlives the activity's window.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    changes.clear();
    dismissDialogs();
  }

  /**
   * Only the first picked file is used, and an empty list is ignored.
   */
  @Override
  public void onImagesPicked(@NonNull List<File> list, EasyImage.ImageSource source, int type) {
    if (!list.isEmpty()) {
      photoFile = list.get(0);
      openCropper(list.get(0));
    }
  }

  @Override
  public void onCanceled(EasyImage.ImageSource source, int type) {}

  @Override
  public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {}

  /**
   * The tag check stops a second cropper from opening while one is already open. A null file shows
   * nothing.
   */
  private void openCropper(final File photoFile) {
    if (getSupportFragmentManager().findFragmentByTag("fragment_dialog_cropper") == null && photoFile != null) {
      DialogFragmentCropper fragmentCropper = new DialogFragmentCropper();
      fragmentCropper.setSourceUri(Uri.fromFile(photoFile));
      fragmentCropper.setCallback(this);
      fragmentCropper.show(getSupportFragmentManager(), "fragment_dialog_cropper");
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Every step and status is logged, and UI work is posted to the UI thread. Any ERROR hides the
   * spinner and shows a toast. Only an OK on PATCH_PHOTO shows the cropped bitmap, so OK results
   * from earlier steps leave the spinner visible.
   */
  @Override
  public void onUploadState(UploaderEngine.UploadStep step, UploaderEngine.UploadStatus status) {
    GlobalApp.logDebug(TAG, step.name() + " " + status.name());
    runOnUiThread(
        () -> {
          if (status == UploaderEngine.UploadStatus.ERROR) {
            findViewById(R.id.progressBarUploadPhoto).setVisibility(View.INVISIBLE);
            GlobalApp.showToast(
                SettingsActivity.this,
                getResources().getString(R.string.could_not_load_picture));
          }
          if (step == UploaderEngine.UploadStep.PATCH_PHOTO && status == UploaderEngine.UploadStatus.OK) {
            findViewById(R.id.progressBarUploadPhoto).setVisibility(View.INVISIBLE);
            profilePicture.setImageBitmap(croppedBitmap);
          }
        });
  }

  @Override
  public void permissionGranted() {
    pickImage();
  }

  /**
   * A refusal is only logged: the user gets no message and no picker.
   */
  @Override
  public void permissionRefused() {
    GlobalApp.logDebug(TAG, "You must enable permission to be able choosing a photo");
  }

  /**
   * The exception is tested first so that result is read only when the call completed. Any status
   * other than 200 shows a toast and keeps the session.
   */
  private void onAccountDeleted(Exception e, Response<JsonObject> result) {
    hideProgress();
    if (e == null && result.getHeaders().code() == HttpURLConnection.HTTP_OK) {
      signOut();
    } else {
      GlobalApp.showToast(this, getString(R.string.unknown_error));
    }
  }

  private void onLogoutResponse(Exception e, Response<JsonObject> result) {
    hideProgress();
    if (e == null && result.getHeaders().code() == 204) {
      signOut();
    }
  }

  /**
   * Public so other classes, such as CountryPickerListener, can queue edits. Nothing is sent until
   * saveSettings runs.
   */
  public void putChange(String key, String value) {
    changes.put(key, value);
  }

  /**
   * The notifications flag is cleared whatever the outcome, while changes keeps its entries. On
   * 200, a profile that parses is saved and a refresh flag is set in preferences, and the screen
   * closes even if parsing returned null. Other statuses show a toast, and a request exception
   * only hides the progress dialog.
   */
  @Override
  public void onCompleted(Exception e, Response<JsonObject> result) {
    hideProgress();
    notificationsChanged = false;
    if (e == null) {
      switch (result.getHeaders().code()) {
        case HttpURLConnection.HTTP_OK:
          Profile profile = JsonConverter.toProfile(result.getResult());
          if (profile != null) {
            GlobalApp.saveProfile(profile);
            GlobalApp.getPreferences()
                .edit()
                .putBoolean("need_refresh_profile_shared", true)
                .apply();
          }
          finish();
          break;
        default:
          GlobalApp.showToast(this, getString(R.string.unknown_error));
          break;
      }
    }
  }

  /**
   * Marks notifications as pending so saveSettings sends this array even when no other field has
   * changed.
   */
  public void setNotifications(JsonArray notifications) {
    notificationsChanged = true;
    this.notifications = notifications;
  }
}
