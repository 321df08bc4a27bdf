/*
 * Opens a full-screen WebView on the url passed through openWebView and lets back presses step
 * through its history before closing.
 */
package com.cymezo.qiman.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one web page (agreement, privacy policy, feedback) given by the "url" extra.
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link taps inside this view instead of handing them to a
        // browser.
        webView.webViewClient = WebViewClient()
        // Without the extra the page stays blank.
        intent.getStringExtra(URL)?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        // Back goes to the previous page while there is one; only then does it close.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        const val URL = "url"

        fun openWebView(activity: Activity, url: String) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(URL, url))
        }
    }
}
