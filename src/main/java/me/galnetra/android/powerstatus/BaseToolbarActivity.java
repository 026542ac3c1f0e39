/*
 * Base activity that installs the layout's toolbar as the support action bar and maps the home
 * item to back navigation. Subclasses call setupToolbar once their content view exists, and
 * override isToolbarVisible to hide the toolbar instead.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class BaseToolbarActivity extends AppCompatActivity {

    protected boolean isToolbarVisible() {
        return true;
    }

    protected void setupToolbar() {
        Toolbar toolBar = findViewById(R.id.toolbar);
        // Layouts without R.id.toolbar are left untouched.
        if (toolBar != null) {
            if (isToolbarVisible()) {
                toolBar.setContentInsetStartWithNavigation(0);
                setSupportActionBar(toolBar);
                ActionBar actionBar = getSupportActionBar();
                // MainActivity passes false to the action bar's setDisplayHomeAsUpEnabled; every
                // other subclass passes true.
                if (this instanceof MainActivity) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
                else {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            else {
                toolBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
