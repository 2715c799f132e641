package com.ralbetra.x1.bluetooth.dfu;

import android.app.Activity;

import com.ralbetra.x1.System3000MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's upload service, declared in the manifest.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return System3000MainActivity.class;
    }
}
