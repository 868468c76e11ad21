/*
 * Hosts the site in one full-screen WebView and links it to the device. Navigation to the site's
 * own host stays in the view, while other hosts and schemes go to outside apps; popups are caught
 * by a throwaway view and routed the same way. Files shared into the app wait in the shared list
 * until the page, told by a 'raldevio-share' event, reads them through the RaldevioApp bridge, and
 * requests to the __device path are answered from that list. Downloads split three ways by URL
 * scheme, and blob and data downloads both end in Bridge.save.
 */
package co.raldevio.workspace;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Parsed once; every same-site check compares a host with it exactly, so a subdomain or a URI
     * with no host counts as outside.
     */
    private static final String HOST = Uri.parse("https://inbox.example/").getHost();
    /**
     * Request code that ties the chooser's result in onActivityResult back to the waiting picking
     * callback.
     */
    private static final int PICK_FILES = 7;

    private WebView web;
    /**
     * Callback of the page's current file input; at most one is held, and it is answered once with
     * the chosen URIs or null.
     */
    private ValueCallback<Uri[]> picking;
    private Updater updater;
    // device-bridge pairing token + share state
    private final String deviceToken = Long.toHexString(new SecureRandom().nextLong() | 0x8000000000000000L)
            + Long.toHexString(new SecureRandom().nextLong() | 0x8000000000000000L);
    /**
     * URIs of the pending share, refilled by takeShare and read by the __device interceptor and
     * shareInfo.
     */
    private final java.util.List<Uri> shared = new java.util.ArrayList<>();
    /**
     * EXTRA_TEXT of the last share, or empty when it had none.
     */
    private String sharedText = "";
    private boolean shareOffered = true; // true once the page has taken the share (or none is pending)

    /**
     * The bridge and both clients are installed before loadUrl or restoreState, so the first page
     * already has window.RaldevioApp and its navigations already pass through openOutside.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        updater = new Updater(this);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#F5F6F8"));
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Both settings are needed for window.open and target=_blank to reach onCreateWindow
        // below.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // mark the embed in the user agent
        s.setUserAgentString(s.getUserAgentString() + " RaldevioApp/" + BuildConfig.VERSION_NAME);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The bridge is injected into every page this view loads; its methods run on a WebView
        // background thread, which is why several of them post to runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "RaldevioApp");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true cancels the load in this view, and openOutside is true for each
                // URI it hands to another app.
                return openOutside(req.getUrl());
            }
            // serve the user's own files only to the page itself over the private __device path
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning null lets the WebView fetch the request over the network as usual.
                if (!HOST.equals(u.getHost())) return null;
                java.util.List<String> seg = u.getPathSegments();
                // Only paths of exactly four segments starting with __device are intercepted; the
                // token is always 32 hex characters, since setting the top bit of each random long
                // makes toHexString give 16 digits.
                if (seg.size() != 4 || !"__device".equals(seg.get(0))) return null;
                // the pairing token gates file access; a wrong token gets an empty request
                if (!deviceToken.equals(seg.get(1)))
                    return Device.serve(MainActivity.this, "", "", shared);
                // With a matching token, the last two segments go to Device.serve together with
                // the shared list.
                return Device.serve(MainActivity.this, seg.get(2), seg.get(3), shared);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Only a failed main frame swaps in the offline screen; failed images or scripts
                // leave the page as it is.
                if (req.isForMainFrame()) showOffline();
            }
            // whenever a page finishes (cold start OR in-app navigation) tell it about
            // a pending share; no-op when no share is pending
            @Override public void onPageFinished(WebView v, String url) {
                // shareOffered stays false until the page calls shareTaken, so the event repeats
                // on each finished load until then.
                if (!shareOffered) tellPageShared();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // A chooser still open from an earlier input is answered with null first, so its
                // callback is not left waiting once replaced.
                if (picking != null) picking.onReceiveValue(null);
                picking = cb;
                Intent go = params.createIntent();
                // CATEGORY_OPENABLE limits the pickers to URIs that can be opened as streams.
                go.addCategory(Intent.CATEGORY_OPENABLE);
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    go.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try { startActivityForResult(Intent.createChooser(go, "Choose a file"), PICK_FILES); }
                catch (ActivityNotFoundException e) { picking = null; return false; }
                return true;
            }

            // popups load in a throwaway webview; its first navigation opens outside
            // or in the main webview
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message result) {
                // temp is never attached to a layout; it only catches the popup's first
                // navigation.
                WebView temp = new WebView(MainActivity.this);
                temp.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView t, WebResourceRequest req) {
                        Uri u = req.getUrl();
                        // A same-site popup URL loads in the main view instead of a new window;
                        // anything else is handed off by openOutside.
                        if (!openOutside(u)) web.loadUrl(u.toString());
                        t.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(temp);
                result.sendToTarget();
                return true;
            }
        });

        // downloads: http(s) via DownloadManager, blob: via the page (which holds them), data: in-process
        web.setDownloadListener((url, ua, disposition, mime, len) -> download(url, ua, disposition, mime));

        // a shared file takes over the cold start; otherwise a warm relaunch keeps its
        // state, a deep link opens its page, anything else opens the inbox
        boolean sharedCold = takeShare(getIntent());
        // Example: after rotation with no share, state is set and the history comes back; a fresh
        // launch from a share loads the messages view, where onPageFinished raises the share
        // event.
        if (state != null && !sharedCold) {
            web.restoreState(state);
        } else {
            web.loadUrl(sharedCold ? "https://inbox.example/#/messages"
                : startUrl(getIntent()));
        }
        // The updater sees the launch intent here, as it sees later ones in onNewIntent.
        updater.onIntent(getIntent());
        updater.greet();

        // ask once for notifications (Android 13+) and surface the device push token
        Push.start(this, web);
    }

    @Override protected void onResume() {
        super.onResume();
        updater.onResume();
    }

    /**
     * Empty when the package is not installed, and installedApps passes that empty string on as it
     * is.
     */
    private String versionOf(String pkg) {
        try { return getPackageManager().getPackageInfo(pkg, 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    // a site URL from the intent, else the inbox
    private String startUrl(Intent i) {
        Uri d = i != null ? i.getData() : null;
        return (d != null && HOST.equals(d.getHost())) ? d.toString() : "https://inbox.example/";
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The order matters: the updater goes first, then a share, then a plain link.
        if (updater.onIntent(intent)) return; // handled by the updater, nothing else
        // The page is already loaded, so no page finish will follow and the event has to be raised
        // here.
        if (takeShare(intent)) { tellPageShared(); return; }
        // An intent with neither data nor a share changes nothing.
        if (intent.getData() != null) web.loadUrl(startUrl(intent));
    }

    // tell the loaded page that a share is waiting
    private void tellPageShared() {
        // The event carries no data; the page reads the share itself through shareInfo.
        web.evaluateJavascript(
            "window.dispatchEvent(new Event('raldevio-share'))", null);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] granted) {
        super.onRequestPermissionsResult(req, perms, granted);
        // Only the media permission answer is forwarded, as a bare event; the page rereads the
        // state through mediaPermission.
        if (req == Device.MEDIA_PERM) // media permission answered — let the page know
            web.evaluateJavascript("window.dispatchEvent(new Event('raldevio-media-perm'))", null);
    }

    // true = opened outside the app; false = let the caller load it normally
    private boolean openOutside(Uri u) {
        // A URI without a scheme is treated as having an empty one, so it falls through to
        // ACTION_VIEW.
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        boolean webLink = ("https".equals(scheme) || "http".equals(scheme)) && HOST.equals(u.getHost());
        if (webLink) return false;                       // our own pages stay in the app
        if ("blob".equals(scheme) || "data".equals(scheme) || "about".equals(scheme)) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
        }
        // true even when no app could open it, so the WebView still does not load the link itself.
        return true;                                      // external link opened outside
    }

    private void download(String url, String ua, String disposition, String mime) {
        // guessFileName uses the Content-Disposition first, then the URL and the MIME type.
        String name = URLUtil.guessFileName(url, disposition, mime);
        if (url.startsWith("blob:")) {                    // only the page can read blob URLs
            // The page fetches the blob, reads it as a data URL and passes save only the base64
            // part after the comma; name and mime pass through q so they sit inside JS strings.
            String js = "(async()=>{try{const b=await (await fetch('" + url + "')).blob();"
                + "const r=new FileReader();"
                + "r.onload=()=>RaldevioApp.save(r.result.split(',')[1]," + q(name) + ",b.type||" + q(mime) + ");"
                + "r.readAsDataURL(b);}catch(e){RaldevioApp.fail(String(e))}})()";
            web.evaluateJavascript(js, null);
            return;
        }
        if (url.startsWith("data:")) {                    // inline data URL — in-process
            // Example: data:text/plain,a%20b has a header without ;base64, so a%20b is
            // percent-decoded to "a b" and then base64-encoded, and save gets base64 in both
            // cases.
            int comma = url.indexOf(',');
            String data = url.substring(comma + 1);       // percent-encoded unless marked ;base64
            if (!url.substring(0, comma).endsWith(";base64"))
                data = Base64.encodeToString(Uri.decode(data).getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
            // save is called directly on this thread rather than through the page.
            new Bridge().save(data, name, mime);
            return;
        }
        // http(s) — DownloadManager, sent with the same session cookie
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // DownloadManager does not share the WebView's cookie store, so the cookies and the page's
        // user agent are copied in as headers.
        req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        req.addRequestHeader("User-Agent", ua);
        req.setMimeType(mime);
        req.setTitle(name);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        Toast.makeText(this, "Downloading " + name, Toast.LENGTH_SHORT).show();
    }

    private static String q(String s) {
        // Wraps s as a single-quoted JS literal, escaping backslashes before quotes so the added
        // escapes are not doubled; null becomes ''. Example: it's becomes 'it\'s'.
        return "'" + (s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'")) + "'";
    }

    private void showOffline() {
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
            + "<body style=\"font-family:sans-serif;background:#0E1A2B;color:#fff;display:flex;"
            + "flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0;"
            + "text-align:center;padding:24px\"><h2 style='margin:0 0 8px'>No connection</h2>"
            + "<p style='opacity:.8;margin:0 0 20px'>Check your internet, then try again.</p>"
            + "<button onclick=\"location.href='https://inbox.example/'\" style=\"font-size:16px;"
            + "padding:12px 28px;border:0;border-radius:12px;background:#E8860F;color:#fff\">Try again</button>"
            + "</body></html>";
        // The site URL serves as both base and history URL, so the offline page has the site's
        // origin.
        web.loadDataWithBaseURL("https://inbox.example/", html, "text/html", "utf-8", "https://inbox.example/");
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Only answers a pending chooser; every other result goes to super.
        if (req == PICK_FILES && picking != null) {
            Uri[] result = null;
            if (res == RESULT_OK && data != null) {
                // A multi-select result comes as ClipData and a single pick may come only as
                // getData; three files give a three-element array, while cancel leaves result
                // null.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    result = new Uri[n];
                    for (int i = 0; i < n; i++) result[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    result = new Uri[] { data.getData() };
                }
            }
            picking.onReceiveValue(result);
            // Cleared after answering, so the callback is used only once.
            picking = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override public void onBackPressed() {
        // give the page first look, then web history
        web.evaluateJavascript("window.raldevioBack ? raldevioBack() : false", r -> {
            if ("true".equals(r)) return;
            if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
        });
    }

    // the page's window.RaldevioApp: it hands finished downloads to the app to write to Downloads,
    // and reaches the app's other services
    private class Bridge {
        /**
         * Called from page script and from download(); on API 29 and up it inserts a MediaStore
         * Downloads entry, and below that it writes to the app's own external Downloads directory.
         * Any exception, including bad base64, ends in fail.
         */
        @android.webkit.JavascriptInterface
        public void save(String base64, String name, String mime) {
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    // A missing or empty MIME type falls back to a generic binary type.
                    v.put(MediaStore.Downloads.MIME_TYPE, mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                    Uri to = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(to)) { os.write(data); }
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File out = new File(dir, name);
                    // A name such as ../x resolves outside dir, so it raises IOException and ends
                    // in fail.
                    if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                        throw new java.io.IOException("Invalid file name");
                    try (java.io.OutputStream os = new java.io.FileOutputStream(out)) { os.write(data); }
                }
                // Posted to the UI thread because bridge calls arrive on a background thread.
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saved " + name + " to Downloads", Toast.LENGTH_SHORT).show());
            } catch (Exception e) { fail(e.getMessage()); }
        }
        @android.webkit.JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }
        @android.webkit.JavascriptInterface
        public String pushToken() { return Push.token(MainActivity.this); }
        @android.webkit.JavascriptInterface
        public String installedApps() {
            JSONObject o = new JSONObject();
            try {
                // Each value is the installed versionName or an empty string; for example, mail is
                // "" when that app is absent.
                o.put("workspace", versionOf("co.raldevio.workspace"));
                o.put("mail", versionOf("co.raldevio.mail"));
            } catch (JSONException ignored) { }
            return o.toString();
        }
        // launch another Raldevio app
        @android.webkit.JavascriptInterface
        public void openApp(String which) {
            // Only the two known names map to packages; any other name, or a package with no
            // launcher entry, launches nothing.
            String to = "mail".equals(which) ? "co.raldevio.mail"
                : "workspace".equals(which) ? "co.raldevio.workspace" : "";
            Intent launch = to.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(to);
            if (launch != null) runOnUiThread(() -> startActivity(launch));
        }
        // media-attach picker — permission state and a page of media
        @android.webkit.JavascriptInterface
        public String mediaPermission() { return Device.permission(MainActivity.this); }
        @android.webkit.JavascriptInterface
        public String media(int offset, int limit) { return Device.list(MainActivity.this, offset, limit); }
        // device-bridge: pairing token, and files handed to this app via share
        @android.webkit.JavascriptInterface
        public String deviceToken() { return deviceToken; }
        @android.webkit.JavascriptInterface
        public String shareInfo() { return shareOffered ? "{}" : Device.shareInfo(MainActivity.this, shared, sharedText); }
        @android.webkit.JavascriptInterface
        public void shareTaken() { shareOffered = true; }
        @android.webkit.JavascriptInterface
        public void checkForUpdates() { runOnUiThread(() -> updater.check(true)); }
        @android.webkit.JavascriptInterface
        public void fail(String msg) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Couldn't save the file.", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The WebView's history goes into the bundle that onCreate later passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    /**
     * Writes cookies to storage so the session outlives this process, including for NoteAction,
     * which reads them without the activity.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    // a SEND / SEND_MULTIPLE intent's files and text become the pending share; false for any other
    private boolean takeShare(Intent i) {
        boolean many = Intent.ACTION_SEND_MULTIPLE.equals(i.getAction());
        if (!many && !Intent.ACTION_SEND.equals(i.getAction())) return false;
        // Each share replaces the previous one, whether it carries files, text or neither.
        shared.clear();
        if (many) {
            java.util.List<Uri> files = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (files != null) shared.addAll(files);
        } else {
            Uri file = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (file != null) shared.add(file);
        }
        CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        sharedText = text == null ? "" : text.toString();
        // A share counts as pending even with no file and no text, so the page is still told.
        shareOffered = false;
        return true;
    }
}
