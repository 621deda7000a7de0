// Stand-in for Nearby Connections' ConnectionsClient (com.google.android.gms.nearby.connection.ConnectionsClient):
// a radio inside this process with one stand-in peer device, set by Java system properties read when used:
//   ralnotor.nearby.peerName  the peer's endpoint name (default "Nearby peer")
//   ralnotor.nearby.inbox     folder where the peer saves the files it receives (default <java.io.tmpdir>/nearby-peer-inbox)
//   ralnotor.nearby.outbox    folder whose files the peer sends when the app advertises (default <java.io.tmpdir>/nearby-peer-outbox)
// Payload data is copied for real; callbacks are posted to the main thread.
package com.google.android.gms.nearby.connection

import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileInputStream

class ConnectionsClient internal constructor() {

    /** The connection with the peer: pending until the app accepts, then connected. */
    private class Link(val lifecycleCallback: ConnectionLifecycleCallback, val peerSendsOutbox: Boolean) {
        var payloadCallback: PayloadCallback? = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var advertisingCallback: ConnectionLifecycleCallback? = null
    private var discoveryCallback: EndpointDiscoveryCallback? = null
    private var link: Link? = null

    /** What the peer has received: file names from "<id>:<name>" messages, and file copies by id. */
    private val peerFileNames = HashMap<Long, String>()
    private val peerFiles = HashMap<Long, File>()

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions
    ): Task<Void?> {
        advertisingCallback = callback
        // The peer asks to connect while it has files to send.
        if (link == null && outboxFiles().isNotEmpty()) {
            val newLink = Link(callback, true)
            link = newLink
            val info = ConnectionInfo(peerName(), newToken())
            mainHandler.post { newLink.lifecycleCallback.onConnectionInitiated(PEER_ID, info) }
        }
        return Tasks.forResult(null)
    }

    fun stopAdvertising() {
        advertisingCallback = null
    }

    fun startDiscovery(
        serviceId: String,
        callback: EndpointDiscoveryCallback,
        options: DiscoveryOptions
    ): Task<Void?> {
        discoveryCallback = callback
        val info = DiscoveredEndpointInfo(peerName())
        mainHandler.post {
            // Not reported if discovery was stopped or restarted in the meantime.
            if (discoveryCallback === callback) callback.onEndpointFound(PEER_ID, info)
        }
        return Tasks.forResult(null)
    }

    fun stopDiscovery() {
        discoveryCallback = null
    }

    fun requestConnection(
        name: String,
        endpointId: String,
        callback: ConnectionLifecycleCallback
    ): Task<Void?> {
        if (endpointId != PEER_ID) {
            return Tasks.forException(ApiException(Status(ConnectionsStatusCodes.STATUS_ERROR)))
        }
        val newLink = Link(callback, false)
        link = newLink
        val info = ConnectionInfo(peerName(), newToken())
        mainHandler.post { callback.onConnectionInitiated(PEER_ID, info) }
        return Tasks.forResult(null)
    }

    /** The peer has already accepted, so the app's accept connects. */
    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback) {
        val acceptedLink = link ?: return
        acceptedLink.payloadCallback = payloadCallback
        mainHandler.post {
            acceptedLink.lifecycleCallback.onConnectionResult(
                PEER_ID, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
            )
            // Posted after the app has handled the result, so the screen it opens is there first.
            if (acceptedLink.peerSendsOutbox) mainHandler.post { peerSendOutbox(acceptedLink) }
        }
    }

    fun rejectConnection(endpointId: String) {
        val rejectedLink = link ?: return
        link = null
        mainHandler.post {
            rejectedLink.lifecycleCallback.onConnectionResult(
                PEER_ID, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED))
            )
        }
    }

    /** Hands the payload to the peer; the app hears the transfer updates of its outgoing payload. */
    fun sendPayload(endpointId: String, payload: Payload) {
        val callback = link?.payloadCallback ?: return
        if (endpointId != PEER_ID) return
        val counts: List<Long>
        val bytes = payload.asBytes()
        if (bytes != null) {
            counts = listOf(bytes.size.toLong())
            peerReceivedMessage(String(bytes, Charsets.UTF_8))
        } else {
            val copy = File(inbox().apply { mkdirs() }, ".nearby-${payload.id}")
            counts = copyFile(payload.fileDescriptor!!, copy)
            peerFiles[payload.id] = copy
            peerSaveFile(payload.id)
        }
        mainHandler.post { postUpdates(callback, payload.id, counts) }
    }

    /** Ends the connection; the peer, on the other side, forgets what it was receiving. */
    fun disconnectFromEndpoint(endpointId: String) {
        if (endpointId != PEER_ID || link == null) return
        link = null
        peerFiles.values.forEach { it.delete() }
        peerFiles.clear()
        peerFileNames.clear()
    }

    /** The peer sends its outbox the way the app's sender does: "files:N", then "<id>:<name>" and the file, for each. */
    private fun peerSendOutbox(fromLink: Link) {
        if (link !== fromLink) return
        val files = outboxFiles()
        peerSend(Payload.fromBytes("files:${files.size}".toByteArray(Charsets.UTF_8)))
        for (file in files) {
            val payload = Payload.fromFile(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
            peerSend(Payload.fromBytes("${payload.id}:${file.name}".toByteArray(Charsets.UTF_8)))
            peerSend(payload)
        }
    }

    /** Delivers one payload from the peer to the app: a received file is a copy in Downloads/Nearby. */
    private fun peerSend(payload: Payload) {
        val callback = link?.payloadCallback ?: return
        val received: Payload
        val counts: List<Long>
        val bytes = payload.asBytes()
        if (bytes != null) {
            received = Payload(payload.id, Payload.Type.BYTES, bytes.copyOf(), null, null)
            counts = listOf(bytes.size.toLong())
        } else {
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nearby")
            folder.mkdirs()
            val copy = File(folder, payload.id.toString())
            counts = copyFile(payload.fileDescriptor!!, copy)
            received = Payload(payload.id, Payload.Type.FILE, null, null, copy)
        }
        mainHandler.post {
            callback.onPayloadReceived(PEER_ID, received)
            postUpdates(callback, payload.id, counts)
        }
    }

    /** IN_PROGRESS with the bytes copied after each chunk, then SUCCESS. */
    private fun postUpdates(callback: PayloadCallback, payloadId: Long, counts: List<Long>) {
        val total = counts.lastOrNull() ?: 0L
        for (count in counts) {
            callback.onPayloadTransferUpdate(
                PEER_ID, PayloadTransferUpdate(payloadId, PayloadTransferUpdate.Status.IN_PROGRESS, total, count)
            )
        }
        callback.onPayloadTransferUpdate(
            PEER_ID, PayloadTransferUpdate(payloadId, PayloadTransferUpdate.Status.SUCCESS, total, total)
        )
    }

    private fun peerReceivedMessage(message: String) {
        // "<id>:<name>" names a file; anything else (like "files:N") is only counted by a phone.
        val payloadId = message.substringBefore(':').toLongOrNull() ?: return
        peerFileNames[payloadId] = message.substringAfter(':')
        peerSaveFile(payloadId)
    }

    /** Once both the name and the file are in, the file takes its name in the inbox. */
    private fun peerSaveFile(payloadId: Long) {
        val name = peerFileNames[payloadId] ?: return
        val copy = peerFiles[payloadId] ?: return
        peerFileNames.remove(payloadId)
        peerFiles.remove(payloadId)
        copy.renameTo(File(copy.parentFile, File(name).name))
    }

    /** Copies the file and returns the number of bytes copied after each chunk. */
    private fun copyFile(pfd: ParcelFileDescriptor, target: File): List<Long> {
        val counts = ArrayList<Long>()
        var copied = 0L
        try {
            FileInputStream(pfd.fileDescriptor).use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        counts.add(copied)
                    }
                }
            }
        } finally {
            pfd.close()
        }
        return counts
    }

    private fun outboxFiles(): List<File> =
        outbox().listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    private fun newToken() = (1000..9999).random().toString()

    private fun peerName(): String = System.getProperty("ralnotor.nearby.peerName") ?: "Nearby peer"

    private fun inbox() = folder("ralnotor.nearby.inbox", "nearby-peer-inbox")

    private fun outbox() = folder("ralnotor.nearby.outbox", "nearby-peer-outbox")

    private fun folder(property: String, defaultName: String): File =
        System.getProperty(property)?.let { File(it) } ?: File(System.getProperty("java.io.tmpdir"), defaultName)

    private companion object {
        const val PEER_ID = "PEER"
        const val CHUNK_SIZE = 64 * 1024
    }
}
