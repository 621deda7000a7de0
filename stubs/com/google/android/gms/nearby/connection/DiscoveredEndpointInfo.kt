// Stand-in for Nearby Connections' DiscoveredEndpointInfo (com.google.android.gms.nearby.connection.DiscoveredEndpointInfo).
package com.google.android.gms.nearby.connection

class DiscoveredEndpointInfo(val endpointName: String)
