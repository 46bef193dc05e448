package com.caltetro.jlbb.activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.webkit.WebView;

import com.caltetro.jlbb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The host's part: starts MainActivity under Robolectric as the system does and prints what the screen shows.
// Run: mvn test -Dtest=Launch -DsiteUrl=<site>
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static MainActivity start(boolean storageAllowed) {
        if (storageAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // lets the app's own threads (update check, downloads) end, 10 s at most each, then runs what they posted
    static void settle() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) {
                thread.join(10000);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = start(true);
        settle();
        System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("对话框: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }
}
