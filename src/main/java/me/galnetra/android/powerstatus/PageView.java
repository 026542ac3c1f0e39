/*
 * Base presenter owning the inflated root view for a BaseFragment. The fragment creates it in
 * createPresenter and later triggers onViewCreated through dispatchViewCreated. getActivity and
 * getString both delegate to the fragment.
 */
package me.galnetra.android.powerstatus;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageView<T extends BaseFragment> {
    protected T fragment;
    protected View rootView;

    public PageView(T fragment, LayoutInflater inflater, ViewGroup container) {
        this(fragment, inflater, container, null);
    }

    public PageView(T fragment, LayoutInflater inflater,
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.fragment = fragment;
        // getLayoutResId runs inside this constructor, before subclass fields are set, so
        // overrides must not depend on instance state. attachToRoot is false because the fragment
        // returns the view for attachment.
        rootView = inflater.inflate(getLayoutResId(), container, false);
    }

    public FragmentActivity getActivity() {
        return fragment.getActivity();
    }

    public T getFragment() {
        return fragment;
    }

    void dispatchViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        onViewCreated(rootView, savedInstanceState);
    }

    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {

    }

    public abstract int getLayoutResId();

    public View getRootView() {
        return rootView;
    }

    protected String getString(int resId) {
        return fragment.getString(resId);
    }
}
