/*
 * Shows a TabLayout over a ViewPager with three StatisticsPageFragment pages, made with indices 0, 1
 * and 2 and titled hour, date and month. The pager adapter is built from the fragment's getFragmentManager().
 * setupWithViewPager makes the tabs from the adapter's titles. AdHelper reserves ad space in the
 * root view, and refresh pauses ads there.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StatisticsView extends PageView {

  TabLayout tabLayout;
  private ViewPager viewPager;

  public StatisticsView(BaseFragment fragment, LayoutInflater inflater, ViewGroup parent) {
    super(fragment, inflater, parent);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_pager_statistics;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    tabLayout = (TabLayout) view.findViewById(R.id.tabs);
    viewPager = (ViewPager) view.findViewById(R.id.viewPager);
    // A limit of 2 with three pages keeps every created page alive, so swiping between them does
    // not rebuild them.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(new StatisticsPagerAdapter(getFragment().getFragmentManager()));

    // Must follow setAdapter, so the tabs can be made from the adapter's titles.
    tabLayout.setupWithViewPager(viewPager);

    AdHelper.reserveAdSpace(view);

  }

  public void refresh() {
    AdHelper.pauseAds((ViewGroup) getRootView());
  }

  private class StatisticsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    public StatisticsPagerAdapter(android.support.v4.app.FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;
      // Position n gives StatisticsPageFragment.newInstance(n); any other position gives null.
      switch (position) {
        case 0:
          fragment = StatisticsPageFragment.newInstance(0);
          break;
        case 1:
          fragment = StatisticsPageFragment.newInstance(1);
          break;
        case 2:
          fragment = StatisticsPageFragment.newInstance(2);
          break;

      }


      return fragment;
    }

    @Override
    public int getCount() {
      return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String result = null;
      // Titles follow the same order as the pages; other positions give null.
      switch (position) {

        case 0:
          result = getString(R.string.pager_title_hour);
          break;
        case 1:
          result = getString(R.string.pager_title_date);
          break;
        case 2:
          result = getString(R.string.pager_title_month);
          break;
      }
      return result;
    }
  }
}
