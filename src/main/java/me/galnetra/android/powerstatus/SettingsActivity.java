/*
 * Settings screen: a toolbar over R.id.content_layout, which holds the main PowerPreferenceFragment
 * ("P_MAIN"). Its nested screens replace it there and come back through the back stack, which the
 * home button pops as well.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SettingsActivity extends BaseToolbarActivity {
    public static void start(Context context) { context.startActivity(new Intent(context, SettingsActivity.class)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        // After recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, PowerPreferenceFragment.newInstance("P_MAIN")).commit();
        }
    }
}
