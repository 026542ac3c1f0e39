/*
 * Presenter of AboutFragment: shows the about layout. The donation it starts is the Google
 * channel's in-app billing, which is not rebuilt here, so startDonate only logs that it is absent.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class AboutView extends PageView<AboutFragment> {

    public AboutView(AboutFragment fragment, LayoutInflater inflater, ViewGroup container) {
        super(fragment, inflater, container);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_about;
    }

    public void setUp() {
    }

    public void release() {
    }

    public void pause() {
    }

    public void startDonate() {
        Log.i("AboutView", "in-app billing is not available in this build");
    }
}
