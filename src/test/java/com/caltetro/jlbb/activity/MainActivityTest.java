/*
 * Robolectric tests that start MainActivity against a local HTTP server started once per class on
 * a temporary folder. Each test fills that folder with what the site should serve, then checks
 * what the activity loads, asks for, saves or starts. The folder and URL are static and shared by
 * every test, so noOffer removes update.txt before each test and settle joins the app's background
 * threads after it, keeping one test's update check or download from leaking into the next.
 */
package com.caltetro.jlbb.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltetro.jlbb.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Folder served as the site's root; tests write files into it through serve.
     */
    private static Path site;
    private static String siteUrl;

    // one stand-in site for the whole class: MainActivity reads siteUrl once
    @BeforeClass
    public static void startSite() throws IOException {
        site = Files.createTempDirectory("site");
        Files.createDirectories(site.resolve("files"));
        // Port 0 lets the system pick a free port. The trailing slash lets paths such as
        // files/a.apk be appended directly.
        siteUrl = "http://127.0.0.1:" + SiteServer.start(site, 0).getAddress().getPort() + "/";
        System.setProperty("siteUrl", siteUrl);
    }

    @Before
    public void noOffer() throws IOException {
        // With no update.txt, the update check gets a 404, so only tests that serve the file see
        // an update offer.
        Files.deleteIfExists(site.resolve("update.txt"));
    }

    @After
    public void settle() throws InterruptedException {
        Launch.settle();
    }

    /**
     * Returns the exact UTF-8 bytes written, so tests can compare a saved copy byte for byte.
     */
    private static byte[] serve(String path, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(site.resolve(path), bytes);
        return bytes;
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    // presses the latest dialog's positive button and lets what it starts end
    private static void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
    }

    @Test
    public void startLoadsSiteAndShowsLoadingFrameWhilePageLoads() {
        MainActivity activity = Launch.start(true);
        WebView web = web(activity);
        assertEquals(siteUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing first checks that the frame is hidden after a load completes, before toggling
        // it through the start and finish callbacks of the WebViewClient that the activity set.
        client.onPageFinished(web, siteUrl);
        assertEquals(View.GONE, activity.loadingFrame.getVisibility());
        client.onPageStarted(web, siteUrl, null);
        assertEquals(View.VISIBLE, activity.loadingFrame.getVisibility());
        client.onPageFinished(web, siteUrl);
        assertEquals(View.GONE, activity.loadingFrame.getVisibility());
    }

    // answers the activity's pending permission request as the system does
    private static void answer(MainActivity activity, String[] permissions, int[] results) {
        // The pending permission request shows up as the next activity started for result.
        // Replying with the names and results extras is how the activity receives the answer; 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void storageIsAskedForUntilAllowedOrNotToBeAskedBeforeTheSiteLoads() {
        // denied with don't ask again: no more asking, the site loads without storage
        MainActivity activity = Launch.start(false);
        // Rationale is false by default, so both denials count as don't ask again. No new request
        // follows, and the site still loads.
        answer(activity, new String[]{WRITE, READ}, new int[]{-1, -1});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(siteUrl, shadowOf(web(activity)).getLastLoadedUrl());

        activity = Launch.start(false);
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{WRITE, READ}, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(web(activity)).getLastLoadedUrl());

        // A rationale on READ means the user may still be asked. Granting WRITE but denying READ
        // must lead to a new request for READ alone, with the site still not loaded.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        answer(activity, new String[]{WRITE, READ}, new int[]{0, -1});
        assertArrayEquals(new String[]{READ}, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(web(activity)).getLastLoadedUrl());

        answer(activity, new String[]{READ}, new int[]{0});
        assertEquals(siteUrl, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void updateAboveVersionIsOfferedSavedAndInstalled() throws Exception {
        // The first line is the version and the rest is the message. The test expects 1001 to be
        // offered and, in the next test, 1000 not to be.
        serve("update.txt", "1001\n修复了一些问题");
        byte[] a = serve("files/a.apk", "apk a");
        byte[] b = serve("files/b.apk", "apk b");
        MainActivity activity = Launch.start(true);
        // Lets the update-check thread finish and run what it posted to the main looper, which is
        // where the dialog comes from.
        Launch.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle());
        assertEquals("修复了一些问题", shadowOf(dialog).getMessage());

        confirm();
        // The test expects the update dialog to stay open after its button is pressed.
        assertTrue(dialog.isShowing());
        assertArrayEquals(a, Files.readAllBytes(new File(activity.SDPath, "a.apk").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(activity.SDPath, "b.apk").toPath()));
        Set<Uri> installed = new HashSet<>();
        // Drains every started activity. Comparing as a set ignores the order in which the two
        // installs were started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            installed.add(intent.getData());
        }
        assertEquals(Set.of(Uri.fromFile(new File(activity.SDPath + "/a.apk")), Uri.fromFile(new File(activity.SDPath + "/b.apk"))), installed);
    }

    @Test
    public void updateNotAboveVersionShowsNoDialog() throws Exception {
        serve("update.txt", "1000\n没有新版本");
        Launch.start(true);
        Launch.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateFileLeadingOutOfSDPathIsNeitherSavedNorInstalled() throws Exception {
        serve("files/a.apk", "apk a");
        MainActivity activity = Launch.start(true);
        Message message = new Message();
        message.what = 0;
        // The message is built by hand with a name containing "../" and posted straight to the
        // handler, because the server only lists real file names from files/.
        message.obj = new JSONObject("{\"version\":1001,\"msg\":\"更新\",\"files\":[{\"name\":\"../x.apk\",\"url\":\"" + siteUrl + "files/a.apk\"}]}");
        activity.handler.sendMessage(message);
        Launch.settle();
        confirm();
        // The file would land in SDPath's parent if the name were joined to the folder unchecked.
        assertFalse(new File(new File(activity.SDPath).getParentFile(), "x.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadAskedForIsSavedUnderSDPathOnly() throws Exception {
        byte[] content = serve("doc.txt", "文档内容");
        MainActivity activity = Launch.start(true);
        DownloadListener listener = shadowOf(web(activity)).getDownloadListener();
        // The file name is taken from the Content-Disposition value, and the dialog message
        // repeats it.
        listener.onDownloadStart(siteUrl + "doc.txt", "", "attachment; filename=\"doc.txt\"", "text/plain", content.length);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("文件下载", dialog.getTitle());
        assertEquals("是否保存文件doc.txt?", dialog.getMessage());
        confirm();
        assertArrayEquals(content, Files.readAllBytes(new File(activity.SDPath, "doc.txt").toPath()));
        assertEquals("保存文件到" + activity.SDPath + "/doc.txt成功", ShadowToast.getTextOfLatestToast());

        // The same download asks to save to "../out.txt"; after confirming, nothing may appear
        // beside SDPath.
        listener.onDownloadStart(siteUrl + "doc.txt", "", "attachment; filename=\"../out.txt\"", "text/plain", content.length);
        confirm();
        assertFalse(new File(new File(activity.SDPath).getParentFile(), "out.txt").exists());
    }

    @Test
    public void uploadPicksAFileForThePageOrNone() {
        MainActivity activity = Launch.start(true);
        WebView web = web(activity);
        List<Uri[]> received = new ArrayList<>();
        // received::add acts as the page's ValueCallback, so each answer is recorded in order and
        // received.get(n) is the nth one.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILE_UPLOAD_REQUEST, picker.requestCode);

        Uri uri = Uri.parse("content://media/external/file/1");
        // A picked file comes back as the result's data URI and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(new Uri[]{uri}, received.get(0));

        // a cancelled picker answers the page with no file, so its field works again
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, null);
        // A cancelled picker returns no data intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }
}
