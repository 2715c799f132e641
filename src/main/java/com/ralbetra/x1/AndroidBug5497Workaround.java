/*
 * Reports on-screen keyboard visibility to the page in the main web view by watching the window's
 * visible height. A global layout listener on the content view's first child runs on every layout
 * pass once the page has loaded. It compares the visible display frame with the root view height,
 * and posts a show or hide call through the activity's queue only when the visible height has
 * changed.
 */
package com.ralbetra.x1;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android keyboard bug solution.
 */
class AndroidBug5497Workaround {
    private final View      mChildOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private       int       usableHeightPrevious;
    private final BrowserActivity bActivity;
    MainWebView mainWebView;

    /**
     * The listener registered in the constructor refers to the new instance, so the caller need
     * not keep any reference to it.
     */
    public static void assistActivity (Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        bActivity = (BrowserActivity)activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Assumes the first child of the content frame is a MainWebView; the cast on the next line
        // fails otherwise.
        mChildOfContent = content.getChildAt(0);
        mainWebView = (MainWebView) mChildOfContent;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if(bActivity.isWebViewPageLoaded()) {
                    possiblyResizeChildOfContent();
                }
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout after the page loads always
        // reports a state.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            bActivity.postToApp(new Runnable() {
                @Override
                public void run() {
                    // A gap larger than a quarter of the root height counts as a shown keyboard,
                    // and the page receives the gap as a whole percentage. Example: root 2000 and
                    // visible 1200 give a gap of 800, which is over 500, so the call is
                    // keyboardIsShown(40).
                    if (heightDifference > (usableHeightSansKeyboard / 4)) {
                        int height = heightDifference * 100 / usableHeightSansKeyboard;
                        mainWebView.loadUrl("javascript:window.Gira.AppLifecycleManager.keyboardIsShown("+ height +")");
                    } else {
                        mainWebView.loadUrl("javascript:window.Gira.AppLifecycleManager.keyboardIsHidden()");
                    }
                }
            });
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
