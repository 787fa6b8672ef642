/*
 * Tests the profile tab. Its list holds the signed-in Profile as a header at position 0, followed
 * by answered Messages, with the newest answer first. The tests check which screens its buttons
 * open and that three kinds of reload keep the header first: an EventBus event, a resume while a
 * preference flag is set, and pull to refresh. openProfileTab fills controller, fragment, view and
 * adapter, which every helper and assertion reads, so it must run first in each test. After each
 * test the activity is only paused.
 */
package com.elvalio.fragments;

import static com.elvalio.main.activities.ProfileKit.id;
import static com.elvalio.main.activities.ProfileKit.question;
import static com.elvalio.main.activities.ProfileKit.row;
import static com.elvalio.main.activities.ProfileKit.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.dialogs2.ShareDialog;
import com.elvalio.events.MessageHolder;
import com.elvalio.main.activities.FollowerFollowingActivity;
import com.elvalio.main.activities.MainActivity;
import com.elvalio.main.activities.SearchActivity;
import com.elvalio.objects.Message;
import com.elvalio.objects.Profile;
import com.elvalio.settings.activities.SettingsActivity;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The profile tab (tab 3 of MainActivity) shows the signed-in profile and its answered questions. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private ActivityController<MainActivity> controller;
    private ProfileFragment fragment;
    private View view;
    private FastItemAdapter<?> adapter;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Opens the profile tab and waits for the header and count - 1 messages. */
    private void openProfileTab(int count) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Clicking the profile entry of the activity switches to the tab, so the ProfileFragment
        // is attached before the loop looks for it.
        controller.get().findViewById(R.id.displayProfile).performClick();
        for (Object f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) fragment = (ProfileFragment) f;
        }
        view = fragment.getView();
        adapter = (FastItemAdapter<?>) list().getAdapter();
        // The count includes the header: 2 means the header plus one answered message.
        TestBackend.waitFor(() -> adapter.getItemCount() == count);
    }

    private RecyclerView list() {
        return view.findViewById(R.id.recycler_profile_questions);
    }

    private Intent next() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void profileTabShowsHeaderAndMessagesAndOpensEachScreen() throws Exception {
        JsonObject me = TestBackend.signIn("pf_owner");
        question(TestBackend.newUser("pf_asker"), me, "favourite colour?", false, "blue");
        openProfileTab(2);
        assertEquals(id(me), ((Profile) adapter.getAdapterItem(0)).getId());
        assertEquals("blue", ((Message) adapter.getAdapterItem(1)).getAnswer());

        // next() consumes each started intent, so each button's intent is checked right after its
        // click.
        row(list(), 1).performClick();
        assertEquals("blue", ((Message) next().getParcelableExtra("message")).getAnswer());
        // The following count opens FollowerFollowingActivity for this user's followings.
        row(list(), 0).findViewById(R.id.nbr_following).performClick();
        Intent follows = next();
        assertEquals(FollowerFollowingActivity.class.getName(), follows.getComponent().getClassName());
        assertEquals("followings", follows.getStringExtra("for"));
        assertEquals(id(me), follows.getStringExtra("id"));
        view.findViewById(R.id.settings_btn).performClick();
        Intent settings = next();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id(me), ((Profile) settings.getParcelableExtra("profile")).getId());
        view.findViewById(R.id.search_btn).performClick();
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
        row(list(), 0).findViewById(R.id.btnShareSnap).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void reloadsKeepTheHeaderFirst() throws Exception {
        JsonObject me = TestBackend.signIn("pf_reload");
        JsonObject asker = TestBackend.newUser("pf_reload_asker");
        question(asker, me, "first?", false, "one");
        openProfileTab(2);

        // a reload event brings a new answer under the header
        question(asker, me, "second?", false, "two");
        // A muted MessageHolder posted on the default bus makes the tab reload. The new answer
        // "two" then sits at position 1, directly under the header.
        MessageHolder reload = new MessageHolder();
        reload.setMuted(true);
        EventBus.getDefault().post(reload);
        TestBackend.waitFor(() -> adapter.getItemCount() == 3);
        assertTrue(adapter.getAdapterItem(0) instanceof Profile);
        assertEquals("two", ((Message) adapter.getAdapterItem(1)).getAnswer());

        // settings changed the profile: the next resume reloads it once, header first
        TestBackend.call("PUT", "me", token(me), "{\"displayName\":\"Renamed\"}");
        // The flag, set after a rename, makes the next resume reload the header. getBoolean
        // defaults to true below, so false proves the flag was stored as false rather than
        // removed.
        GlobalApp.getPreferences().edit().putBoolean("need_refresh_profile_shared", true).apply();
        controller.pause().resume();
        TestBackend.waitFor(() -> adapter.getItemCount() == 3
                && "Renamed".equals(((Profile) adapter.getAdapterItem(0)).getDisplayName()));
        assertFalse(GlobalApp.getPreferences().getBoolean("need_refresh_profile_shared", true));

        // pull to refresh does the same
        question(asker, me, "third?", false, "three");
        fragment.onRefresh();
        TestBackend.waitFor(() -> adapter.getItemCount() == 4);
        assertTrue(adapter.getAdapterItem(0) instanceof Profile);
    }

    @After
    public void leaveScreen() {
        // Pauses without destroying, so each test leaves a paused activity behind.
        controller.pause();
    }
}
