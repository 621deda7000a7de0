/*
 * Tracks Nearby Connections file payloads in both directions and reports progress to every
 * registered IProgressUpdateListener. Outgoing files are registered through sendPayload. Incoming
 * files arrive as FILE payloads, and their names come separately in BYTES messages.
 * onPayloadTransferUpdate matches each update to one of these by payload id, fires progress events
 * and counts finished files against the expected batch size. An incoming file is saved under
 * Constants.RECEIVE_PATH only once both its completed payload and its name are present, in
 * whichever order they arrive.
 */
package com.ralnotor.connection

import android.content.Context
import android.net.Uri
import androidx.collection.SimpleArrayMap
import com.ralnotor.review.ATimer
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

class ReceiveWithProgressCallback(val context: Context) : PayloadCallback() {

    /**
     * FILE payloads announced by onPayloadReceived that have not yet succeeded, failed or been
     * cancelled.
     */
    private val incomingFilePayloads: SimpleArrayMap<Long, Payload> = SimpleArrayMap()
    /**
     * This map and filePayloadFilenames, both keyed by payload id, hold whichever half of an
     * incoming file arrived first. processFilePayload clears both once the other half is there.
     */
    private val completedFilePayloads: SimpleArrayMap<Long, Payload> = SimpleArrayMap()
    private val filePayloadFilenames: SimpleArrayMap<Long, String> = SimpleArrayMap()
    private val listProgressUpdateListener: MutableList<IProgressUpdateListener> =
        ArrayList<IProgressUpdateListener>()
    /**
     * Outgoing entries stay after they finish, so the SUCCESS and FAILURE branches still recognise
     * the id. Only the next sendPayload prunes them.
     */
    private val sendingProgressMap: HashMap<Long, FileTransferProgress> =
        HashMap<Long, FileTransferProgress>()
    /**
     * Entries are created on an incoming id's first transfer update, with no URI, because the
     * destination is chosen only when processFilePayload saves the file.
     */
    private val receivingProgressMap: HashMap<Long, FileTransferProgress> =
        HashMap<Long, FileTransferProgress>()
    /**
     * expectedFileCount grows by one per sendPayload and by N per "files:N" message.
     * completedFilesCount grows on each success, failure or cancel. Both return to 0 once they are
     * equal, which closes the batch.
     */
    private var expectedFileCount: Int = 0
    private var completedFilesCount: Int = 0
    /**
     * Bytes moved since the last timer tick, summed from per-update deltas in
     * onPayloadTransferUpdate and reset by every tick.
     */
    private var transferredBytes: Long = 0
    private val timer = ATimer(object : ATimer.Listener{
        override fun onTick(millisUntilFinished: Long) {
            // Converts the tick's bytes to MiB; for example, 5,242,880 bytes give 5.0.
            val transferredMBps = (1.0 * transferredBytes / (1024*1024))
            listProgressUpdateListener.forEach {
              it.speedUpdate(transferredMBps.toFloat(), transferredBytes)
            }
            transferredBytes = 0
        }

        override fun onFinish() {}

    }, Long.MAX_VALUE, 1000)

    /**
     * Ticks report speed only between startSpeed and stopSpeed, but transfer updates keep adding
     * bytes while the timer is stopped.
     */
    fun startSpeed(){
        timer.startTimer()
    }
    fun stopSpeed(){
        timer.stopTimer()
    }

    fun addProgressUpdateListener(progressUpdateListener: IProgressUpdateListener) {
        listProgressUpdateListener.add(progressUpdateListener)
    }
    fun removeProgressUpdateListener(progressUpdateListener: IProgressUpdateListener) {
        listProgressUpdateListener.remove(progressUpdateListener)
    }

    /**
     * Call this before the id's transfer updates arrive. An id found in neither progress map nor
     * incomingFilePayloads gets no progress events and is not counted toward the batch.
     */
    fun sendPayload(payloadId: Long, fileUri: Uri, fileName: String, fileSize: Long) {
        expectedFileCount += 1
        sendingProgressMap[payloadId] = FileTransferProgress(fileUri, fileSize, 0L)
        // Pruning after the insert keeps the new entry, since 0 is below its size, and drops fully
        // sent entries. A zero-size entry is kept either way.
        pruneSendingProgressMap()
        listProgressUpdateListener.forEach {
            it.sendingFileAdded(payloadId, fileUri, fileName, 0)
        }
    }

    private fun pruneSendingProgressMap() {
        val newSendingProgressMap = HashMap<Long, FileTransferProgress>()
        for ((id, sendingTransferProgress) in sendingProgressMap) {
            // An empty file's entry is kept, as its progress cannot show whether it has finished.
            if (sendingTransferProgress.progressSizeByte < sendingTransferProgress.totalSizeBytes ||
                sendingTransferProgress.totalSizeBytes == 0L) {
                newSendingProgressMap[id] = sendingTransferProgress
            }
        }

        sendingProgressMap.clear()
        sendingProgressMap.putAll(newSendingProgressMap)
    }

    private fun pruneReceivingProgressMap() {
        val newReceivingProgressMap = HashMap<Long, FileTransferProgress>()
        for ((id, receivingTransferProgress) in receivingProgressMap) {
            if (receivingTransferProgress.progressSizeByte < receivingTransferProgress.totalSizeBytes) {
                newReceivingProgressMap[id] = receivingTransferProgress
            }
        }

        receivingProgressMap.clear()
        receivingProgressMap.putAll(newReceivingProgressMap)
    }

    /**
     * BYTES payloads carry text control messages and FILE payloads carry file contents; other
     * types are ignored.
     */
    override fun onPayloadReceived(endpointId: String, payload: Payload) {
        if (payload.type == Payload.Type.BYTES) {
            val receivedBytes = payload.asBytes()!!
            val message = String(receivedBytes, StandardCharsets.UTF_8)
            // If the first colon-separated field is "files", the message announces a batch size,
            // so "files:3" adds 3. Any other text is taken as a payload id and file name pair.
            if (message.split(":")[0] != "files") {
                // The file may already have had its first update, or completed, before its name
                // arrives; in that case it is added to the list, and saved, here.
                val filePayloadId = addPayloadFilename(message)
                receivingProgressMap[filePayloadId]?.let { progress ->
                    val percentage = getUpdatePercentage(progress.progressSizeByte, progress.totalSizeBytes)
                    listProgressUpdateListener.forEach {
                        it.receivingFileAdded(filePayloadId, filePayloadFilenames[filePayloadId]!!, percentage)
                    }
                }
                processFilePayload(filePayloadId)
            } else {
                expectedFileCount += message.split(":")[1].toInt()
            }
        } else if (payload.type == Payload.Type.FILE) {
            incomingFilePayloads.put(payload.id, payload)
        }
    }

    /**
     * The branches are tried in a fixed order: outgoing, known incoming, then newly announced
     * incoming. So each update reaches at most one progress branch before its status is handled.
     */
    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
        val payloadId = update.payloadId

        if (sendingProgressMap.containsKey(payloadId)) {

            val sendingTransferProgress = sendingProgressMap[payloadId]
            // Updates report cumulative bytes, so the speed counter adds only the difference. A
            // previous 300 and an update of 800 add 500.
            val previouslyTransferredBytes = sendingTransferProgress?.progressSizeByte?:0
            transferredBytes += update.bytesTransferred -  previouslyTransferredBytes
            sendingTransferProgress?.progressSizeByte = update.bytesTransferred

            val progressUpdate = getUpdatePercentage(update)
            listProgressUpdateListener.forEach {
                it.sendProgressUpdate(payloadId, progressUpdate)
            }

        } else if (receivingProgressMap.containsKey(payloadId)) {
            val receivingTransferProgress = receivingProgressMap[payloadId]
            val previouslyTransferredBytes = receivingTransferProgress?.progressSizeByte?:0
            transferredBytes += update.bytesTransferred -  previouslyTransferredBytes
            receivingTransferProgress?.progressSizeByte = update.bytesTransferred
            val progressUpdate = getUpdatePercentage(update)
            listProgressUpdateListener.forEach {
                it.receiveProgressUpdate(payloadId, progressUpdate)
            }

        } else if (incomingFilePayloads.containsKey(payloadId)) {

            val transferredBytes = update.bytesTransferred
            val totalSizeBytes = update.totalBytes

            // From here on, this id takes the receiving branch above.
            receivingProgressMap[payloadId] = FileTransferProgress(null, totalSizeBytes, transferredBytes)

            val filename: String? = filePayloadFilenames[payloadId]

            val progressUpdate = getUpdatePercentage(update)

            listProgressUpdateListener.forEach {
                // Later updates take the receiving branch, so this added event fires only on the
                // first update, and only if the name is already known; otherwise the name's
                // arrival fires it.
                if (filename != null)
                    it.receivingFileAdded(payloadId, filename, progressUpdate)
            }

        }

        when (update.status) {
            PayloadTransferUpdate.Status.SUCCESS -> {

                // sendSuccess fires for every successful id, incoming or outgoing, before the
                // direction is checked.
                listProgressUpdateListener.forEach {
                    it.sendSuccess(payloadId)
                }

                // The removal tells incoming from outgoing and keeps a file from being counted
                // twice. The payload waits in completedFilePayloads until its name is known.
                val payload = incomingFilePayloads.remove(payloadId)
                if (payload != null) {
                    completedFilePayloads.put(payloadId, payload)

                    if (payload.type == Payload.Type.FILE) {
                        processFilePayload(payloadId)
                    }

                    completedFilesCount += 1

                    // For example, after "files:2" the second finished file makes 2 equal 2, fires
                    // allSuccess(false) and resets both counters.
                    if (completedFilesCount == expectedFileCount) {
                        completedFilesCount = 0
                        expectedFileCount = 0

                        listProgressUpdateListener.forEach {
                            it.allSuccess(false)
                        }
                    }
                }

                // The entry is still present, because only sendPayload prunes the map.
                if (sendingProgressMap.containsKey(payloadId)) {
                    completedFilesCount += 1
                    if (completedFilesCount == expectedFileCount) {
                        completedFilesCount = 0
                        expectedFileCount = 0

                        listProgressUpdateListener.forEach {
                            it.allSuccess(true)
                        }
                    }
                }
            }
            // A failed or cancelled file still counts as completed, so the batch can close, but
            // the counters are reset without firing allSuccess.
            PayloadTransferUpdate.Status.FAILURE, PayloadTransferUpdate.Status.CANCELED-> {
                var payload = incomingFilePayloads.remove(payloadId)
                if (payload != null) {

                    listProgressUpdateListener.forEach {
                        it.sendFailure(payloadId)
                    }
                    completedFilesCount += 1
                    if (completedFilesCount == expectedFileCount) {
                        completedFilesCount = 0
                        expectedFileCount = 0
                    }
                }
                if (sendingProgressMap.containsKey(payloadId)) {
                    listProgressUpdateListener.forEach {
                        it.sendFailure(payloadId)
                    }
                    completedFilesCount += 1
                    if (completedFilesCount == expectedFileCount) {
                        completedFilesCount = 0
                        expectedFileCount = 0
                    }
                }
            }
            PayloadTransferUpdate.Status.IN_PROGRESS -> {}
        }
    }

    /**
     * Accepts either "message:<id>:<name>" or "<id>:<name>". Both "message:42:a.txt" and
     * "42:a.txt" store a.txt under id 42. A non-numeric id makes toLong throw
     * NumberFormatException.
     */
    private fun addPayloadFilename(payloadFilenameMessage: String): Long {
        val parts = payloadFilenameMessage.split(":")
        val payloadId: Long
        val filename: String
        if (parts[0] == "message") {
            payloadId = parts[1].toLong()
            filename = parts[2]
        } else {
            payloadId = parts[0].toLong()
            filename = parts[1]
        }
        filePayloadFilenames.put(payloadId, filename)
        return payloadId
    }

    /**
     * Called both when a name arrives and when a file completes. It does nothing until both are
     * present, and removing both entries means the save happens once.
     */
    private fun processFilePayload(payloadId: Long) {
        val filePayload = completedFilePayloads[payloadId]
        val filename: String? = filePayloadFilenames.get(payloadId)
        if (filePayload != null && filename != null) {
            completedFilePayloads.remove(payloadId)
            filePayloadFilenames.remove(payloadId)

            val payloadFile = filePayload.asFile()!!.asJavaFile()


            val file = File(Constants.RECEIVE_PATH)
            if(!file.exists()) {
                file.mkdirs()
            }

            // The file name comes from the remote device; keep only its last path segment. A file
            // already there under that name is kept, and the new one is numbered, as "a (1).txt".
            var destinationFile = File(Constants.RECEIVE_PATH, File(filename).name)
            // copyNumber counts up until a free name is found. Because nameWithoutExtension drops
            // only the last extension, "archive.tar.gz" becomes "archive.tar (1).gz" and "notes"
            // becomes "notes (1)".
            var copyNumber = 0
            while (destinationFile.exists()) {
                copyNumber += 1
                destinationFile = File(Constants.RECEIVE_PATH, File(filename).run {
                    "$nameWithoutExtension ($copyNumber)${name.removePrefix(nameWithoutExtension)}"
                })
            }

            // renameTo moves the payload's file into the receive directory. If it returns false,
            // or there is no file, listeners get sendFailure for the id.
            if (payloadFile?.renameTo(destinationFile) == true) {
                listProgressUpdateListener.forEach {
                    it.receiveFinished(payloadId,
                        Uri.fromFile(destinationFile),
                        destinationFile.path,
                        destinationFile.name
                    )
                }
            } else {
                listProgressUpdateListener.forEach {
                    it.sendFailure(payloadId)
                }
            }
        }
    }

    private fun copyStream(inputStream: InputStream?, outputStream: OutputStream?) {
        try {
            val buffer = ByteArray(1024)
            var read: Int
            while (inputStream?.read(buffer).also { read = it ?: -1 } != -1) {
                outputStream?.write(buffer, 0, read)
            }
            outputStream?.flush()
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }

    /**
     * The multiply happens before the divide so integer division keeps precision. For example, 250
     * of 1000 bytes gives 25. An empty file has nothing left to move, so it gives 100.
     */
    private fun getUpdatePercentage(update: PayloadTransferUpdate) =
        getUpdatePercentage(update.bytesTransferred, update.totalBytes)

    private fun getUpdatePercentage(bytesTransferred: Long, totalBytes: Long) =
        if (totalBytes == 0L) 100 else ((bytesTransferred * 100) / totalBytes).toInt()
}
