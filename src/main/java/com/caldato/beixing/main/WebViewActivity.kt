/*
 * Shows the page named by the "url" extra in a WebView and handles what the page asks of the app.
 * Main-frame http and https navigations stay in the view, and other schemes go to outside apps.
 * File inputs go through a system chooser, and downloads are handed to DownloadManager. The chrome
 * client and the result launcher share mFilePathCallback: the client stores it, and the launcher's
 * result answers it and then clears it. onCreate must register the launcher before any chooser can
 * open, and onDestroy unregisters it and destroys the WebView.
 */
package com.caldato.beixing.main

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.caldato.beixing.ext.setStatusBarLight
import com.caldato.beixing.res.databinding.ActivityWebviewBinding

class WebViewActivity : AppCompatActivity() {

    private lateinit var mBinding: ActivityWebviewBinding

    private lateinit var mFileLauncher: ActivityResultLauncher<Intent>
    /**
     * The pending file-input request from the page, or null when no chooser is open; it is
     * answered at most once.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        setStatusBarLight(this)

        // The launcher is registered in onCreate because the Activity Result API needs
        // registration before the activity is started. parseResult turns the chooser's result into
        // a Uri array, or null if the user cancelled.
        mFileLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val results =
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                mFilePathCallback?.onReceiveValue(results)
                // Clearing the callback means a later result with no pending request reaches no
                // one.
                mFilePathCallback = null
            }

        val webView = mBinding.webView
        // The activity must be started with a "url" string extra; without it, !! throws and
        // onCreate fails.
        val url = intent.getStringExtra("url")!!

        // A textZoom of 100 keeps page text from following the system font scale. DOM storage lets
        // pages use localStorage.
        webView.settings.also {
            it.javaScriptEnabled = true
            it.textZoom = 100
            it.domStorageEnabled = true
            it.allowFileAccess = true
            it.allowContentAccess = true
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.d(
                    TAG,
                    "shouldOverrideUrlLoading: " + """
                    ${request.url}
                    ${request.isForMainFrame}
                    ${request.method}
                    ${request.requestHeaders}
                """.trimIndent()
                )
                // A frame loads its own navigations. Links of other schemes (tel:, mailto:) open
                // in the app that handles them, if there is one.
                if (!request.isForMainFrame) return false
                // Anything other than http or https, including a URL with no scheme, goes to
                // ACTION_VIEW. runCatching swallows the failure when no app can handle it, and
                // returning true stops the WebView from trying to load it.
                if (request.url.scheme != "http" && request.url.scheme != "https") {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
                // Returning true after loadUrl keeps every web navigation inside this WebView and
                // passes on the request headers.
                view.loadUrl(request.url.toString(), request.requestHeaders)
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView that the app will answer this callback later
                // through mFileLauncher.
                mFilePathCallback = filePathCallback
                // This accepts any openable file and does not read the accept types or the
                // multiple-selection flag in fileChooserParams.
                val intent = Intent(Intent.ACTION_GET_CONTENT).also {
                    it.addCategory(Intent.CATEGORY_OPENABLE)
                    it.type = "*/*"
                }
                val chooserIntent =
                    Intent.createChooser(intent, "File Chooser")
                mFileLauncher.launch(chooserIntent)
                return true
            }
        }

        webView.setDownloadListener { url: String, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long ->

            val fileName = url.substring(url.lastIndexOf('/') + 1, url.length)

            val request = DownloadManager.Request(Uri.parse(url)).also {
                it.setTitle(fileName)
                // The notification stays up during the download and remains after it completes.
                it.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                it.setDescription("SunnyWhale")
                it.setMimeType(mimeType)
                it.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    destinationName(fileName)
                )
            }

            // DownloadManager runs the download on its own; the returned id is only logged.
            val id = getSystemService(DownloadManager::class.java).enqueue(request)

            Log.d(
                TAG,
                "onCreate: download id=$id, userAgent=$userAgent, contentDisposition=$contentDisposition, contentLength=$contentLength"
            )
        }

        Log.d(TAG, "url: $url")

        webView.loadUrl(url)

        // The back icon does the same as the system back action.
        mBinding.backIcon.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The name is decoded, cut to its last path segment, and "." or ".." becomes "_", so it stays
     * a single file name. For example, "a%2F..%2Fb.txt" decodes to "a/../b.txt" and gives "b.txt",
     * and "%2E%2E" gives "_".
     */
    private fun destinationName(fileName: String): String {
        val name = Uri.decode(fileName).substringAfterLast('/')
        return Uri.encode(if (name == "." || name == "..") "_" else name)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After destroy() the binding's WebView must not be used again.
        mFileLauncher.unregister()
        mBinding.webView.destroy()
    }

    companion object {
        private const val TAG = "WebViewActivity"
    }
}
