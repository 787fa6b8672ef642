/*
 * Drives the search screen against the test backend. It creates three users whose names share a
 * prefix and types that prefix one character at a time, waiting after each change for the
 * adapter's row count to fall. It then taps the one remaining row and checks that the profile
 * screen is started for that user. The counts are exact, so the prefix must match no other user on
 * the shared backend.
 */
package com.elvalio.main.activities;

import static com.elvalio.main.activities.ProfileKit.id;
import static com.elvalio.main.activities.ProfileKit.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.objects.User;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search screen lists users as the text changes; a tap opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void searchesOnEachChangeAndOpensTheTappedProfile() throws Exception {
        // Four names carry the prefix but only three rows are expected, so the test relies on the
        // signed-in user being left out of its own results.
        TestBackend.signIn("srchj_me");
        JsonObject anna = TestBackend.newUser("srchj_anna");
        TestBackend.newUser("srchj_arno");
        TestBackend.newUser("srchj_bert");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.edit_search);
        RecyclerView list = activity.findViewById(R.id.recycler_search);
        FastItemAdapter<User> adapter = (FastItemAdapter<User>) list.getAdapter();

        // Each edit narrows the match: srchj_ matches anna, arno and bert (3), srchj_a drops bert
        // (2), and srchj_an leaves only anna (1). Waiting on the count after every edit shows that
        // a new search runs on each change.
        edit.setText("srchj_");
        TestBackend.waitFor(() -> adapter.getItemCount() == 3);
        edit.append("a");
        TestBackend.waitFor(() -> adapter.getItemCount() == 2);
        edit.append("n");
        TestBackend.waitFor(() -> adapter.getItemCount() == 1);
        assertEquals(id(anna), adapter.getAdapterItem(0).getId());

        // Robolectric records the started activity instead of launching it, so the intent the tap
        // produced can be read back below.
        row(list, 0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(anna), profile.getStringExtra("id"));

        // a "#" is searched as typed, not cut off with what follows it
        edit.append("#");
        TestBackend.waitFor(() -> adapter.getItemCount() == 0);
    }
}
