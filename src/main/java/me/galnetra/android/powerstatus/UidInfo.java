/*
 * Mutable holder for one UID's display details, filled in by UidInfoCache. labels is set only when
 * several packages share the UID.
 */
package me.galnetra.android.powerstatus;

import android.graphics.drawable.Drawable;

public class UidInfo {
    /**
     * Package icon for this UID, or {@code null} if icons are skipped.
     */
    public Drawable icon;

    /**
     * A user-readable identifier for the UID.
     */
    public CharSequence label;

    /**
     * Labels of each package sharing the UID, or {@code null}.
     */
    public CharSequence[] labels;

    /**
     * Name of the package the label was taken from, or {@code null}.
     */
    public String packageName;
}
