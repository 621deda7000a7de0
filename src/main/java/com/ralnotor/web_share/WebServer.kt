package com.ralnotor.web_share

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.text.format.Formatter
import com.ralnotor.connection.Constants
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder

/**
 * Serves the shared files over HTTP on [port]: "/" lists them, each with a download link, and has a
 * form that uploads a file to this phone; "/download?path=..." gives a listed file's bytes;
 * "/upload" saves the posted file in Constants.RECEIVE_PATH under its own name.
 * [files] and [names] (file path -> display name) are the activity's own collections, so files
 * picked after the start are listed too.
 */
class WebServer(
    port: Int,
    private val application: Application,
    private val files: ArrayList<File>,
    private val names: HashMap<String, String>
) : NanoHTTPD(port) {

    interface Listener {
        fun onFileReceiveSuccess()
        fun onFileReceiveFailure()
    }

    private var receiveListener: Listener? = null

    fun setListener(listener: Listener) {
        receiveListener = listener
    }

    /** The device's address on the Wi-Fi network, e.g. "192.168.1.5". */
    fun getIPAddress(): String {
        val wifiManager =
            application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)
    }

    override fun serve(session: IHTTPSession): Response {
        return when {
            session.method == Method.GET && session.uri == "/" -> listPage()
            session.method == Method.GET && session.uri == "/download" ->
                download(session.parameters["path"]?.firstOrNull())
            session.method == Method.POST && session.uri == "/upload" -> receive(session)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
    }

    private fun listPage(): Response {
        val page = StringBuilder("<html><head><meta charset=\"utf-8\"><title>Shared files</title></head><body>")
        page.append("<h2>Shared files</h2><ul>")
        for (file in files.toList()) {
            val name = names[file.path] ?: file.name
            page.append("<li><a href=\"/download?path=")
                .append(URLEncoder.encode(file.path, "UTF-8"))
                .append("\">").append(TextUtils.htmlEncode(name)).append("</a></li>")
        }
        page.append("</ul><h2>Send a file to this phone</h2>")
        page.append("<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">")
        page.append("<input type=\"file\" name=\"file\"> <input type=\"submit\" value=\"Upload\"></form>")
        page.append("</body></html>")
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page.toString())
    }

    private fun download(path: String?): Response {
        // Only the files being shared are served.
        val file = files.toList().firstOrNull { it.path == path }
        if (file == null || !file.isFile) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "File not found")
        }
        val response = newFixedLengthResponse(
            Response.Status.OK, "application/octet-stream", FileInputStream(file), file.length()
        )
        val name = (names[file.path] ?: file.name).replace("\"", "")
        response.addHeader("Content-Disposition", "attachment; filename=\"$name\"")
        return response
    }

    private fun receive(session: IHTTPSession): Response {
        try {
            // Field name -> temporary file holding the uploaded bytes; the parameters then hold
            // the file's own name.
            val uploads = HashMap<String, String>()
            session.parseBody(uploads)
            val uploaded = uploads["file"]
            val name = session.parameters["file"]?.firstOrNull()?.let { File(it).name }
            if (uploaded == null || name.isNullOrEmpty()) {
                receiveListener?.onFileReceiveFailure()
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No file was sent")
            }
            File(uploaded).copyTo(File(Constants.RECEIVE_PATH, name), overwrite = true)
        } catch (e: Exception) {
            receiveListener?.onFileReceiveFailure()
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Upload failed")
        }
        receiveListener?.onFileReceiveSuccess()
        return newFixedLengthResponse(
            Response.Status.OK, MIME_HTML,
            "<html><body><p>File received.</p><a href=\"/\">Back</a></body></html>"
        )
    }
}
