/*
 * Drives MainActivity's WebView handling through its Robolectric shadows: each test launches its
 * own activity, then calls the WebView client, chrome client, download listener or RaldevioApp
 * bridge as the page or Android would, and checks the loaded URL, evaluated JavaScript, started
 * intents, toasts or bridge answers.
 */
package co.raldevio.workspace;

import static co.raldevio.workspace.TestApp.call;
import static co.raldevio.workspace.TestApp.launch;
import static co.raldevio.workspace.TestApp.page;
import static co.raldevio.workspace.TestApp.request;
import static co.raldevio.workspace.TestApp.view;
import static co.raldevio.workspace.TestApp.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The page's jobs in MainActivity; each test plays the page's (and Android's) part. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Recreating the activity must reload the entry the user last reached rather than the deep
     * link it was launched with, so the pushed history entry is what the assertion expects.
     */
    @Test public void warmRelaunchRestoresThePage() {
        ActivityController<MainActivity> c = launch(view("https://inbox.example/#/mail/5"));
        page(c.get()).pushEntryToHistory("https://inbox.example/#/mail/8");   // the user moved on
        c.recreate();
        assertEquals("https://inbox.example/#/mail/8", page(c.get()).getLastLoadedUrl());
    }

    @Test public void deepLinksOpenTheirPageColdAndWarm() {
        ActivityController<MainActivity> c = launch(view("https://inbox.example/#/mail/5"));
        assertEquals("https://inbox.example/#/mail/5", page(c.get()).getLastLoadedUrl());
        c.newIntent(view("https://inbox.example/#/mail/6"));
        assertEquals("https://inbox.example/#/mail/6", page(c.get()).getLastLoadedUrl());
        // A VIEW link to another host is not opened as given; the page falls back to the inbox
        // root.
        c.newIntent(view("https://elsewhere.example/#/mail/7"));
        assertEquals("https://inbox.example/", page(c.get()).getLastLoadedUrl());
    }

    @Test public void siteLinksStayOthersOpenOutside() {
        MainActivity a = launch(null).get();
        WebViewClient client = page(a).getWebViewClient();
        // true from shouldOverrideUrlLoading means the app took the link itself, so the inbox link
        // returns false and stays in the WebView while the other host returns true and goes out as
        // ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("https://inbox.example/#/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("https://news.example/a", true)));
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/a", outside.getDataString());

        // a popup's first navigation: the site's own page loads in the main view, another opens outside
        assertEquals("https://inbox.example/#/y", popupGoesTo(a, "https://inbox.example/#/y"));
        // This popup points off-site, so the main view keeps the address from the previous popup
        // and the off-site URL is started as an activity.
        assertEquals("https://inbox.example/#/y", popupGoesTo(a, "https://x.example/"));
        assertEquals("https://x.example/", shadowOf(a).getNextStartedActivity().getDataString());

        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, which
        // is how a mailto link with no handler reaches the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("mailto:a@b.example", true)));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    private static String popupGoesTo(MainActivity a, String url) {
        // Plays WebView's popup handshake: the chrome client must put a new WebView on the
        // transport in the message and return true, and that view's client then decides on the
        // popup's first URL.
        Message m = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport t = web(a).new WebViewTransport();
        m.obj = t;
        assertTrue(page(a).getWebChromeClient().onCreateWindow(web(a), false, true, m));
        shadowOf(t.getWebView()).getWebViewClient().shouldOverrideUrlLoading(t.getWebView(), request(url, true));
        return page(a).getLastLoadedUrl();
    }

    @Test public void mainFrameErrorShowsOffline() {
        MainActivity a = launch(null).get();
        // A failed subresource (isForMainFrame false) must not replace the page; only the
        // main-frame failure loads the offline HTML through loadDataWithBaseURL.
        page(a).getWebViewClient().onReceivedError(web(a), request("https://inbox.example/img.png", false), null);
        assertNull(page(a).getLastLoadDataWithBaseURL());
        page(a).getWebViewClient().onReceivedError(web(a), request("https://inbox.example/", true), null);
        String html = page(a).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("No connection") && html.contains("Try again"));
    }

    @Test public void fileInputGetsPickedFilesOrNull() {
        MainActivity a = launch(null).get();
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");
        // A one-slot array lets the lambda callbacks store the chosen URIs; each callback
        // overwrites it, so a cancel replaces the previous pick with null.
        Uri[][] got = new Uri[1][];
        // several files
        page(a).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, chooser(true));
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The started intent wraps the picker in EXTRA_INTENT, and MODE_OPEN_MULTIPLE must turn on
        // EXTRA_ALLOW_MULTIPLE there.
        Intent picker = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // Several files come back as ClipData items and one file as the result's data URI; both
        // forms must reach the callback as a Uri array in their order.
        picked.setClipData(new ClipData("files", new String[] { "*/*" }, new ClipData.Item(one)));
        picked.getClipData().addItem(new ClipData.Item(two));
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] { one, two }, got[0]);
        // one file
        page(a).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, chooser(false));
        asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] { one }, got[0]);
        // cancelled
        page(a).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, chooser(false));
        asked = shadowOf(a).getNextStartedActivityForResult();
        // On cancel the callback must still be called, with null.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    private static WebChromeClient.FileChooserParams chooser(boolean many) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return many ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test public void downloadsReachDownloads() throws Exception {
        MainActivity a = launch(null).get();
        // The session cookie set here for the inbox must be copied onto the DownloadManager
        // request as a Cookie header.
        CookieManager.getInstance().setCookie("https://inbox.example/", "sid=abc");
        // http(s): DownloadManager, with the session cookie
        page(a).getDownloadListener().onDownloadStart("https://inbox.example/files/7",
            "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager.Request r = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("report.pdf", shadowOf(r).getTitle());
        assertTrue(shadowOf(r).getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/report.pdf"));

        // data: decoded in-process and written to Downloads
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(   // the first row inserted gets id 1
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        // A data: URL is not given to DownloadManager; its base64 payload is decoded in the app
        // and written into the row inserted into MediaStore.Downloads, captured by the stream
        // registered above.
        page(a).getDownloadListener().onDownloadStart("data:text/plain;base64,aGVsbG8=", "UA", null, "text/plain", 5);
        assertEquals("hello", saved.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(" to Downloads"));

        // blob: the page reads it and hands it to the bridge that the app registered
        page(a).getDownloadListener().onDownloadStart("blob:https://inbox.example/9f1c", "UA", null, "image/png", 5);
        // A blob: URL can only be read inside the page, so the app injects JavaScript that fetches
        // it and reports back through RaldevioApp.save or RaldevioApp.fail.
        String js = page(a).getLastEvaluatedJavascript();
        assertTrue(js.contains("fetch('blob:https://inbox.example/9f1c')") && js.contains("RaldevioApp.save(")
            && js.contains("RaldevioApp.fail("));

        // Text that is not valid base64 must end in a toast rather than an exception.
        call(a, "save", "not base64 %%%", "x.bin", "");
        assertEquals("Couldn't save the file.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backAsksThePageThenHistoryThenLeaves() {
        MainActivity a = launch(null).get();
        a.onBackPressed();
        // Back first asks the page through raldevioBack; a callback value of "true" means the page
        // handled it and nothing more happens.
        assertEquals("window.raldevioBack ? raldevioBack() : false", page(a).getLastEvaluatedJavascript());
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        page(a).setCanGoBack(true);
        a.onBackPressed();
        // When the page answers false, WebView history is used while it can go back, and only with
        // no history left is the task moved to the back.
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page(a).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        page(a).setCanGoBack(false);
        a.onBackPressed();
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test public void bridgeAnswersAndOpensApps() throws Exception {
        MainActivity a = launch(null).get();
        assertEquals("1.1.14", call(a, "version"));
        // Each known app is reported with its version, an empty string when not installed; mail
        // answers with this app's own version.
        assertEquals("{\"workspace\":\"\",\"mail\":\"1.1.14\"}", call(a, "installedApps"));
        PackageInfo workspace = new PackageInfo();
        workspace.packageName = "co.raldevio.workspace";
        workspace.versionName = "2.0.1";
        shadowOf(a.getPackageManager()).installPackage(workspace);
        assertEquals("{\"workspace\":\"2.0.1\",\"mail\":\"1.1.14\"}", call(a, "installedApps"));

        // An app name the bridge does not know starts nothing, while mail starts MainActivity
        // itself.
        call(a, "openApp", "calendar");
        assertNull(shadowOf(a).getNextStartedActivity());
        call(a, "openApp", "mail");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
