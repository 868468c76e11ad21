/*
 * Helpers for the Robolectric tests: they start MainActivity, reach its WebView and RaldevioApp
 * bridge, fake the WebResourceRequest a page load would carry, and wait for off-main-thread work.
 * Tests use call to act as the page script, then use waitFor until the results reach the main
 * looper.
 */
package co.raldevio.workspace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: starting the app, and playing the page's part. */
final class TestApp {
    /** Starts MainActivity; the notification permission screen that it opens is passed over. */
    static ActivityController<MainActivity> launch(Intent i) {
        // setup() takes the activity through create, start and resume. Clearing what was started
        // during launch means a test's getNextStartedActivity sees only intents started later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(c.get()).clearNextStartedActivities();
        return c;
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static WebView web(MainActivity a) {
        // The WebView is assumed to be the first child of the content frame; the cast fails if
        // another view comes first.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ShadowWebView page(MainActivity a) {
        return shadowOf(web(a));
    }

    /** Calls a method of the RaldevioApp bridge, as the page's script does. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = page(a).getJavascriptInterface("RaldevioApp");
        // Only the name and argument count are matched, so the first declared method that fits is
        // invoked; setAccessible lets a non-public one run as well.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Main-frame status comes from the caller; every fake request is a GET made with a
        // gesture, is never a redirect and has no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Runs the main looper until the app's worker threads have brought about {@code done}. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each of up to 500 rounds runs 10 ms of main-looper time, then sleeps 10 ms so worker
        // threads can progress, which comes to at least 5 s of real waiting. If done is still
        // false afterwards, the assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
