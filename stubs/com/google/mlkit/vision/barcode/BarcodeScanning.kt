// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning: makes barcode scanners.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
