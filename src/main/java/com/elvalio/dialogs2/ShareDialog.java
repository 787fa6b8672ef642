/*
 * A bottom-sheet share menu with two rows. One hands sharing over to the host MainActivity, when
 * the dialog's base context is one. The other puts a share link on the clipboard, made from a
 * fixed prefix plus the stored "name" preference. The window is set up the same way as the other
 * bottom-sheet menu: full width at the bottom, a strong dim and the keyboard hidden.
 */
package com.elvalio.dialogs2;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.main.activities.MainActivity;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = ShareDialog.class.getSimpleName();

    public ShareDialog(Context context) {
        super(context);
        setupWindow();
    }

    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_snap);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);
        // Full width and content height, placed at the bottom of the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.9f;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tableRowShareToSnap:
                // Only works when the dialog was built with a MainActivity context, which the
                // dialog keeps wrapped. Otherwise the tap does nothing.
                if (((ContextWrapper) getContext()).getBaseContext() instanceof MainActivity)
                    ((MainActivity) ((ContextWrapper) getContext()).getBaseContext()).shareToSnapchat();
                break;
            case R.id.tableRowCopyLink:

                // If the clipboard service is missing, nothing is copied and no error is shown.
                // The clip's label is the link_copied string. When the "name" preference is empty,
                // the link is just the prefix.
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getContext().getString(R.string.link_copied), "https://share.example/".concat(GlobalApp.getPreferences().getString("name", "")));
                    clipboard.setPrimaryClip(clip);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both rows go to onClick, which tells them apart by view id.
        findViewById(R.id.tableRowCopyLink).setOnClickListener(this);
        findViewById(R.id.tableRowShareToSnap).setOnClickListener(this);
    }
}
