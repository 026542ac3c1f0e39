/*
 * Shows statistics for one app uid taken from the launch intent, with the screen titled by that
 * uid's label from UidInfoCache.
 */
package me.galnetra.android.powerstatus;

import android.os.Bundle;

public class AppDetailActivity extends BaseSimpleActivity {
    private int appUid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Falls back to -1 when the intent has no KEY_APP_UID extra.
        appUid = getIntent().getIntExtra("KEY_APP_UID", -1);
        super.onCreate(savedInstanceState);
        setTitle(UidInfoCache.getInstance().getUidInfo(appUid, true).label);
    }

    @Override
    protected BaseFragment createMainFragment() {
        StatisticsPageFragment fragment = StatisticsPageFragment.newInstance(1);
        // Outside a pager nothing else marks the page visible, and only a visible page loads.
        fragment.setUserVisibleHint(true);
        return fragment;
    }

}
