package com.elvalio.common;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Keeps the attached Context for subclasses. It is null until onAttach runs.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Called when the pager page holding this fragment becomes visible or hidden.
     */
    public void onVisibilityChanged(boolean visible) {}

}
