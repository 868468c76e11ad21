/*
 * Starts MainActivity from a plain ACTION_MAIN intent under Robolectric and checks the WebView it
 * ends with: the inbox address loaded, the RaldevioApp bridge registered, JavaScript and DOM
 * storage switched on, and the app's token appended to the user agent.
 */
package co.raldevio.workspace;

import static co.raldevio.workspace.TestApp.page;
import static co.raldevio.workspace.TestApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Also the README's start command: launches the app as Android does and prints what it loaded. */
    @Test public void launchOpensTheInbox() {
        MainActivity a = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
        System.out.println("WebView loaded: " + page(a).getLastLoadedUrl());
        assertEquals("https://inbox.example/", page(a).getLastLoadedUrl());
        assertNotNull(page(a).getJavascriptInterface("RaldevioApp"));
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getDomStorageEnabled());
        // endsWith leaves the WebView's own default agent free to vary; only the appended app
        // token and its version are pinned.
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" RaldevioApp/1.1.14"));
    }
}
