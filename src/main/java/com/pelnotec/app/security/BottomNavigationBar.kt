/*
 * Wires the bar's two buttons to start activities for result from the host activity, and routes
 * the scanner's answer to a listener. The host calls initBottomNavigation with the inflated bar
 * and passes its onActivityResult arguments on to handleScanResult. clearListeners detaches both
 * click handlers.
 */
package com.pelnotec.app.security

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.zxing.client.android.Intents
import com.google.zxing.integration.android.IntentIntegrator

/**
 * The bottom bar of the main and account screens: scan opens the scanner, more opens the account
 * screen. handleScanResult answers only the scanner's own request code.
 */
class BottomNavigationBar(private val activity: Activity) {

    interface ScanResultListener {
        fun onScanSuccess(result: String)
        fun onScanFailed(error: String)
        fun onScanCanceled()
    }

    private var scanButton: View? = null
    private var moreButton: View? = null

    fun initBottomNavigation(view: View) {
        scanButton = view.findViewById(R.id.scan_button_layout)
        moreButton = view.findViewById(R.id.more_button_layout)
        scanButton?.setOnClickListener {
            // IntentIntegrator builds a scan intent that opens ScannerActivity, accepts only QR
            // codes and keeps the beep off.
            val intent = IntentIntegrator(activity)
                .setCaptureActivity(ScannerActivity::class.java)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt("请将二维码置于框内")
                .setBeepEnabled(false)
                .createScanIntent()
            activity.startActivityForResult(intent, SCAN_REQUEST_CODE)
        }
        moreButton?.setOnClickListener {
            activity.startActivityForResult(Intent(activity, UserInfoActivity::class.java), MORE_REQUEST_CODE)
        }
    }

    fun handleScanResult(requestCode: Int, resultCode: Int, data: Intent?, listener: ScanResultListener) {
        // Results under any other request code, MORE_REQUEST_CODE included, are left to the host.
        if (requestCode != SCAN_REQUEST_CODE) return
        when (resultCode) {
            Activity.RESULT_OK -> {
                val text = data?.getStringExtra(Intents.Scan.RESULT)
                // A null data intent or an empty scan text counts as a failure, not a success.
                // Result codes other than OK and CANCELED call no listener method at all.
                if (!text.isNullOrEmpty()) listener.onScanSuccess(text) else listener.onScanFailed("未识别到二维码内容")
            }
            Activity.RESULT_CANCELED -> listener.onScanCanceled()
        }
    }

    fun clearListeners() {
        scanButton?.setOnClickListener(null)
        moreButton?.setOnClickListener(null)
    }

    companion object {
        private const val SCAN_REQUEST_CODE = 1001
        private const val MORE_REQUEST_CODE = 1004
    }
}
