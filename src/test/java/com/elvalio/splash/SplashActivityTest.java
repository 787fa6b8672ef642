/*
 * Checks how the splash screen routes. Each route() builds a fresh SplashActivity, advances the
 * main looper, and takes the intent it started. With no stored token it opens ConnectionActivity
 * at index 0 and clears the preferences. With a token it opens the first missing step (index 1
 * without a name, 2 without a photo, 3 without an age range) and otherwise MainActivity.
 */
package com.elvalio.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.GlobalApp;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launcher routes by the stored token and profile. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs work posted or delayed on the paused main looper up to 500 ms, where the routing
        // start is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void noTokenOpensSignInPageAndClearsPreferences() {
        GlobalApp.savePreference("name", "old");
        Intent next = route();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
        assertFalse(GlobalApp.getPreferences().contains("name"));
    }

    @Test
    public void signedInRoutesToFirstMissingStepThenMain() {
        // Preferences build up across the four routes, so each call fills the next missing piece
        // and the index moves one step on.
        GlobalApp.savePreference("elvalio_token", "token");
        assertEquals(1, route().getIntExtra("index", -1));
        GlobalApp.savePreference("name", "bob");
        assertEquals(2, route().getIntExtra("index", -1));
        GlobalApp.savePreference("photo_shared", "https://127.0.0.1/p.jpg");
        assertEquals(3, route().getIntExtra("index", -1));
        // The age range is an int, so it is written through the editor rather than savePreference.
        GlobalApp.getPreferences().edit().putInt("age_range_shared", 2).apply();
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
    }
}
