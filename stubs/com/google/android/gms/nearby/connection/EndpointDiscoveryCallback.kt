// Stand-in for Nearby Connections' EndpointDiscoveryCallback (com.google.android.gms.nearby.connection.EndpointDiscoveryCallback).
package com.google.android.gms.nearby.connection

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}
