// Stand-in for Cloudinary's upload API, which can't be reached from here: an HTTP server on this
// machine that takes the multipart POST the Cloudinary SDK sends to
// <upload_prefix>/v1_1/<cloud_name>/<resource_type>/upload, stores the "file" part in the folder
// named by the system property `ralnotor.cloudinary.dir` (default: ralnotor-cloudinary under
// java.io.tmpdir, read on each upload) as <public_id>.<format>, and answers with the upload result
// as JSON. GET on a returned url reads the stored file back. Point the app at it by setting the
// system property `ralnotor.cloudinary.uploadPrefix` to uploadPrefix before MediaManager.init.
// The SDK streams its body chunked, which the JDK's server decodes (NanoHTTPD 2.3.1 does not).
package com.ralnotor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.UUID

class CloudinaryServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    val uploadPrefix: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun folder() = File(
        System.getProperty("ralnotor.cloudinary.dir")
            ?: File(System.getProperty("java.io.tmpdir"), "ralnotor-cloudinary").path
    )

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET") {
            // <cloud_name>/<resource_type>/upload/<version or transformation>/<public_id>.<format>
            val file = File(folder(), path.substringAfter("/upload/").substringAfter('/'))
            if (file.isFile) respond(exchange, 200, file.readBytes()) else respond(exchange, 404, ByteArray(0))
            return
        }
        // v1_1/<cloud_name>/<resource_type>/upload
        val segments = path.trim('/').split('/')
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val fields = HashMap<String, String>()
        var fileName: String? = null
        var fileBytes: ByteArray? = null
        // ISO-8859-1 maps each byte to one char, so the file part survives the round trip.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        for (part in body.split("--$boundary")) {
            val headers = String(part.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name == "file" && filename != null) {
                fileName = filename
                fileBytes = content
            } else {
                fields[name] = String(content, Charsets.UTF_8)
            }
        }
        if (fileBytes == null || fileName == null) {
            val error = JSONObject().put("error", JSONObject().put("message", "Missing required parameter - file"))
            respond(exchange, 400, error.toString().toByteArray())
            return
        }

        val format = fileName.substringAfterLast('.', "").lowercase()
        val folderField = fields["folder"]?.trimEnd('/') ?: ""
        val id = fields["public_id"]?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().replace("-", "")
        val publicId = if (folderField.isEmpty()) id else "$folderField/$id"
        val storedName = if (format.isEmpty()) publicId else "$publicId.$format"
        val stored = File(folder(), storedName)
        stored.parentFile?.mkdirs()
        stored.writeBytes(fileBytes)

        var resourceType = segments.getOrElse(2) { "image" }
        if (resourceType == "auto") {
            val mime = URLConnection.guessContentTypeFromName(fileName) ?: ""
            resourceType = when {
                mime.startsWith("image/") -> "image"
                mime.startsWith("video/") || mime.startsWith("audio/") -> "video"
                else -> "raw"
            }
        }
        val version = System.currentTimeMillis() / 1000
        val url = "$uploadPrefix/${segments.getOrElse(1) { "" }}/$resourceType/upload/v$version/$storedName"
        val result = JSONObject()
            .put("public_id", publicId)
            .put("version", version)
            .put("format", format)
            .put("resource_type", resourceType)
            .put("type", "upload")
            .put("bytes", fileBytes.size)
            .put("original_filename", fileName.substringBeforeLast('.'))
            .put("url", url)
            .put("secure_url", url)
        respond(exchange, 200, result.toString().toByteArray())
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
