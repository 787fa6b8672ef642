/*
 * Gold feature page that only inflates the no-ads layout, with no state of its own.
 */
package com.elvalio.gold;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.R;
import com.elvalio.common.BaseFragment;

public class GoldNoAdsFragment extends BaseFragment {


    /**
     * The empty public constructor lets Android recreate the fragment after a restore.
     */
    public GoldNoAdsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gold_no_ads, container, false);
    }

}
