// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: reads the code in a
// picture with zxing and tells its value type as ML Kit does: "http://" or "https://" text is a
// URL, "WIFI:" text is Wi-Fi settings, anything else plain text. A picture with no readable code
// gives an empty list.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {

    /**
     * Unlike ML Kit, which decodes on a background thread and completes the Task later, this stub
     * decodes on the caller's thread, so the Task it returns is already complete.
     */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = TaskCompletionSource<List<Barcode>>()
        try {
            source.setResult(scan(image))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    private fun scan(image: InputImage): List<Barcode> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val picture = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to options.formats.toList().mapNotNull { ZXING_FORMATS[it] }
        )
        val result = try {
            MultiFormatReader().decode(picture, hints)
        } catch (e: ReaderException) {
            return emptyList()
        }
        val text = result.text
        val corners = result.resultPoints?.filterNotNull()?.map { Point(it.x.toInt(), it.y.toInt()) }
        val bounds = corners?.takeIf { it.isNotEmpty() }?.let { points ->
            Rect(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
        }
        val isUrl = text.startsWith("http://", true) || text.startsWith("https://", true)
        val isWifi = text.startsWith("WIFI:", true)
        val valueType = when {
            isUrl -> Barcode.TYPE_URL
            isWifi -> Barcode.TYPE_WIFI
            else -> Barcode.TYPE_TEXT
        }
        // ML Kit returns every code found in the picture, but this stub returns at most one, since
        // zxing's decode stops at the first code it reads.
        return listOf(
            Barcode(
                text,
                text,
                valueType,
                bounds,
                corners?.toTypedArray(),
                if (isUrl) Barcode.UrlBookmark(null, text) else null,
                if (isWifi) wifiOf(text) else null
            )
        )
    }

    /** "WIFI:T:WPA;S:name;P:secret;;" -> its network name, password and encryption. */
    private fun wifiOf(text: String): Barcode.WiFi {
        val fields = text.substring(5).split(';')
            .filter { it.contains(':') }
            .associate { it.substringBefore(':').uppercase() to it.substringAfter(':') }
        val encryption = when (fields["T"]?.uppercase()) {
            null, "", "NOPASS" -> Barcode.WiFi.TYPE_OPEN
            "WEP" -> Barcode.WiFi.TYPE_WEP
            else -> Barcode.WiFi.TYPE_WPA
        }
        return Barcode.WiFi(fields["S"], fields["P"], encryption)
    }

    companion object {
        private val ZXING_FORMATS = mapOf(
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
        )
    }
}
