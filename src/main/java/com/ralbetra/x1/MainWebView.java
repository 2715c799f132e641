/*
 * A web view that changes how numeric text fields are presented to the soft keyboard.
 */
package com.ralbetra.x1;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class MainWebView extends WebView {

    public MainWebView(Context context) {
        this(context, null);
    }

    public MainWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // For number-class fields, the input type is replaced with a numeric password type, which
        // drops any other variation or flags; other fields keep the type the web view set.
        if((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        return ic;
    }
}
