/*
 * Ties the activity's loading frame to page loads in the WebView: it is shown when a page starts
 * and hidden when it finishes. Each callback only changes that shared view's visibility and then
 * runs WebViewClient's default handling.
 */
package com.caltetro.jlbb.webclient;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltetro.jlbb.activity.MainActivity;

public class ViewClient extends WebViewClient {
    public MainActivity activity;

    public ViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.activity.loadingFrame.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        this.activity.loadingFrame.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }
}
