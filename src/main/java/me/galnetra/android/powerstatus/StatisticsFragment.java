/*
 * Hosts the statistics pages through a StatisticsView presenter. onActivityCreated clears the paused flag and
 * starts ServiceCore. Until the disclaimer has been accepted once, it then shows it with two
 * choices: accepting records the acceptance, and quitting stops the service and calls finish on
 * getActivity(). onDestroy calls refresh on the presenter.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class StatisticsFragment extends BaseFragment {




  public StatisticsFragment() {

  }

  public static StatisticsFragment newInstance() {
    Bundle bundle = new Bundle();
    StatisticsFragment f = new StatisticsFragment();
    f.setArguments(bundle);
    return f;
  }

  @Override
  public PageView createPresenter(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return createView(inflater, container, savedInstanceState);
  }

  public StatisticsView createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    StatisticsView presenter = new StatisticsView(this, inflater, container);
    return presenter;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The paused flag is cleared before ServiceCore.start, so the service starts with it off.
    AppPreferences.setServicePaused(getActivity(), false);
    ServiceCore.start(getActivity());

    if (!AppPreferences.isDisclaimerShown(getActivity())) {
      new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle(R.string.disclaimer).setMessage(R.string.disclaimer_body)
          .setPositiveButton(2131230859, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // Only accepting sets the flag; quitting leaves it false, so the disclaimer is shown
              // again next time.
              AppPreferences.setDisclaimerShown(getActivity(), true);
            }
          })
          .setNegativeButton(R.string.label_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Stops the service that onActivityCreated started a moment earlier, then finishes.
              ServiceCore.stop(getActivity());
              getActivity().finish();
            }
          })
          .show();
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ((StatisticsView) presenter).refresh();

  }
}
