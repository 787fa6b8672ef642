/*
 * Drives phone sign-in on page 0 of ConnectionActivity under Robolectric, against the backend
 * started once for the class. Each test builds the activity with index 0 and taps the phone button
 * to capture the Account Kit intent. It then feeds a result back through the activity shadow's
 * receiveResult, as the platform would on return. Success is judged by the pager reaching page 1
 * and by the saved token resolving on the backend to the saved profile id. Failure is judged by
 * the unknown-error toast and an empty token. The endpoint override in the last test changes a
 * static array that every test shares, so it is put back in a finally block.
 */
package com.elvalio.connection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.connection.activities.ConnectionActivity;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Page 0 signs in by phone through the Account Kit stand-in and the backend's login. */
@RunWith(RobolectricTestRunner.class)
public class SnapLogFragmentTest {

    /**
     * Runs once before any test in the class, so every activity built here talks to a backend that
     * is already up.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** Opens onboarding as the splash does and taps the phone login button: the Account Kit intent. */
    private static Intent tapPhoneLogin(ConnectionActivity activity) {
        // getNextStartedActivityForResult only sees launches made through startActivityForResult,
        // so the .intent access fails if the button starts Account Kit any other way.
        activity.findViewById(R.id.btnPhoneLogin).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * setup() runs create, start and resume, so the button is laid out and clickable by the time
     * tapPhoneLogin clicks it.
     */
    private static ConnectionActivity onboarding() {
        return Robolectric.buildActivity(ConnectionActivity.class,
                new Intent().putExtra("index", 0)).setup().get();
    }

    @Test
    public void phoneSignInSavesTokenAndProfileThenShowsUsernamePage() throws Exception {
        ConnectionActivity activity = onboarding();
        Intent kit = tapPhoneLogin(activity);
        assertEquals(AccountKitActivity.class.getName(), kit.getComponent().getClassName());
        // Building AccountKitActivity from the captured intent lets it set its own result code and
        // data, which are handed back unchanged to the connection activity.
        Activity kitActivity = Robolectric.buildActivity(AccountKitActivity.class, kit).setup().get();
        shadowOf(activity).receiveResult(kit, shadowOf(kitActivity).getResultCode(), shadowOf(kitActivity).getResultIntent());

        ViewPager pager = activity.findViewById(R.id.container_connection);
        // The move to page 1 happens only after the backend login answers, so the test polls for
        // it with waitFor instead of idling once.
        TestBackend.waitFor(() -> pager.getCurrentItem() == 1);
        String token = GlobalApp.getToken();
        // The saved token must be accepted by the backend's me endpoint and belong to the same _id
        // that was saved as the profile id, which shows both came from one login.
        assertEquals(TestBackend.call("GET", "me", token, null).getAsJsonObject("body").get("_id").getAsString(),
                GlobalApp.getProfileId());
    }

    @Test
    public void failedLoginNotifiesWithoutTokenAndStaysOnPage() {
        ConnectionActivity activity = onboarding();
        Intent kit = tapPhoneLogin(activity);
        // The result is built with a null first argument and "denied", yet returned with
        // RESULT_OK, so the failure has to be detected from the result object rather than the
        // result code.
        shadowOf(activity).receiveResult(kit, Activity.RESULT_OK,
                new Intent().putExtra("account_kit_log_in_result", new AccountKitLoginResult(null, false, "denied")));
        // Idling the main looper runs the posted toast and any pending UI work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalApp.getToken().isEmpty());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container_connection)).getCurrentItem());
    }

    @Test
    public void unreachableLoginServerAlsoNotifiesFailure() {
        String url = GlobalApp.PHONE_LOGIN_ENDPOINT[1];
        // Port 1 on the loopback address normally has no listener, so the login request fails even
        // though the Account Kit result itself carries a code.
        GlobalApp.PHONE_LOGIN_ENDPOINT[1] = "http://127.0.0.1:1/auth/phone";
        try {
            ConnectionActivity activity = onboarding();
            Intent kit = tapPhoneLogin(activity);
            shadowOf(activity).receiveResult(kit, Activity.RESULT_OK,
                    new Intent().putExtra("account_kit_log_in_result", new AccountKitLoginResult("code", false, null)));
            // The connection failure is reported asynchronously, so the test polls until the
            // unknown-error toast appears.
            TestBackend.waitFor(() -> activity.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(GlobalApp.getToken().isEmpty());
        } finally {
            // Because the endpoint array is static, leaving it changed would send later tests in
            // the same JVM to the dead address.
            GlobalApp.PHONE_LOGIN_ENDPOINT[1] = url;
        }
    }
}
