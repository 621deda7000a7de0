// Stand-in for Nearby Connections' ConnectionResolution (com.google.android.gms.nearby.connection.ConnectionResolution).
// The status is the served com.google.android.gms.common.api.Status (play-services-basement).
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class ConnectionResolution(val status: Status)
