/*
 * Splash screen that, half a second after each resume, routes the user: with no stored token it
 * opens the connection screen at page 0; otherwise it checks stored profile fields and opens the
 * first missing connection page or the main screen. The navigation is posted in onResume and
 * removed in onPause, so leaving early cancels it and returning restarts the full delay.
 */
package com.elvalio.splash;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.main.activities.MainActivity;
import com.snapchat.kit.sdk.SnapLogin;

public class SplashActivity extends AppCompatActivity {

    // the duration in milliseconds of the splash screen
    private static final long SPLASH_SCREEN_DELAY = 500;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity.
     */
    private Handler handler = new Handler();
    private Runnable navigateRunnable = () -> {
        // An empty token leads to page 0, the only branch that clears stored data.
        if (GlobalApp.getToken().isEmpty()) openConnectionActivity(0);
        else routeToNextScreen();
    };

    /**
     * page is passed as the "index" extra; 0 also wipes local preferences and revokes the
     * login token in the background.
     */
    private void openConnectionActivity(int page) {
        if (page == 0) {
            // Clear local storage
            GlobalApp.getPreferences().edit().clear().apply();
            // Send request to delete token
            AsyncTask.execute(() -> SnapLogin.getAuthTokenManager(this).revokeToken());
        }
        Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so back does not return to
        // the splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("index", page);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void routeToNextScreen() {
        // Checks run in order and the first gap picks the page: no name gives 1, no shared photo
        // gives 2, an age range of 0 or less gives 3.
        if (GlobalApp.getPreferences().getString("name", "").isEmpty()) openConnectionActivity(1);
        else if (GlobalApp.getPreferences().getString("photo_shared", "").isEmpty()) openConnectionActivity(2);
        else if (GlobalApp.getPreferences().getInt("age_range_shared", 0) <= 0) openConnectionActivity(3);
        else openMainActivity();
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(navigateRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(navigateRunnable, SPLASH_SCREEN_DELAY);
    }
}
