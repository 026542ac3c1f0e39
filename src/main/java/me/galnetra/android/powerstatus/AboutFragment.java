/*
 * Fragment for the about page, built on AboutView through buildPresenter, which both assigns the
 * inherited presenter field and returns it. Lifecycle overrides forward to the presenter after the
 * superclass call: onActivityCreated calls setUp, onDestroy calls release and onPause calls pause. These casts rely
 * on buildPresenter having run during view creation. The options menu adds a donate item whose
 * dialog either opens a store page or starts a donation through AboutView, finishing the host in
 * both cases.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

public class AboutFragment extends BaseFragment {

    @Override
    public PageView createPresenter(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return buildPresenter(inflater, container, savedInstanceState);
    }

    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        AboutFragment aboutFragment = new AboutFragment();
        aboutFragment.setArguments(args);
        return aboutFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public AboutView buildPresenter(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        presenter = new AboutView(this, inflater, container);
        return (AboutView) presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AboutView) presenter).setUp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AboutView) presenter).release();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AboutView) presenter).pause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_about, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // After handling the donate item, control still reaches
            // BaseFragment.onOptionsItemSelected, which supplies
            // the return value.
            case R.id.action_donate:
                showDonateDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDonateDialog() {
        if ("coolapk".equals("google")) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.donate_title_pay_pro)
                    .setMessage(R.string.donate_msg_pay_pro)
                    .setPositiveButton(R.string.get_it_now, (dialog, which) -> {
                        // The host finishes right after the store request, even when no store app
                        // was found.
                        openProVersionPage();
                        getActivity().finish();
                    })
                    .setNegativeButton(R.string.refuse_pay, (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.donate_title_pay_google)
                    .setMessage(R.string.donate_msg_pay_google)
                    .setPositiveButton(R.string.get_it_now, (dialog, which) -> {
                        ((AboutView) presenter).startDonate();
                        getActivity().finish();
                    })
                    .setNegativeButton(R.string.refuse_pay, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    public void openProVersionPage() {
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        // Store details URI for a separate package id; if no app can open it, the
        // ActivityNotFoundException is caught and a toast is shown.
        intent.setData(Uri.parse("market://details?id=com.example.powerstatus.pro"));
        try {
            getActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.not_found_market, Toast.LENGTH_SHORT).show();
        }
    }
}
