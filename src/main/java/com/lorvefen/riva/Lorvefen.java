/*
 * Hosts one WebView that loads the portal page and gives its JavaScript three Java bridges: a UDP
 * multicast listener, a BLE scanner and a UDP sender. Listener results come back as Messages on
 * MyHandler and are passed into the page by calling the page's bleCallback or udpCallback
 * functions. Links whose host is not the portal open in the external browser. A host lookup
 * failure swaps the WebView for an error text and a retry button, and resetWebview rebuilds the
 * view from scratch. Orientation changes are reported to the page, and pausing the activity stops
 * UDP listening.
 */
package com.lorvefen.riva;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class Lorvefen extends Activity {

    private WebView myWebView;
    private final boolean DEBUG = true;
    private UDPMulticastListener udpMulticastListener;

    /**
     * Built with the activity, so its no-argument Handler binds to the main thread's Looper;
     * messages sent from listener threads are therefore handled where WebView calls are allowed.
     */
    private MyHandler handler = new MyHandler(this);
    private final String PRODUCTION_URL = "https://portal.example/";
    private final String DEBUG_URL = "file:///android_asset/debug_webview.html";
    /**
     * Both onCreate and resetWebview load this URL.
     */
    String webViewURL = PRODUCTION_URL;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lorvefen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is on only for debuggable builds; the SDK check is needed
            // because this call only exists from KitKat onward.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Must exist before initializeWebView, which registers it as a bridge; onPause stops this
        // same instance.
        this.udpMulticastListener = new UDPMulticastListener(handler);
        this.initializeWebView(webViewURL);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only clears the flag; the receive thread notices within its one-second socket timeout.
        udpMulticastListener.stopListening();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initializeWebView(String url) {
        this.myWebView = findViewById(R.id.main_webview);
        // These names are the global objects the page's JavaScript calls, e.g.
        // AndroidUDPListener.startListening(host, port, period).
        this.myWebView.addJavascriptInterface(this.udpMulticastListener, "AndroidUDPListener");
        this.myWebView.addJavascriptInterface(new BluetoothLEListener(this, handler), "AndroidBLEListener");
        this.myWebView.addJavascriptInterface(new UDPSender(), "AndroidUDPSender");

        this.myWebView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location access to the requesting origin; the final false means the grant
                // is not remembered.
                callback.invoke(origin, true, false);
            }
        });
        this.myWebView.getSettings().setGeolocationDatabasePath(this.getBaseContext().getFilesDir().getPath());
        this.myWebView.getSettings().setAppCacheEnabled(true);
        this.myWebView.getSettings().setDatabaseEnabled(true);
        this.myWebView.getSettings().setDomStorageEnabled(true);
        this.myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Enable Javascript
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        this.myWebView.setWebViewClient(new WebViewClient() {
            // Each client keeps its own flag and never clears it, so after any error
            // onPageFinished stops restoring the view; resetWebview installs a fresh client whose
            // flag starts false.
            private boolean error;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handledExternally = false;
                // If the URL is external, to a different website than portal.example, send it to the default browser
                if (url!= null && !isPortalUrl(url)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    handledExternally = true;
                }
                return handledExternally;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // on host lookup errors turn off the webview, turn on the error message and the Retry button
                this.error = true;
                // Other error codes only set the flag and leave the views as they are.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    findViewById(R.id.main_webview).setVisibility(View.GONE);
                    findViewById(R.id.text_error_connecting_to_server).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_try_connecting_again).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // on success turn on the webview, and turn off the error message and the Retry button
                if (!this.error) {
                    findViewById(R.id.main_webview).setVisibility(View.VISIBLE);
                    findViewById(R.id.text_error_connecting_to_server).setVisibility(View.GONE);
                    findViewById(R.id.button_try_connecting_again).setVisibility(View.GONE);
                }
            }  });

        this.myWebView.loadUrl(url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation goes to the page as a quoted number, e.g. '1' for portrait or '2' for
        // landscape.
        myWebView.loadUrl("javascript:notifyDeviceOrientationChanged('" + newConfig.orientation + "')");
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean handledLocally = true;
        // if the back button is pressed, we move one page back. If there is no page back, we close the app
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            handledLocally = super.onKeyDown(keyCode, event);
        }

        return handledLocally;
    }

    /**
     * Reloads by registering new bridges and a new WebViewClient under the same names and loading
     * webViewURL again.
     */
    public void resetWebview(View view) {
        this.initializeWebView(webViewURL);
    }

    /**
     * Matches the host case-insensitively, either exactly or as a subdomain. The leading dot makes
     * "notportal.example" fail. URLs with no host, such as mailto:, return false and so go to the
     * external browser.
     */
    private static boolean isPortalUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("portal.example") || host.endsWith(".portal.example");
    }

    public static final class MyHandler extends Handler {
        final Lorvefen mParentActivity;
        public MyHandler(Lorvefen activity) {
            mParentActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each sender sets only one key, so usually just one of the two branches runs.
            Bundle bundle = msg.getData();
            String bleDevice = bundle.getString("bleDeviceFound");
            if (bleDevice != null)
                mParentActivity.myWebView.loadUrl("javascript:bleCallback('" + bleDevice + "')");
            String udpMessage = bundle.getString("udpMessage");
            if (udpMessage != null)
                mParentActivity.myWebView.loadUrl("javascript:udpCallback('" + udpMessage + "')");

        }
    }

}
