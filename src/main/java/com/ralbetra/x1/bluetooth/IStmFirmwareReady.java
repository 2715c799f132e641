/*
 * Callback through which the prepare step reports readiness or an error message.
 */
package com.ralbetra.x1.bluetooth;

interface IStmFirmwareReady {
    public void onReadyForUpload();
    public void onError(String msg);
}
