// Stand-in for Nearby Connections' Strategy (com.google.android.gms.nearby.connection.Strategy).
package com.google.android.gms.nearby.connection

enum class Strategy {
    P2P_POINT_TO_POINT
}
