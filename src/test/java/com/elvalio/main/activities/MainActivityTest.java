/*
 * Checks MainActivity's bottom bar and its three-page ViewPager. Each test signs in a fresh user
 * and builds the activity from an intent. It then compares the page shown with the icons' drawable
 * resources and the avatar's border width. The tests also cover the notification badge and
 * starting directly on the notifications page from intent extras.
 */
package com.elvalio.main.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import de.hdodenhof.circleimageview.CircleImageView;

/** The main screen's three tabs under the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ViewPager pager;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    private void open(Intent intent) throws Exception {
        // A random 8-character suffix gives each test its own user on the shared backend.
        TestBackend.signIn("m" + UUID.randomUUID().toString().substring(0, 8));
        // Stored before the activity is built, so the value is already in the preferences when the
        // activity starts.
        GlobalApp.getPreferences().edit().putInt("age_range_shared", 1825).apply();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pager = activity.findViewById(R.id.container_main);
    }

    /**
     * Returns the resource id that the drawable was created from, read through Robolectric's
     * drawable shadow, so that icon state can be compared with R.drawable ids.
     */
    private static int shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Clicks a bar view and asserts that the pager moved to the given page.
     */
    private void tap(int id, int tab) {
        activity.findViewById(id).performClick();
        assertEquals(tab, pager.getCurrentItem());
    }

    @Test
    public void tabsFollowTheBarIcons() throws Exception {
        open(new Intent());
        ImageView feed = activity.findViewById(R.id.displayFeed);
        ImageView notifications = activity.findViewById(R.id.displayNotifications);
        CircleImageView avatar = activity.findViewById(R.id.displayProfile);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.ic_feed_selected, shown(feed));
        assertEquals(R.drawable.ic_anonymous, shown(avatar));

        tap(R.id.displayNotifications, 1);
        assertEquals(R.drawable.ic_notif_selected, shown(notifications));
        assertEquals(R.drawable.ic_feed_unselected, shown(feed));
        tap(R.id.displayProfile, 2);
        // The profile page gives the avatar a border width of 3; moving to another page sets it
        // back to 0.
        assertEquals(3, avatar.getBorderWidth());
        assertEquals(R.drawable.ic_notif_unselected, shown(notifications));
        tap(R.id.displayFeed, 0);
        assertEquals(0, avatar.getBorderWidth());
        assertEquals(R.drawable.ic_feed_selected, shown(feed));
    }

    @Test
    public void badgeShowsCountUntilNotificationsTabOpens() throws Exception {
        open(new Intent());
        TextView badge = activity.findViewById(R.id.notif_count_txt);
        activity.setNotificationCount(3);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        // A count of 0 hides the badge entirely (GONE, not INVISIBLE). Opening the notifications
        // page also hides it, even with a count of 2.
        activity.setNotificationCount(0);
        assertEquals(View.GONE, badge.getVisibility());
        activity.setNotificationCount(2);
        tap(R.id.displayNotifications, 1);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void startedWithExtrasOpensNotifications() throws Exception {
        // An intent carrying a "type" extra starts on page 1, the notifications page.
        open(new Intent().putExtra("type", "MESSAGE"));
        assertEquals(1, pager.getCurrentItem());
    }
}
