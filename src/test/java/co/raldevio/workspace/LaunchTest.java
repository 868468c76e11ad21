package co.raldevio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Also the README's start command: launches the app as Android does and prints what it loaded. */
    @Test public void launchOpensTheInbox() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(web(a));
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        assertEquals("https://inbox.example/", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("RaldevioApp"));
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" RaldevioApp/1.1.14"));
    }
}
