/*
 * Routes the page's file-input requests to the system file picker. The page's callback is parked
 * on the shared MainActivity field, and the picker is started with FILE_UPLOAD_REQUEST, so the
 * picked file can be handed back once the picker returns.
 */
package com.caltetro.jlbb.webclient;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.caltetro.jlbb.activity.MainActivity;

public class ChromeClient extends WebChromeClient {
    public MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    // the page's file field: the chosen file reaches it through MainActivity.onActivityResult
    @Override // android.webkit.WebChromeClient
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before the picker starts so the result handler has a callback to answer; a second
        // chooser request replaces any callback still waiting.
        this.activity.fileUploadCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        this.activity.startActivityForResult(intent, MainActivity.FILE_UPLOAD_REQUEST);
        // Returning true tells WebView that this client takes over the request and will invoke the
        // callback itself.
        return true;
    }
}
