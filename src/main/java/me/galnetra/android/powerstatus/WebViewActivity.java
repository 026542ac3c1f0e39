/*
 * Shows one page, whose URL comes in the "url" extra, in a WebView below the toolbar.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewActivity extends BaseToolbarActivity {
    /**
     * Builds the launch intent with the page address stored as the "url" extra, which onCreate
     * reads back to load the page.
     */
    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url", url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_base);
        setupToolbar();
        // The WebView is created in code and appended to the layout's container view, so that
        // layout needs no WebView of its own.
        WebView webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.container)).addView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
