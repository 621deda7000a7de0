// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions: the barcode
// formats (Barcode.FORMAT_*) a scanner looks for.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(internal val formats: IntArray) {

    class Builder {
        private var formats = IntArray(0)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = intArrayOf(format, *moreFormats)
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
