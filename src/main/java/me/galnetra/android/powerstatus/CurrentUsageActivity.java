/*
 * Hosts UsageFragment with no toolbar. It is launched with a new-task flag so contexts that are
 * not activities can start it, and it finishes as soon as it stops.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;

public class CurrentUsageActivity extends BaseSimpleActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, CurrentUsageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is added before super.onCreate so it is in place before the base class
        // sets up content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseFragment createMainFragment() {
        return UsageFragment.newInstance();
    }

    @Override
    protected boolean isToolbarVisible() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("onStop");
        // Finishing in onStop means the screen is closed once it is no longer visible, rather than
        // kept on the back stack.
        finish();
    }
}
