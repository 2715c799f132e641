/*
 * Script bridge subclass bound to System3000MainActivity, adding nothing to its base.
 */
package com.ralbetra.x1;

public class System3000AppJavascriptInterface extends AppJavascriptInterface{
    System3000AppJavascriptInterface(System3000MainActivity activity) {
        super(activity);
    }
}
