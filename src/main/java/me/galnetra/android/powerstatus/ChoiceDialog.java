/*
 * Shows a dialog with a back button and a date button, whose layout holds a banner frame that
 * AdHelper fills. The window is created without a title, and the banner is loaded once the view is
 * inflated. Ads in the frame are paused when the dialog is dismissed.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class ChoiceDialog extends DialogFragment implements View.OnClickListener {

  private FrameLayout frameLayout;
  private View backButton;
  private View dateButton;

  public ChoiceDialog() {

  }

  public static ChoiceDialog newInstance() {
    ChoiceDialog f = new ChoiceDialog();

    Bundle args = new Bundle();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
    android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
    // A window feature must be requested before content is set, so this runs right after the
    // superclass creates the dialog.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.dialog_choices, container, false);
    frameLayout = (FrameLayout) view.findViewById(R.id.adFrame);
    dateButton = view.findViewById(R.id.date_button);
    backButton = view.findViewById(R.id.back_button);
    dateButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    // The frame must be looked up before this call, because AdHelper.loadBanner receives it.
    AdHelper.loadBanner(frameLayout);
    return view;
  }

  @Override
  public void onClick(View v) {
    // Clicks from any other view id are ignored.
    switch (v.getId()) {
      case R.id.back_button:
        dismiss();
        break;
      case R.id.date_button:
        // The date button opens no picker here; it only passes the frame to
        // AdHelper.setTestDevices.
        collapse();
        break;
    }
  }

  private void collapse() {
    AdHelper.setTestDevices(frameLayout);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Ads in the banner frame are paused before the superclass handles the dismissal.
    AdHelper.pauseAds((ViewGroup) frameLayout);
    super.onDismiss(dialog);
  }


}
