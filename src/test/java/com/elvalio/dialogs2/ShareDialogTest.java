/*
 * Tests two ways of sharing the signed-in user's profile link to another app. One is the
 * notifications tab's share button, which first requests storage permission. The other is the
 * ShareDialog opened from the profile header, which can also copy the link. Both paths end in
 * assertSharedLink, which checks the send intent and the toast. After each test closeMain destroys
 * the MainActivity that openTab started, since that shared helper keeps it in a static field.
 */
package com.elvalio.dialogs2;

import static com.elvalio.fragments.NotificationsFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.R;
import com.elvalio.TestBackend;
import com.elvalio.fragments.NotificationsFragmentTest;
import com.elvalio.fragments.ProfileFragment;
import com.elvalio.main.activities.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the profile to Snapchat and copying its link. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @After
    public void close() {
        NotificationsFragmentTest.closeMain();
    }

    /**
     * Consumes the next started activity and expects a send intent aimed at one app package. The
     * link built from the signed-in username travels in the "attachmentUrl" extra and EXTRA_TEXT
     * stays unset.
     */
    private static void assertSharedLink(MainActivity main, String name) {
        Intent snap = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, snap.getAction());
        assertEquals("com.snapchat.android", snap.getPackage());
        assertEquals("https://share.example/" + name, snap.getStringExtra("attachmentUrl"));
        assertNull(snap.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsShareAsksStoragePermissionThenSharesProfileLink() throws Exception {
        TestBackend.signIn("j10sharer");
        View tab = NotificationsFragmentTest.openTab().getView();
        MainActivity main = (MainActivity) tab.getContext();
        tab.findViewById(R.id.share_your_profile).performClick();

        // The permission request shows up both as a recorded request and as a started activity
        // with the request action. Consuming that activity here leaves the share intent as the
        // next one.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // Robolectric never answers a permission prompt, so the test grants the permission and
        // delivers the result to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSharedLink(main, "j10sharer");
    }

    @Test
    public void profileShareDialogCopiesLinkAndShares() throws Exception {
        TestBackend.signIn("j10linker");
        // The permission is granted before the tab opens, so this test goes from the click
        // straight to the share intent without a result callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = (MainActivity) NotificationsFragmentTest.openTab().getActivity();
        View profile = null;
        // If more than one ProfileFragment is attached, the last one in the manager's list is
        // used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) profile = f.getView();
        }
        RecyclerView list = profile.findViewById(R.id.recycler_profile_questions);
        // Waits until the adapter has at least one item, because row 0 (the profile header holding
        // the share button) must exist before row() can lay it out.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() > 0);
        row(profile, R.id.recycler_profile_questions, 0).findViewById(R.id.btnShareSnap).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();

        // Copying puts the same link that the share intent later carries on the clipboard, as
        // plain text in the clip's first item.
        dialog.findViewById(R.id.tableRowCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://share.example/j10linker", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(R.id.tableRowShareToSnap).performClick();
        assertSharedLink(main, "j10linker");
    }
}
