/*
 * Extends h with a static showDialog method that takes a fragment and has no statements.
 */
package me.galnetra.android.powerstatus;

import android.support.v4.app.h;

public class BaseDialogFragment extends h {
    public static void showDialog(android.support.v4.app.m fragment) {
    }
}
