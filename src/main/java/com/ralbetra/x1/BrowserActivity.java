/*
 * A base activity that hosts the app's page in a full-screen web view and connects it to
 * lifecycle, network, permission and intent events. onCreate runs subclass hooks around a fixed
 * setup: layout, web view clients, keyboard watcher, network tracking and intent handling.
 * Native-to-page calls go through postToApp. Once the bridge reports the page ready, postToApp
 * posts them directly; before that, it parks calls that have an id in a map, one per id, until
 * postQueueToApp flushes the map. Subclasses supply the bridge through createJavascriptInterface
 * and extend behaviour through the protected hooks.
 */
package com.ralbetra.x1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.ralbetra.x1.network.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public abstract class BrowserActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code whose denial is reported to the page; results for every other code are
     * rebroadcast instead.
     */
    protected static final int    MY_PERMISSION_REQUEST_ID = 666;

    public MainWebView webView;
    private AppJavascriptInterface jsInterface;
    private NetworkUtil networkUtil;

    private static final String LOG_TAG = "BrowserActivity";
    private final String layoutUrl      = "file:///android_asset/layout.html";

    private boolean              javascriptIsLoaded = false;
    private boolean              isSdaActive        = false;
    /**
     * Last known connectivity status; onResume compares against it so that an unchanged status is
     * not sent again.
     */
    private int                  currentConnectivityStatus = 0;

    /**
     * Pending page calls keyed by id. A newer call with the same id replaces the older one, so
     * only the latest call per id is sent.
     */
    private final Map<String,Runnable> _forSendToApp    = Collections.synchronizedMap(new ArrayMap<String, Runnable>());
    /**
     * onDestroy notifies these listeners and then clears the list; registerMainEventsListener
     * keeps duplicates out.
     */
    private final ArrayList<OnMainEvents> mainEventsListeners =  new ArrayList<>();

    /**
     * Becomes true when a page load finishes; this class never resets it.
     */
    public Boolean isWebViewPageLoaded(){
        return javascriptIsLoaded;
    }
    public interface OnMainEvents {
        void onAppDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onBeforeCreate(savedInstanceState);

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        ifilter.addAction("android.intent.action.TIME_SET");

        // setContentView must run before setupWebView and the keyboard watcher, because both look
        // up views it creates.
        setFullscreen();
        setContentView(R.layout.activity_browser);

        setupWebView();
        AndroidBug5497Workaround.assistActivity(this);
        // Baseline for the change check in onResume.
        currentConnectivityStatus = NetworkUtil.getConnectivityStatus(this.getApplicationContext());
        networkUtil = new NetworkUtil(this.getApplicationContext());
        processNotifications();
        processActionView();
        registerReceiver(this.networkChangeReceiver, new IntentFilter("networkChange"));

        onAfterCreate(savedInstanceState);
    }

    protected void processNotifications() {

    }

    protected void onAfterCreate(Bundle savedInstanceState) {

    }

    protected void onBeforeCreate(Bundle savedInstanceState) {

    }

    private void processActionView() {
        Intent intent = getIntent();
        handleIntent(intent);
    }

    /**
     * Whether loads with SSL errors are always cancelled.
     */
    protected boolean onReceivedSslErrorAllowCancel() {
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_ID) {
            // Only a denial of the first permission is reported; a grant or an empty result sends
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                postToApp("javascript:window.Gira.AppLifecycleManager.permissionNotify(" + "false)", "permissionNotify");
            }
        } else {
            // Other request codes are sent on as an onRequestPermissionsResult broadcast that
            // carries the code and the grant array.
            broadcastRequestPermissionsResult(this, requestCode, grantResults);
        }
    }

    private static void broadcastRequestPermissionsResult(Context ctx, int code, int[] values) {
        Intent intent = new Intent("onRequestPermissionsResult");
        intent.putExtra("requestCode", code);
        intent.putExtra("grantResults", values);
        ctx.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // An exception skips the remaining teardown steps but is logged, so super.onDestroy still
        // runs.
        try {
            webView.removeAllViews();
            webView.destroy();
            unregisterReceiver(this.networkChangeReceiver);
            networkUtil.unregister();
            for(OnMainEvents listener : mainEventsListeners) {
                listener.onAppDestroy();
            }
            mainEventsListeners.clear();
            onDestroyEx();
        } catch(Exception e) {
            Log.e( LOG_TAG, "onDestroy", e);
        }
        super.onDestroy();
    }

    protected void onDestroyEx() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again whenever the window regains focus.
        if(hasFocus) {
            //enable full screen mode
            setFullscreen();
        }
    }

    @Override
    public void onBackPressed() {
        // The page decides what back means. With no overlay, pop-up or wizard open, it navigates
        // back, or it calls closeApp when it cannot go back; otherwise only the nativeBackPressed
        // notice runs.
        String script = "javascript:window.Gira.AppLifecycleManager.nativeBackPressed();" +
                "if (!window.Gira.overlay.isVisible() && !window.Gira.popUp.isOpen() && !window.Gira.navigation.isWizardOpen()) {" +
                "    if (window.Gira.navigation.canGoBack()) {" +
                "        window.Gira.navigation.goBack();" +
                "    } else {" +
                "        AndroidApp.closeApp()"+
                "    }" +
                "}";
        this.webView.loadUrl(script);
    }

    public void setSdaActive(boolean value){
        this.isSdaActive = value;
    }

    private void setFullscreen() {
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupWebView() {
        webView = findViewById(R.id.mainWebView);
        initializeWebView(webView);
        // Appends the build's version name to the asset page URL as a query parameter.
        String url = layoutUrl + "?version=" + getVersion();
        Log.d(LOG_TAG, url);
        // The load is posted, so it runs after onCreate returns. By then networkUtil exists for
        // onPageFinished, and the settings applied on the next line are in place.
        loadUrlSafe(webView, url);
        setWebViewSetting(webView);
    }

    private void initializeWebView(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
		@Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the app's own page, loaded from its assets, may use the camera or microphone.
                if ("file".equals(request.getOrigin().getScheme())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
		
		@Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
		
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page as loaded for the lifecycle and keyboard handling, and registers
                // network tracking; this runs on every finished load, reloads included.
                javascriptIsLoaded = true;
                networkUtil.register();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // default implementation is to cancel all loads on ssl errors!
                if(onReceivedSslErrorAllowCancel()) {
                    handler.cancel();
                } else {
                    // When a subclass turns cancelling off, errors are still cancelled while SDA
                    // is active and allowed to proceed otherwise.
                    if (isSdaActive) {
                        handler.cancel();
                    } else {
                        handler.proceed();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Map links are handed to the maps app when one can open them. The method returns
                // true either way, so the web view never loads such a URL itself.
                if(url.contains("https://www.google.com/maps/")) {
                    Uri gmmIntentUri = Uri.parse(url);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                    return true;
                }
                return false;
            }
        });

        // With the default createJavascriptInterface this is null, and postToApp then never sees
        // the page as ready.
        jsInterface = createJavascriptInterface(webView);
        onInitializeWebView(webView);
    }

    protected AppJavascriptInterface createJavascriptInterface(WebView webView) {
        return null;
    }

    protected void onInitializeWebView(WebView webView) {

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewSetting(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Together with the line above, this lets pages loaded from file URLs read other files and
        // reach any origin; the main page is itself a file URL.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setTextZoom(100); // Prevent Android from overriding font sizes
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void loadUrlSafe(WebView webView, final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
	
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras returns null when the intent has no extras; the resulting exception is
            // caught and logged.
            Bundle bundle = intent.getExtras();
            try {
                int type = bundle.getInt("type");
                int status = bundle.getInt("status");
                // Connectivity changes update the page; every other network type goes to the
                // onNetworksNotify hook.
                if(type != NetworkUtil.TYPE_CONNECTIVITY) {
                    onNetworksNotify(type, status);
                } else {
                    networkNotify(status);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
        }
    };

    private void sendCurrentNetworkStatus() {
        String jsCall = "javascript:window.Gira.AppLifecycleManager.networkNotify(" + currentConnectivityStatus + ")";
        postToApp(jsCall, "networkNotify");
    }

    protected void onNetworksNotify(int type, int status) {

    }

    public void networkNotify(int status) {
        currentConnectivityStatus = status;
        sendCurrentNetworkStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(javascriptIsLoaded) {
            int newStatus = NetworkUtil.getConnectivityStatus(this.getApplicationContext());
            // The status is sent again only when it differs from the last known value.
            if(newStatus != currentConnectivityStatus) {
                currentConnectivityStatus = newStatus;
                sendCurrentNetworkStatus();
            }

            // Uses the same applicationState id as the pause notice, so if both are queued before
            // the page is ready, only this resume call is sent.
            postToApp("javascript:window.Gira.AppLifecycleManager.comingBackToLife()", "applicationState");
        }
        onResumeEx();
    }

    protected void onResumeEx() {

    }

    @Override
    public void onPause() {
        super.onPause();
        if(javascriptIsLoaded) {
            postToApp("javascript: window.Gira.AppLifecycleManager.goingToBackground()", "applicationState");
        }
        onPauseEx();
    }

    protected void onPauseEx() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
    }

    public void postToApp(Runnable runnable, String id) {
        // Without a bridge, the page is never considered ready.
        boolean isReady = false;
        try {
            if(jsInterface != null) {
                isReady = jsInterface.getIsReady();
            }

            if(isReady) {
                webView.post(runnable);
            } else {
                // While the page is not ready, calls without an id are dropped and calls with an
                // id wait in the map.
                if(id != null && !id.isEmpty()) {
                    _forSendToApp.put(id, runnable);
                    // The page may have become ready, and the queue been sent, since the check above.
                    if(jsInterface != null && jsInterface.getIsReady()) postQueueToApp();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "postToApp Exception", e);
        }
    }

    public void postToApp(Runnable runnable) {
        postToApp(runnable, null);
    }

    public void postToApp(final String url, String id) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        };
        postToApp(runnable, id);
    }

    public void postQueueToApp() {
        // Iterating a synchronized map requires holding its lock. Every queued call is posted to
        // the UI thread, not necessarily in the order it was queued, and the map is then emptied.
        synchronized (_forSendToApp) {
            for (Map.Entry<String, Runnable> runnable : _forSendToApp.entrySet()) {
                Runnable run = runnable.getValue();
                webView.post(run);
            }

            _forSendToApp.clear();
        }
    }

    public void registerMainEventsListener(OnMainEvents listener) {
        if(!mainEventsListeners.contains(listener)) {
            mainEventsListeners.add(listener);
        }
    }

    private String getVersion(){
        return BuildConfig.VERSION_NAME;
    }

    public boolean isDebug() {
        // Subclasses may override this; the page reads the value through the bridge's isDebug.
        return false;
    }
}
