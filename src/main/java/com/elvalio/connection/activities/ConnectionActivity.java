/*
 * Runs a four-page sign-up flow in a pager, and code moves the pages through goToNextPage and
 * showPage; on the last page goToNextPage opens the main screen in a cleared task. The activity
 * owns one progress dialog that helpers show and hide from any thread. It forwards activity
 * results to the fragment of the current page. It relays permission answers from Nammu to the
 * single callback stored by the latest requestPermission call. restartConnection wipes the app
 * preferences and starts the flow again in a fresh task.
 */
package com.elvalio.connection.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.common.BaseFragment;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.connection.fragments.AgeFragment;
import com.elvalio.connection.fragments.SetPhotoFragment;
import com.elvalio.connection.fragments.SetUsernameFragment;
import com.elvalio.connection.fragments.SnapLogFragment;
import com.elvalio.views.CustomViewPager;

import pager.transforms.page.effects.PageEffectTransformer;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class ConnectionActivity extends AppCompatActivity implements PermissionCallback {

    private CustomViewPager viewPager;

    private SnapLogFragment firstPageFragment;
    private SetUsernameFragment secondPageFragment;
    private SetPhotoFragment thirdPageFragment;
    private AgeFragment fourthPageFragment;
    /**
     * Bounds both the adapter's getCount and the range that showPage accepts, so it must match the
     * four cases in ConnectionPagerAdapter.getItem, which returns null for any other position.
     */
    private final int pageCount = 4;
    /**
     * Built lazily on the UI thread by showProgress with the context of its first call, then
     * reused, so later calls only change the message.
     */
    private ProgressDialog progressDialog;
    /**
     * Only the latest callback is kept: a second requestPermission before the first answer arrives
     * replaces it, and Nammu's result then goes to the newer one.
     */
    private IGetPermission permissionCallback;

    /**
     * Posts the dismissal to the UI thread, so network callbacks on worker threads can call it; a
     * dialog never built or already hidden is left alone.
     */
    public void hideProgress() {
        try {
            runOnUiThread(() -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances one page, or opens the main activity with no transition when already on the last
     * page. Example: on item 2, 2+1 < 4 so page 3 shows; on item 3, 4 is not < 4 so MainActivity
     * starts.
     */
    public void goToNextPage() {
        hideProgress();
        if (viewPager.getAdapter() != null) {
            if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                openMainActivity(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the fragment of the current page
        final ConnectionPagerAdapter adapter = (ConnectionPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            // getItem returns the fragments held in this activity's fields, not new ones, so the
            // result reaches the instance that is on screen.
            final Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        firstPageFragment = new SnapLogFragment();
        secondPageFragment = new SetUsernameFragment();
        thirdPageFragment = new SetPhotoFragment();
        fourthPageFragment = new AgeFragment();
        // After a recreation the pager shows the pages that the fragment manager restored, so
        // getItem must hand out those, not new fragments that are never attached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SnapLogFragment) firstPageFragment = (SnapLogFragment) fragment;
            if (fragment instanceof SetUsernameFragment) secondPageFragment = (SetUsernameFragment) fragment;
            if (fragment instanceof SetPhotoFragment) thirdPageFragment = (SetPhotoFragment) fragment;
            if (fragment instanceof AgeFragment) fourthPageFragment = (AgeFragment) fragment;
        }
        // The pager is filled only after the fields above are settled, because the adapter reads
        // them on every getItem call.
        viewPager = findViewById(R.id.container_connection);
        final ConnectionPagerAdapter adapter = new ConnectionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new PageEffectTransformer());
        viewPager.setPagingEnabled(false);
        // Tells the page being left and the page being shown that their visibility changed.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts at 0 because the pager opens on the first page; if the intent's index jumps
            // elsewhere, the first call hides page 0 and shows that page. Every page is cast to
            // BaseFragment here, so each fragment returned by getItem must extend it.
            private int previousPage = 0;

            @Override
            public void onPageSelected(int position) {
                ((BaseFragment) adapter.getItem(previousPage)).onVisibilityChanged(false);
                ((BaseFragment) adapter.getItem(position)).onVisibilityChanged(true);
                previousPage = position;
            }
        });
        // An optional "index" extra opens the flow on a given page; a missing key gives 0, and
        // out-of-range values are ignored by showPage.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showPage(extras.getInt("index", 0));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the activity pauses, which includes the moment
        // openMainActivity or restartConnection start another screen.
        hideProgress();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nammu matches the answer to its pending request and calls permissionGranted or
        // permissionRefused on this activity, which requestPermission passed as its callback.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void permissionGranted() {
        if (permissionCallback != null) {
            permissionCallback.onPermissionGranted();
        }
    }

    @Override
    public void permissionRefused() {
        if (permissionCallback != null) {
            permissionCallback.onPermissionRefused();
        }
    }

    /**
     * Clears every key in the app preferences, then starts a new instance of this activity; with
     * NEW_TASK and CLEAR_TASK the current task and every screen in it are finished, so the flow
     * restarts at page 0.
     */
    public void restartConnection(boolean skipAnimation) {
        hideProgress();
        GlobalApp.getPreferences().edit().clear().apply();
        final Intent intent = new Intent(this, ConnectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (skipAnimation) {
            // Passing zero for both animations disables the transition.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Jumps to a page by index and ignores values outside 0 to 3; for example, showPage(4) leaves
     * the pager where it is but still hides the progress dialog.
     */
    public void showPage(final int page) {
        hideProgress();
        if (page >= 0 && page < pageCount) {
            viewPager.setCurrentItem(page);
        }
    }

    public void openMainActivity(boolean skipAnimation) {
        hideProgress();
        // The same flags as restartConnection make the main screen the only activity in a new
        // task, so back does not return to the sign-up pages.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (skipAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * The work runs on the UI thread so callbacks on any thread can use it; with cancelling turned
     * off, back presses and outside touches don't close the dialog, so it stays until
     * hideProgress.
     */
    public void showProgress(Context context, String message) {
        try {
            runOnUiThread(() -> {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgress(0);
                }
                progressDialog.setMessage(message);
                progressDialog.show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null callback makes this do nothing. If the permission is already held, the callback is
     * answered at once and no prompt appears; otherwise Nammu shows the request and the answer
     * comes later through permissionGranted or permissionRefused.
     */
    public void requestPermission(String permission, IGetPermission callback) {
        if (callback != null) {
            permissionCallback = callback;
            if (!hasPermission(permission)) {
                Nammu.askForPermission(this, permission, this);
            } else {
                permissionCallback.onPermissionGranted();
            }
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public interface IGetPermission {
        void onPermissionGranted();

        void onPermissionRefused();
    }

    /**
     * Hands out the fragments created or restored in onCreate rather than new instances, so
     * repeated getItem calls for a position return the same object.
     */
    private class ConnectionPagerAdapter extends FragmentPagerAdapter {

        ConnectionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return firstPageFragment;
                case 1:
                    return secondPageFragment;
                case 2:
                    return thirdPageFragment;
                case 3:
                    return fourthPageFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
