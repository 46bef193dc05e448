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
    public MainActivity activity;

    public WebDownload(MainActivity activity) {
        this.activity = activity;
    }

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
        final String finalFileName = matcher.find() ? matcher.group(1) : "";
        alertDialog.setTitle("文件下载");
        alertDialog.setMessage("是否保存文件" + finalFileName + "?");
        alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                Message message = new Message();
                message.what = 2;
                message.obj = "下载中...[" + finalFileName + "]";
                WebDownload.this.activity.handler.sendMessage(message);
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        byte[] data = Util.CreateWebRequest(url, null);
                        String swiftFile = WebDownload.this.activity.SDPath + "/" + finalFileName;
                        File file = new File(swiftFile);
                        if (!isInsideFolder(new File(WebDownload.this.activity.SDPath), file)) {
                            return;
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                        try {
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                            try (FileOutputStream mFile = new FileOutputStream(file)) {
                                mFile.write(data, 0, data.length);
                            }
                            Message message2 = new Message();
                            message2.what = 2;
                            message2.obj = "保存文件到" + swiftFile + "成功";
                            WebDownload.this.activity.handler.sendMessage(message2);
                        } catch (Exception ex) {
                            Message message3 = new Message();
                            message3.what = 2;
                            message3.obj = "保存文件到" + swiftFile + "失败";
                            WebDownload.this.activity.handler.sendMessage(message3);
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
