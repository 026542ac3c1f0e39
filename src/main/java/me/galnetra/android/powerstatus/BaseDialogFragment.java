/*
 * Extends DialogFragment with a static showDialog method that takes a fragment manager and has no statements.
 */
package me.galnetra.android.powerstatus;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
    public static void showDialog(android.support.v4.app.FragmentManager fragmentManager) {
    }
}
