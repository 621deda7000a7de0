// Stand-in for Nearby Connections' PayloadTransferUpdate (com.google.android.gms.nearby.connection.PayloadTransferUpdate).
package com.google.android.gms.nearby.connection

class PayloadTransferUpdate(
    val payloadId: Long,
    val status: Int,
    val totalBytes: Long,
    val bytesTransferred: Long
) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
        const val CANCELED = 4
    }
}
