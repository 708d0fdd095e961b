/*
 * Declares the events a listener gets about parameter transfers, link loss and permission prompts.
 */
package com.peldenex.wifi.aoa;

public interface UdiskEventListener {
    void onUdiskWriteParameterDone();
    void onUdiskReceiveReadParameter(byte[] data);
    void onUdiskLinkClose();
    void onUdiskDisconnection();
    void onPermissionState();
    void onPermissionStateFinish();
}
