/*
 * Hosts the notification layout editor and uses a NotificationEditView as its presenter. onActivityCreated calls
 * init on the presenter, which binds its MessengerClient, and onDestroy calls release, which unbinds it.
 * showConfirmDialog builds a two-button confirmation. Its accepting listener either opens the pro
 * listing or saves the editor's settings, then calls finish on getActivity(). Its other listener only
 * dismisses.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class NotificationEditFragment extends BaseFragment {

  @Override
  public PageView createPresenter(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Delegates to createView, which also stores the presenter in the inherited field.
    return createView(inflater, container, savedInstanceState);
  }

  public static NotificationEditFragment newInstance() {
    Bundle args = new Bundle();
    NotificationEditFragment f = new NotificationEditFragment();

    f.setArguments(args);
    return f;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((NotificationEditView) presenter).init();
  }

  public NotificationEditView createView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Kept in the inherited presenter field. onActivityCreated, onDestroy and the dialog listeners cast it back to
    // NotificationEditView, so they rely on createView having run first.
    presenter = new NotificationEditView(this, inflater, container);

    return (NotificationEditView) presenter;
  }

  public void showConfirmDialog() {
    // The two literals differ, so this test is false and the else branch, whose accept action
    // saves settings, is the dialog that gets built.
    if ("coolapk".equals("google")) {
      new android.support.v7.app.AlertDialog.Builder(getContext())
          .setTitle(R.string.google_pro_version)
          .setMessage(R.string.google_pro_version_body)
          .setPositiveButton(2131230859, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ((NotificationEditView) presenter).openProPage();
              getActivity().finish();
            }
          })
          .setNegativeButton(2131230791, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
    } else {
      new android.support.v7.app.AlertDialog.Builder(getContext())
          .setTitle(R.string.china_pro_version)
          .setMessage(R.string.china_pro_version_body)
          .setPositiveButton(2131230859, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ((NotificationEditView) presenter).saveSettings();
              getActivity().finish();
            }
          })
          .setNegativeButton(2131230791, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Dismissing keeps the editor open, and unsaved changes stay unsaved.
              dialog.dismiss();
            }
          })
          .show();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ((NotificationEditView) presenter).release();
  }
}
