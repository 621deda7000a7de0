// Stand-in for Nearby Connections' ConnectionLifecycleCallback (com.google.android.gms.nearby.connection.ConnectionLifecycleCallback).
package com.google.android.gms.nearby.connection

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}
