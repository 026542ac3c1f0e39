/*
 * Holds a fixed network type together with a mutable subscriber id and subtitle.
 */
package me.galnetra.android.powerstatus;

public class UidLabel {
    public String subscriberId;

    public String subtitle;

    public final int networkType;

    public UidLabel(int networkType) {
        this.networkType = networkType;
    }

}
