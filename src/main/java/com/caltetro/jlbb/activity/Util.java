package com.caltetro.jlbb.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class Util {
    // body of an HTTP GET of url, sent with the given cookie; null when the request fails
    public static byte[] CreateWebRequest(String url, String cookie) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Cookie", cookie);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // body of an HTTP GET of url as UTF-8 text; "" when the request fails
    public static String GetRequest(String url, String cookie) {
        byte[] data = CreateWebRequest(url, cookie);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    // with false the dialog stays on screen after one of its buttons is pressed
    public static void setCanCloseDialog(DialogInterface dialog, boolean canClose) {
        try {
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, canClose);
        } catch (Exception e) {
        }
    }

    public static void InstallApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
