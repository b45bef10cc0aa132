package com.pelnotec.app.security

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * The scanner: zxing-android-embedded's capture screen showing this app's layout. The scanned text
 * comes back the library's usual way (IntentIntegrator's result extras).
 */
class ScannerActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.activity_scanner)
        return findViewById(R.id.barcode_scanner)
    }
}
