// Stand-in for Google Play services' Nearby entry point (com.google.android.gms.nearby.Nearby):
// hands out the in-process radio of ConnectionsClient.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    private var application: Context? = null
    private var client: ConnectionsClient? = null

    /** One radio per running application; a new Application (a new process) gets a fresh one. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient {
        if (client == null || application !== context.applicationContext) {
            application = context.applicationContext
            client = ConnectionsClient()
        }
        return client!!
    }
}
