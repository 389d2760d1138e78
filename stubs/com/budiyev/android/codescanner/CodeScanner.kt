// Stand-in for the code scanner library's scanner: passes what its CodeScannerView "camera" reads
// to decodeCallback while the preview runs.
package com.budiyev.android.codescanner

import android.content.Context

class CodeScanner(val context: Context, val scannerView: CodeScannerView) {
    var decodeCallback: ((String) -> Unit)? = null
    var isFlashEnabled = false

    @Volatile
    var isPreviewActive = false
        private set

    init {
        scannerView.scanner = this
    }

    fun startPreview() {
        isPreviewActive = true
    }

    fun stopPreview() {
        isPreviewActive = false
    }

    fun releaseResources() {
        isPreviewActive = false
        if (scannerView.scanner === this) scannerView.scanner = null
    }

    internal fun onDecoded(text: String) {
        if (isPreviewActive) decodeCallback?.invoke(text)
    }
}
