/*
 * Shows the fragment_protect_dialog layout in a Dialog that onCreateDialog builds without a title bar. The
 * layout's single button opens the bundled protect.html page in WebViewActivity and then calls
 * dismiss().
 */
package me.galnetra.android.powerstatus;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import ad.sffw.android.safafalkfj.R;

public class ProtectDialogFragment extends DialogFragment implements View.OnClickListener {
    public Button protectButton;

    public static ProtectDialogFragment newInstance() {
        ProtectDialogFragment fragment = new ProtectDialogFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be removed before the dialog's content is set, which is why it
        // is done while the Dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_protect_dialog, container, false);
        protectButton = view.findViewById(R.id.button);
        protectButton.setOnClickListener(this);
        if (!"coolapk".equals("coolapk")) {
            protectButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button: {
                WebViewActivity.start(getContext(), "file:///android_asset/protect.html");
                dismiss();
                break;
            }
        }
    }
}
