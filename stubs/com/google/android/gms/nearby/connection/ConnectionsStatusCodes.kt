// Stand-in for Nearby Connections' ConnectionsStatusCodes (com.google.android.gms.nearby.connection.ConnectionsStatusCodes).
package com.google.android.gms.nearby.connection

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ERROR = 13
    const val STATUS_CONNECTION_REJECTED = 8004
}
