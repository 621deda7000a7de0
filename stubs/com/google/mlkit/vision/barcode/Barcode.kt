// Stand-in for ML Kit's com.google.mlkit.vision.barcode.Barcode: one code found in a picture, its
// text and what kind of value it holds (plain text, a URL, Wi-Fi settings).
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect

class Barcode internal constructor(
    val rawValue: String?,
    val displayValue: String?,
    val valueType: Int,
    val boundingBox: Rect?,
    val cornerPoints: Array<Point>?,
    val url: UrlBookmark?,
    val wifi: WiFi?
) {

    class UrlBookmark internal constructor(val title: String?, val url: String?)

    class WiFi internal constructor(val ssid: String?, val password: String?, val encryptionType: Int) {
        companion object {
            const val TYPE_OPEN = 1
            const val TYPE_WPA = 2
            const val TYPE_WEP = 3
        }
    }

    companion object {
        const val FORMAT_QR_CODE = 256
        const val FORMAT_AZTEC = 4096

        const val TYPE_TEXT = 7
        const val TYPE_URL = 8
        const val TYPE_WIFI = 9
    }
}
