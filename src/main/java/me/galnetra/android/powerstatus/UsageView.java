/*
 * Presenter for the usage page that, on API 23 and later, checks the overlay permission as soon as
 * the view is created. Without it, a dialog explains the need. Confirming first tries to open the
 * system overlay-permission screen for this app. Every way out of the dialog then finishes the
 * host activity.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class UsageView extends PageView {

    public UsageView(BaseFragment fragment,
            LayoutInflater inflater, ViewGroup container) {
        super(fragment, inflater, container);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_current_usage;
    }


    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(getActivity())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.draw_overlay_title)
                        .setMessage(R.string.draw_overlay_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            try {
                                // The package URI opens this app's own entry; if no screen handles
                                // it a toast is shown, and the activity finishes either way.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getActivity().getPackageName()));
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.cannot_find_activity, Toast.LENGTH_SHORT).show();
                            }
                            getActivity().finish();

                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                            getActivity().finish();
                        })
                        .show()
                        .setOnDismissListener(dialog -> {
                            // Also fires after either button dismisses the dialog and when back or
                            // an outside touch cancels it, so every path finishes the activity;
                            // the null check covers getActivity returning null by then.
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        });
            }
        }
    }
}
