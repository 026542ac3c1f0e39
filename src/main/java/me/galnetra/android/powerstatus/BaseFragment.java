/*
 * Base fragment that hands view creation to a PageView presenter. createPresenter builds it, its
 * root view becomes the fragment's view, and onViewCreated forwards to the presenter's hook.
 * Subclasses add RxJava subscriptions to disposables, and onDestroy disposes them after the
 * superclass call.
 */
package me.galnetra.android.powerstatus;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseFragment<T extends PageView> extends Fragment {
    protected T presenter;
    protected CompositeDisposable disposables = new CompositeDisposable();

    public abstract T createPresenter(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onCreateView is final, so every subclass goes through createPresenter; a null presenter
        // yields no view.
        presenter = createPresenter(inflater, container, savedInstanceState);
        return presenter != null ? presenter.getRootView() : null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            // Forwards the presenter's own root view rather than the view argument.
            presenter.dispatchViewCreated(presenter.getRootView(), savedInstanceState);
        }
    }

    public T getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
