/*
 * Hosts the app as a full-screen WebView on a fixed site URL, once storage permissions are
 * settled. onCreate either loads the site at once or leaves that to onRequestPermissionsResult.
 * loadSite wires the web clients and then starts checkUpdate. checkUpdate and the download threads
 * never touch views: they post messages to handler, which runs on the main thread and shows the
 * update dialog, starts installs or shows toasts. SDPath is the shared folder that update files
 * and web downloads are written into, and isInsideFolder keeps each write below it.
 */
package com.caltetro.jlbb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caltetro.jlbb.R;
import com.caltetro.jlbb.webclient.ChromeClient;
import com.caltetro.jlbb.webclient.ViewClient;
import com.caltetro.jlbb.webclient.WebDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code the file picker must be started with; onActivityResult answers
     * fileUploadCallback only for this code.
     */
    public static final int FILE_UPLOAD_REQUEST = 10000;
    /**
     * Read once when the class loads, from a system property with the built-in address as
     * fallback; both the page and the update endpoint are derived from it.
     */
    private static String siteUrl = System.getProperty("siteUrl", "https://www.app.example/");
    /**
     * Build number compared with the server's version; only a strictly larger server value brings
     * up the update dialog.
     */
    private static int VERSION = 1000;
    private WebView webView;
    /**
     * Pending answer for a page file field; it is cleared after being answered, so each callback
     * is used once.
     */
    public ValueCallback<Uri[]> fileUploadCallback = null;
    /**
     * Stays empty until onCreate sets it to the external storage root plus /jlbb.
     */
    public String SDPath = "";
    public RelativeLayout loadingFrame = null;

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        this.SDPath = Environment.getExternalStorageDirectory().getPath();
        this.SDPath += "/jlbb";
        // Before API 23 storage permissions are granted at install, so the site loads at once;
        // from 23 on, a missing write grant leaves loadSite to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            int result = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (result != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 0);
                return;
            } else {
                loadSite();
                return;
            }
        }
        loadSite();
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_UPLOAD_REQUEST) {
            // a cancelled picker answers null, so the page's file field works again
            Uri[] uris = resultCode == RESULT_OK ? new Uri[]{data.getData()} : null;
            ValueCallback<Uri[]> valueCallback = this.fileUploadCallback;
            // With no pending callback the result falls through to the default handling.
            if (valueCallback != null) {
                valueCallback.onReceiveValue(uris);
                this.fileUploadCallback = null;
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // all stays true when every permission was granted, or when a denied one is not asked
        // again; for example, write granted and read denied with a rationale gives one new request
        // and no load yet, and the site loads when that request's result comes back.
        boolean all = true;
        for (int i = 0; i < permissions.length; i++) {
            // a denied permission is asked for again, unless the user chose not to be asked: then the site loads without it
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(permissions[i])) {
                    requestPermissions(new String[]{permissions[i]}, 0);
                    all = false;
                }
            }
        }
        if (all) {
            loadSite();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Must run after setContentView, since the views come from activity_main; the settings let
     * page scripts, DOM storage and file or content URLs work, and let scripts open windows
     * without a user gesture.
     */
    private void loadSite() {
        this.webView = findViewById(R.id.web);
        this.loadingFrame = findViewById(R.id.loadingFrame);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        ChromeClient chromeClient = new ChromeClient(this);
        this.webView.setWebChromeClient(chromeClient);
        this.webView.setWebViewClient(new ViewClient(this));
        this.webView.setDownloadListener(new WebDownload(this));
        this.webView.loadUrl(siteUrl);
        // The update check starts only after the page begins loading, so it also waits for the
        // permission step.
        checkUpdate();
    }

    // what: 0 = update available, 1 = install downloaded file, 2 = show toast
    public Handler handler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // msg.obj is the whole checkUpdate response; its msg text fills the dialog and its
                // files array drives the downloads.
                final JSONObject data = (JSONObject) msg.obj;
                try {
                    final String content = (String) data.get("msg");
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle("版本更新");
                    alertDialog.setMessage(content);
                    // Back and outside touches don't close it, so only one of the two buttons
                    // does.
                    alertDialog.setCancelable(false);
                    alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            Util.setCanCloseDialog(dialog, false);
                            ((AlertDialog) dialog).setTitle("更新中...");
                            try {
                                JSONArray jsonArray = data.getJSONArray("files");
                                // Each file gets its own thread, started at once; the loop doesn't
                                // wait, so the progress line shows the last file as soon as all
                                // threads are running.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject file = jsonArray.getJSONObject(i);
                                    final String name = file.get("name").toString();
                                    final String url = file.get("url").toString();
                                    ((AlertDialog) dialog).setMessage("正在更新[" + (i + 1) + "/" + jsonArray.length() + "]" + name + "...");
                                    new Thread(new Runnable() {
                                        @Override // java.lang.Runnable
                                        public void run() {
                                            try {
                                                // A null body counts as failure for this file only;
                                                // the other threads carry on.
                                                byte[] fileData = Util.CreateWebRequest(url, null);
                                                if (fileData == null) {
                                                    throw new Exception("没有获取到内容:" + url);
                                                }
                                                String filePath = MainActivity.this.SDPath + "/" + name;
                                                File updateFile = new File(filePath);
                                                // Names such as ../x.apk resolve outside SDPath and
                                                // are refused before anything is written.
                                                if (!isInsideFolder(new File(MainActivity.this.SDPath), updateFile)) {
                                                    throw new Exception("文件路径无效:" + name);
                                                }
                                                updateFile.mkdirs();
                                                if (updateFile.exists()) {
                                                    updateFile.delete();
                                                }
                                                updateFile.createNewFile();
                                                try (FileOutputStream output = new FileOutputStream(updateFile)) {
                                                    output.write(fileData, 0, fileData.length);
                                                }
                                                // Each written file posts its own install message,
                                                // so several files lead to several install calls.
                                                Message message = new Message();
                                                message.what = 1;
                                                message.obj = filePath;
                                                MainActivity.this.handler.sendMessage(message);
                                            } catch (Exception ex) {
                                                // Failures are only printed; the dialog text stays
                                                // as it was.
                                                System.out.println("更新程序出错:" + ex.getMessage());
                                            }
                                        }
                                    }).start();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                }
            } else if (msg.what == 1) {
                String filePath = msg.obj.toString();
                Util.InstallApk(MainActivity.this, filePath);
                System.out.println("开始调用安装更新程序");
            } else if (msg.what == 2) {
                Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Compares canonical paths, which resolve .. and symbolic links. With base /sdcard/jlbb,
     * /sdcard/jlbb/a.apk passes, while /sdcard/jlbb2/a.apk and /sdcard/jlbb itself fail, because
     * base plus separator must be a prefix; a path that can't be resolved also fails.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void checkUpdate() {
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Runs on a worker thread because it blocks on the network; the endpoint path is
                // appended straight to siteUrl, so it relies on siteUrl ending with a slash.
                String res = Util.GetRequest(siteUrl + "home/tool/checkUpdate", null);
                try {
                    JSONObject data = new JSONObject(res);
                    // version must be a JSON integer; a server value of 1001 exceeds VERSION 1000
                    // and posts the response as message 0, while 1000 posts nothing.
                    int ver = ((Integer) data.get("version")).intValue();
                    if (ver > MainActivity.VERSION) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = data;
                        MainActivity.this.handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    // A response that isn't valid JSON is only logged, and no dialog appears.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
