/*
 * Handles downloads started by the web page: it asks the user to confirm, then fetches the file on
 * a worker thread and saves it under the activity's SDPath. All feedback goes through the
 * activity's handler as message 2, which shows toasts on the main thread, so the worker thread
 * never touches the UI. The activity must have set SDPath before any download begins, since both
 * the target path and the folder check are built from it.
 */
package com.caltetro.jlbb.webclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.webkit.DownloadListener;

import com.caltetro.jlbb.activity.MainActivity;
import com.caltetro.jlbb.activity.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebDownload implements DownloadListener {
    /**
     * Source of SDPath and handler; the activity this listener was created with.
     */
    public MainActivity activity;

    public WebDownload(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Same canonical-path check as in MainActivity: the target must resolve strictly below the
     * base folder, so .. segments and the folder itself are refused.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override // android.webkit.DownloadListener
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity);
        // file name is the first quoted value of the Content-Disposition header
        Pattern pattern = Pattern.compile("\"(.*?)\"");
        Matcher matcher = pattern.matcher(contentDisposition);
        // With no quoted value the name is empty, and the target path then resolves to the folder
        // itself, which the check below rejects.
        final String fileName = matcher.find() ? matcher.group(1) : "";
        alertDialog.setTitle("文件下载");
        alertDialog.setMessage("是否保存文件" + fileName + "?");
        alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                // A toast announces the start before the worker thread runs.
                Message message = new Message();
                message.what = 2;
                message.obj = "下载中...[" + fileName + "]";
                WebDownload.this.activity.handler.sendMessage(message);
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // Fetched before the path check, on this worker thread rather than the
                        // main one.
                        byte[] data = Util.CreateWebRequest(url, null);
                        String filePath = WebDownload.this.activity.SDPath + "/" + fileName;
                        File file = new File(filePath);
                        // A rejected path returns silently: no success or failure toast follows
                        // the start toast.
                        if (!isInsideFolder(new File(WebDownload.this.activity.SDPath), file)) {
                            return;
                        }
                        // An existing file with the same name is replaced.
                        if (file.exists()) {
                            file.delete();
                        }
                        try {
                            // Creates any folders the name contains; docs/a.pdf creates
                            // SDPath/docs first.
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                            try (FileOutputStream output = new FileOutputStream(file)) {
                                output.write(data, 0, data.length);
                            }
                            Message saved = new Message();
                            saved.what = 2;
                            saved.obj = "保存文件到" + filePath + "成功";
                            WebDownload.this.activity.handler.sendMessage(saved);
                        } catch (Exception ex) {
                            // Any error while writing ends in a failure toast naming the intended
                            // path.
                            Message failed = new Message();
                            failed.what = 2;
                            failed.obj = "保存文件到" + filePath + "失败";
                            WebDownload.this.activity.handler.sendMessage(failed);
                        }
                    }
                }).start();
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
