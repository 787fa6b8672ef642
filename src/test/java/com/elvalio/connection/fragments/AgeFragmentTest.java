/*
 * Opens ConnectionActivity straight on page 3 through the "index" extra, finds the AgeFragment's
 * view among the fragment manager's fragments, and drives its NumberPicker and continue button.
 * After each choice it reads back the code stored under "age_range_shared" and the "age" the
 * backend holds for the signed-in user. Picker values 0 to 3 map to the codes 15, 1518, 1825 and
 * 25.
 */
package com.elvalio.connection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.connection.activities.ConnectionActivity;
import com.elvalio.main.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Page 3 stores and sends the age range, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AgeFragmentTest {

    private ConnectionActivity activity;
    private NumberPicker picker;
    private View page;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    private void openPage() {
        activity = Robolectric.buildActivity(ConnectionActivity.class, new Intent().putExtra("index", 3)).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // After setup the fragment manager holds the pager's fragments, and the age page's
            // view is taken from the AgeFragment among them.
            if (f instanceof AgeFragment) page = f.getView();
        }
        picker = page.findViewById(R.id.picker_age_range);
    }

    private void choose(int index) {
        picker.setValue(index);
        page.findViewById(R.id.btn_continue).performClick();
    }

    private int serverAge() throws Exception {
        // Reads the profile straight from the backend with the token the app stored.
        return TestBackend.call("GET", "me", GlobalApp.getToken(), null).getAsJsonObject("body").get("age").getAsInt();
    }

    @Test
    public void chosenRangeIsStoredSentThenMainScreenOpens() throws Exception {
        TestBackend.signIn("a" + UUID.randomUUID().toString().substring(0, 8));
        openPage();
        choose(1);
        // peekNextStartedActivity leaves the recorded start in place so the next line can take it.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Picker value 1 is stored as the code 1518.
        assertEquals(1518, GlobalApp.getPreferences().getInt("age_range_shared", 0));
        assertEquals(1518, serverAge());
    }

    @Test
    public void ageCodesAndRefusedSend() throws Exception {
        TestBackend.signIn("a" + UUID.randomUUID().toString().substring(0, 8));
        openPage();
        // no range stored yet: the picker starts on 18-25
        assertEquals(2, picker.getValue());
        // The array is indexed by picker value.
        int[] codes = {15, 1518, 1825, 25};
        for (int i = 0; i < codes.length; i++) {
            choose(i);
            // A copy of the code that the lambda can capture, since i changes on each pass.
            int code = codes[i];
            // The send answers later, so the loop waits until the preference holds this choice's
            // code.
            TestBackend.waitFor(() -> GlobalApp.getPreferences().getInt("age_range_shared", 0) == code);
            assertEquals(code, serverAge());
        }
        // the page shows the stored range again
        openPage();
        // The last stored code, 25, belongs to value 3, so the reopened page starts there.
        assertEquals(3, picker.getValue());

        // A token the backend refuses makes the next send fail.
        GlobalApp.savePreference("elvalio_token", "signed-out");
        // Clears the starts recorded by the earlier choices, so the null check below sees only
        // this send.
        shadowOf(activity).clearNextStartedActivities();
        choose(0);
        TestBackend.waitFor(() -> activity.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // The refused choice of value 0 (code 15) must leave the stored 25 in place.
        assertEquals(25, GlobalApp.getPreferences().getInt("age_range_shared", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
