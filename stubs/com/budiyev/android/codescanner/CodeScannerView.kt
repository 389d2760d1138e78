// Stand-in for the code scanner library's camera view: no camera; a test or caller hands it the
// text a camera would have decoded with decoded(text).
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.view.View

class CodeScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    internal var scanner: CodeScanner? = null

    /** The camera read [text]: the scanner attached to this view decodes it if it is previewing. */
    fun decoded(text: String) {
        scanner?.onDecoded(text)
    }
}
