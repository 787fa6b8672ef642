/*
 * Tests FirebaseService. A push with data shows one system notification and posts a
 * NotificationHolder and then a PlaceholderModel on the default EventBus. A push with no data
 * shows and posts nothing. A new push token is saved to preferences. receive() registers a
 * subscriber, runs onMessageReceived on its own thread, waits for that thread to end and then
 * unregisters, so it collects only the events posted during that one delivery.
 */
package com.elvalio.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.events.NotificationHolder;
import com.elvalio.events.PlaceholderModel;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** A push message and a new push token. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    public static class Events {
        /**
         * Subscribers without a thread mode run on the posting thread, so additions happen on the
         * delivery thread and the list is read only after that thread has ended.
         */
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void on(NotificationHolder event) {
            received.add(event);
        }

        @Subscribe
        public void on(PlaceholderModel event) {
            received.add(event);
        }
    }

    /** Delivers the message as Firebase does, off the main thread, and returns the events posted. */
    private static List<Object> receive(FirebaseService service, RemoteMessage message) {
        Events events = new Events();
        EventBus.getDefault().register(events);
        // Firebase calls onMessageReceived off the main thread, so the test does the same rather
        // than calling it directly.
        Thread delivery = new Thread(() -> service.onMessageReceived(message));
        delivery.start();
        TestBackend.waitFor(() -> !delivery.isAlive());
        EventBus.getDefault().unregister(events);
        return events.received;
    }

    @Test
    public void dataMessageShowsNotificationAndPostsRefreshEvents() {
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        // no data: nothing shown, nothing posted
        assertTrue(receive(service, new RemoteMessage.Builder("app").build()).isEmpty());
        assertEquals(0, notifications.size());

        // title and text keys fill the notification; an empty title leaves it blank, unknown keys are ignored
        List<Object> events = receive(service, new RemoteMessage.Builder("app")
                .addData("title", "New question").addData("text", "Someone asked you").addData("icon", "")
                .addData("kind", "MESSAGE").build());
        Notification shown = notifications.getNotification(0);
        assertEquals("New question", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone asked you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The empty "icon" value does not change the small icon, which stays the launcher mipmap.
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        // Both events arrive, and their order is fixed: the holder first, then the placeholder.
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof NotificationHolder);
        assertTrue(events.get(1) instanceof PlaceholderModel);

        receive(service, new RemoteMessage.Builder("app").addData("title", "").addData("text", "Again").build());
        // The count stays at 1, so the second push replaces the first notification. Its empty
        // title is kept as an empty string.
        assertEquals(1, notifications.size());
        assertEquals("", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Again", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newTokenIsStored() {
        // The token is stored under "firebase_token" when the service receives it.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("push-123");
        assertEquals("push-123", GlobalApp.getPreferences().getString("firebase_token", ""));
    }
}
