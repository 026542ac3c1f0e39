/*
 * Holds a fixed uid together with a mutable label and subtitle.
 */
package me.galnetra.android.powerstatus;

public class UidLabel {
    public String label;

    public String subtitle;

    public final int uid;

    public UidLabel(int uid) {
        this.uid = uid;
    }

}
