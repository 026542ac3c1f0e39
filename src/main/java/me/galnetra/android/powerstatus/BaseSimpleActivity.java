/*
 * Base activity that sets up a toolbar and a single container, adds the subclass's main fragment
 * on a fresh launch only, and finds that fragment again by the TAG_MAIN_FRAGMENT tag after
 * recreation.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.os.Bundle;

public abstract class BaseSimpleActivity extends BaseToolbarActivity {
    protected BaseFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_base);
        setupToolbar();

        // Creation is skipped when state is restored, because the fragment manager re-adds the
        // saved fragment under the same tag.
        if (savedInstanceState == null && mainFragment == null) {
            mainFragment = createMainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment, "TAG_MAIN_FRAGMENT").commit();
        }
    }

    protected <T extends BaseFragment> T getMainFragment() {
        if (mainFragment == null) {
            mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("TAG_MAIN_FRAGMENT");
        }
        return (T) mainFragment;
    }

    protected abstract BaseFragment createMainFragment();
}
