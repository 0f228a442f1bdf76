/*
 * Launches the activity under Robolectric and checks how it hosts the portal page in its WebView.
 * At launch the page is loaded with JavaScript on and all three bridges registered. Later tests
 * drive the WebView's clients, the retry button, the back key, a rotation and a location prompt,
 * each checking one behaviour. Most of them check it through what the WebView shadow recorded,
 * such as the last loaded URL or how many times goBack was called.
 */
package com.lorvefen.riva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Starts the app: Lorvefen as Robolectric launches it, and what it does
@RunWith(RobolectricTestRunner.class)
public class LorvefenTest {
    /**
     * The address loaded at launch and on retry, and the site that the link tests measure other
     * hosts against.
     */
    private static final String PORTAL = "https://portal.example/";
    private ActivityController<Lorvefen> controller;
    private Lorvefen activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(Lorvefen.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_webview);
        shadowWebView = shadowOf(webView);
    }

    /**
     * The WebView and the error views are shown in turn: when shown is true the WebView must be
     * GONE and both the message and retry button VISIBLE, and when false the reverse.
     */
    private void assertErrorShown(boolean shown) {
        int error = shown ? View.VISIBLE : View.GONE;
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.main_webview).getVisibility());
        assertEquals(error, activity.findViewById(R.id.text_error_connecting_to_server).getVisibility());
        assertEquals(error, activity.findViewById(R.id.button_try_connecting_again).getVisibility());
    }

    @Test
    public void launchLoadsThePortalWithItsBridges() {
        assertErrorShown(false);
        assertEquals(PORTAL, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("AndroidUDPListener") instanceof UDPMulticastListener);
        assertTrue(shadowWebView.getJavascriptInterface("AndroidBLEListener") instanceof BluetoothLEListener);
        assertTrue(shadowWebView.getJavascriptInterface("AndroidUDPSender") instanceof UDPSender);
    }

    @Test
    public void onlyAHostLookupErrorShowsTheRetryButton() {
        // A timeout leaves the page in place; only a failed host lookup switches to the error
        // views.
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", PORTAL);
        assertErrorShown(false);

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PORTAL);
        assertErrorShown(true);
    }

    @Test
    public void retryLoadsThePortalAgainAndShowsItWhenItLoads() {
        WebViewClient failed = shadowWebView.getWebViewClient();
        failed.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PORTAL);
        // Loading another page first means the portal URL seen below can only come from the retry.
        webView.loadUrl("about:blank");
        shadowWebView.performSuccessfulPageLoadClientCallbacks();

        activity.findViewById(R.id.button_try_connecting_again).performClick();
        assertEquals(PORTAL, shadowWebView.getLastLoadedUrl());
        // A retry installs a new WebViewClient rather than reusing the one that failed.
        assertNotSame(failed, shadowWebView.getWebViewClient());
        // The error views are hidden only once the main looper runs the page-load callbacks.
        ShadowLooper.idleMainLooper();
        assertErrorShown(false);
    }

    @Test
    public void onlyLinksOffThePortalOpenTheBrowser() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Returning false lets the WebView load the page itself instead of handing it on.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "page"));
        // A subdomain in mixed case still counts as the portal, so hosts must be compared without
        // regard to case.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.Portal.example/"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // This host ends in the portal's name but isn't a subdomain of it, so it goes to the
        // browser; a plain suffix match would keep it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notportal.example/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://notportal.example/", browser.getDataString());
    }

    @Test
    public void backGoesBackInTheWebViewThenClosesTheApp() {
        // With history, back is consumed by going back one page and the activity stays open.
        shadowWebView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        // With no history, the full down and up press closes the activity, and goBack is not
        // called again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationNotifiesThePage() {
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        // The page receives Android's numeric orientation constant, which is 2 for landscape.
        assertEquals("javascript:notifyDeviceOrientationChanged('2')", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void theLocationPromptIsGranted() {
        // A one-element array lets the lambda record the answer, since a captured local can't be
        // assigned.
        boolean[] granted = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted[0] = allow;
        // The prompt is for the portal's origin and must be answered with allow set to true.
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL, callback);
        assertTrue(granted[0]);
    }
}
