// Stand-in for Nearby Connections' Payload (com.google.android.gms.nearby.connection.Payload):
// bytes, or a file to send (read through its ParcelFileDescriptor) or a received file (a real copy).
package com.google.android.gms.nearby.connection

import android.os.ParcelFileDescriptor
import java.util.concurrent.atomic.AtomicLong

class Payload internal constructor(
    val id: Long,
    val type: Int,
    private val bytes: ByteArray?,
    internal val fileDescriptor: ParcelFileDescriptor?,
    private val javaFile: java.io.File?
) {
    object Type {
        const val BYTES = 1
        const val FILE = 2
    }

    class File internal constructor(private val javaFile: java.io.File?) {
        /** The received copy; null for a file payload this side sends. */
        fun asJavaFile(): java.io.File? = javaFile
    }

    fun asBytes(): ByteArray? = bytes

    fun asFile(): File? = if (type == Type.FILE) File(javaFile) else null

    companion object {
        private val lastId = AtomicLong(System.currentTimeMillis())

        private fun newId() = lastId.incrementAndGet()

        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(newId(), Type.BYTES, bytes, null, null)

        @JvmStatic
        fun fromFile(pfd: ParcelFileDescriptor) = Payload(newId(), Type.FILE, null, pfd, null)
    }
}
