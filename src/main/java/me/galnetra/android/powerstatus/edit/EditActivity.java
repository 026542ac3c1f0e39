/*
 * Screen for choosing apps: start() launches it with a plain intent from any Context, and
 * createMainFragment() supplies a fresh AppListFragment as its main fragment.
 */
package me.galnetra.android.powerstatus.edit;

import android.content.Context;
import android.content.Intent;

import me.galnetra.android.powerstatus.BaseFragment;
import me.galnetra.android.powerstatus.BaseSimpleActivity;

public class EditActivity extends BaseSimpleActivity {

    public static void start(Context context) {
        Intent starter = new Intent(context, EditActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected BaseFragment createMainFragment() {
        return AppListFragment.newInstance();
    }

}
