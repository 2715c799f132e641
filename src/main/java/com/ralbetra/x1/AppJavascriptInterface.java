/*
 * A bridge object whose methods marked as JavaScript interfaces can be called from the page in the
 * main web view. These calls arrive off the UI thread, so any work that touches views is posted to
 * the web view or routed through the activity's postToApp. The page sets a ready flag through
 * appIsReady, and that flag gates postToApp; setting it to true flushes the calls the activity had
 * held back. The secure string methods share one lazily created key store provider, and a timer
 * pushes formatted device time to the page while enabled.
 */
package com.ralbetra.x1;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.ralbetra.x1.data.KeyStoreProvider;
import com.ralbetra.x1.network.SdaValidation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AppJavascriptInterface {
    private final BrowserActivity mainAct;
    /**
     * Lock for isReady, which the page's bridge thread writes and postToApp reads from whichever
     * thread calls it.
     */
    private final Object isReadySync = new Object();
    private boolean isReady = false;
    /**
     * Replaced with a fresh Timer after each cancel, because a cancelled Timer cannot schedule
     * again.
     */
    private Timer dateTimeTimer = new Timer();
	private KeyStoreProvider ksp;
	
	protected BrowserActivity getMainAct() { return mainAct; }
	
    AppJavascriptInterface(BrowserActivity mainAct) {
        this.mainAct = mainAct;
    }

    public boolean getIsReady() {
        synchronized (isReadySync) {
           return isReady;
        }
    }

    @JavascriptInterface
    public void closeApp() {
        // finish only asks for the activity to close; System.exit then ends the process at once.
        mainAct.finish();
        System.exit(0);
    }

    @JavascriptInterface
    public void hideKeyboard() {
        if (mainAct.getCurrentFocus() != null) {
            InputMethodManager keyboard = (InputMethodManager) Objects.requireNonNull(mainAct.getSystemService(Context.INPUT_METHOD_SERVICE));
            keyboard.hideSoftInputFromWindow(mainAct.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @JavascriptInterface
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getLocale() {
        // From API 24 the default locale is used; below that, the locale comes from the activity's
        // resource configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Locale.getDefault().toLanguageTag();
        } else {
            return getMainAct().getResources().getConfiguration().locale.toLanguageTag();
        }
    }

    @JavascriptInterface
    public String getFormattedDateTime(String dateString) {
        return getUserSelectedTimeFormat(dateString);
    }

    @JavascriptInterface
    public boolean isDeviceTablet() {
        // A device counts as a tablet when the portrait_only resource is false for its
        // configuration.
        return !getMainAct().getResources().getBoolean(R.bool.portrait_only);
    }

    /**
     * Return date and time formatted according to the user's settings.
     * @param dateString Date and time as yyyy-MM-dd HH:mm:ss
     */
    private String getUserSelectedTimeFormat(String dateString) {
        SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String date = "";
        String time = "";
        try {
            Date d = pattern.parse(dateString);
            java.text.DateFormat df = DateFormat.getDateFormat(mainAct.getApplicationContext());
            java.text.DateFormat tf = DateFormat.getTimeFormat(mainAct.getApplicationContext());

            date = df.format(d);
            time = tf.format(d);
        } catch (ParseException e) {
            // Do not care about exception
        }
        // Returns the text of a JSON object. When parsing fails, both fields stay empty and the
        // result is {"date":"", "time":""}.
        return "{\"date\":\"" + date + "\", \"time\":\"" + time + "\"}";
    }

    private String getUserSelectedTimeFormat(Date d) {
        java.text.DateFormat df = DateFormat.getDateFormat(mainAct.getApplicationContext());
        java.text.DateFormat tf = DateFormat.getTimeFormat(mainAct.getApplicationContext());

        // Gives the same JSON shape as the string overload, but for a Date already in hand; the
        // device time timer uses it.
        String date = df.format(d);
        String time = tf.format(d);
        return "{\"date\":\"" + date + "\", \"time\":\"" + time + "\"}";
    }

    @JavascriptInterface
    public void setSdaActive(String isActive){
        this.mainAct.setSdaActive(Boolean.parseBoolean(isActive));
    }
    
    @JavascriptInterface
    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }
    
    @JavascriptInterface
    public boolean saveSecureString(String keyAlias, String data) {
		// Created on first use by either secure string method and reused by both afterwards.
		if(ksp == null) {
			ksp = new KeyStoreProvider(this.getMainAct());
		}
		return ksp.saveDataInKeyStore(keyAlias, data);
    }
    
    
    @JavascriptInterface
    public void validateAKey(String akey, String url){
        // Runs on a new thread so that the page's bridge call returns without waiting for the
        // validation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SdaValidation.validateAKey(getMainAct().webView,akey,url);
            }
        }).start();
    }
    
    
    @JavascriptInterface
    public String getSecureString(String keyAlias) {
		if(ksp == null) {
			ksp = new KeyStoreProvider(this.getMainAct());
		}
		return ksp.getDataFromKeyStore(keyAlias);
    }

    @JavascriptInterface
    public void reloadWebView() {
        try {
            // The reload is posted to the web view so that it runs on the UI thread.
            mainAct.webView.post(new Runnable() {
                @Override
                public void run() {
                    mainAct.webView.reload();
                }
            });

        } catch (Exception ex) {
            Log.e("AppJavascriptInterface", "Error", ex);
        }
    }

    @JavascriptInterface
    public boolean isDebug(){
        return mainAct.isDebug();
    }

    @JavascriptInterface
    public void enableDeviceDateTime(boolean enable) {
        if (!enable) {
            // Cancelling drops any scheduled updates; the new Timer lets a later enable schedule
            // again.
            dateTimeTimer.cancel();
            dateTimeTimer = new Timer();
        } else {
            enableDeviceDateTime(false); // a second enable replaces the running updates
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread. The page call goes through postToApp with no id,
                    // so it is dropped whenever the page is not ready.
                    final String formattedTime = getUserSelectedTimeFormat(new Date());

                    mainAct.postToApp(new Runnable() {
                        @Override
                        public void run() {
                            mainAct.webView.loadUrl("javascript: window.Gira.deviceDateTime.setDateTime(" + formattedTime + ")");
                        }
                    });
                }
            };
            // The first update comes after one second, then one every ten seconds at a fixed rate.
            dateTimeTimer.scheduleAtFixedRate(tt, 1000, 10000);
        }
    }

    @JavascriptInterface
    public String getCurrentDate() {
        Date d = Calendar.getInstance().getTime();
        return d.toString();
    }

    @JavascriptInterface
    public void appIsReady(boolean isReady) {
        synchronized (isReadySync) {
            this.isReady = isReady;
            // postToApp's ready check waits on the same lock, so calls posted directly after
            // readiness come after the flushed queue.
            if( isReady ) {
                mainAct.postQueueToApp();
            }
        }
    }

    @JavascriptInterface
    public void readBarcode() {
        // The cast requires the hosting activity to be a BrowserWithBarcodeActivity; the scan is
        // started on the UI thread.
        mainAct.webView.post(new Runnable() {
            @Override
            public void run() {
                ((BrowserWithBarcodeActivity)mainAct).readScan();
            }
        });
    }
}
