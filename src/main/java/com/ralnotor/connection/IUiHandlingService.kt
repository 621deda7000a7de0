/*
 * Exposes the Nearby Connections discovery and lifecycle callbacks and a replaceable
 * ReceiveWithProgressCallback. It also carries navigation hooks that open the send, receive,
 * internet-send and web-share screens, plus status bar and back-press hooks. keepStack defaults to
 * true in both fragment openers.
 */
package com.ralnotor.connection

import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback

interface IUiHandlingService {
    val endpointDiscoveryCallback: EndpointDiscoveryCallback
    val connectionLifecycleCallback: ConnectionLifecycleCallback
    var payloadCallback : ReceiveWithProgressCallback
    fun openSendFragment(deviceName: String?, isFilePath: Boolean?, keepStack: Boolean = true)
    fun openReceiveFragment(deviceName: String?, keepStack: Boolean = true)
    fun openInternetSendActivity()
    fun openSendReceiveFragment(
        endpointID: String?,
        connectedDeviceName: String?,
        flowType: String,
        isFilePath: Boolean?
    )

    fun updateStatusBarColor(color: Int)
    fun navToggleClicked()
    fun forcedBackPress()
    fun openWebShare()
}
