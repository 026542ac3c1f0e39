/*
 * Hosts the notification editor (NotificationEditFragment). The toolbar's save item asks for
 * confirmation through the fragment, which then saves the editor and closes the screen.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class NotificationEditActivity extends BaseSimpleActivity {
    public static void start(Context context) { context.startActivity(new Intent(context, NotificationEditActivity.class)); }

    @Override
    protected BaseFragment createMainFragment() {
        return NotificationEditFragment.newInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.action_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            ((NotificationEditFragment) getMainFragment()).showConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
