package com.ralbetra.x1.bluetooth.dfu;

import android.net.Uri;

import java.io.File;

/**
 * One firmware image to upload: where it is, which device gets it, and whether it is the
 * "Bootloader" or the "Application" image.
 */
public interface UploadModelAdapter {
    File getFile();

    Uri getUri();

    String getAddress();

    String getDeviceName();

    String getUploadType();
}
