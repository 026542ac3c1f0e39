/*
 * Fragment whose presenter is always a UsageView. newInstance attaches an empty argument bundle
 * through setArguments. createPresenter both stores the view in usageView and returns it to
 * BaseFragment, which then uses its root view as the fragment's view.
 */
package me.galnetra.android.powerstatus;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class UsageFragment extends BaseFragment {

    //region class definitions
    public static class NamedValue {
        /**
         * Plain pair of a label and a long amount, with package-visible fields.
         */
        String name;
        long value;

        public NamedValue(String name, long value) {
            this.name = name;
            this.value = value;
        }
    }
    //endregion

    UsageView usageView;

    public static UsageFragment newInstance() {
        Bundle args = new Bundle();
        UsageFragment usageFragment = new UsageFragment();
        usageFragment.setArguments(args);
        return usageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public PageView createPresenter(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        usageView = new UsageView(this, inflater, container);
        return usageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

}
