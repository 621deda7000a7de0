// Stand-in for Nearby Connections' PayloadCallback (com.google.android.gms.nearby.connection.PayloadCallback).
package com.google.android.gms.nearby.connection

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
