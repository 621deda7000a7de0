// Stand-in for Nearby Connections' ConnectionInfo (com.google.android.gms.nearby.connection.ConnectionInfo).
package com.google.android.gms.nearby.connection

class ConnectionInfo(val endpointName: String, val authenticationToken: String)
