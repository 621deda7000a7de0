/*
 * Opens a URL from its launching intent in an in-app WebView with JavaScript and DOM storage
 * enabled. Callers go through startWebPage, which stores the URL under the URL_TO_OPEN extra that
 * onCreate reads and loads. The action bar title stays blank until a page finishes loading and
 * then shows that page's title. Both the up button and back walk the WebView history before the
 * activity closes.
 */
package com.ralnotor.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralnotor.BaseActivity
import com.ralnotor.R

class WebActivity : BaseActivity() {
    companion object {
        val URL_TO_OPEN = "URL_TO_OPEN"

        fun startWebPage(activity: Activity, url: String) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra(URL_TO_OPEN, url)
            activity.startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Steps back one page while history exists; only an empty history falls through to closing
        // the activity.
        if (findViewById<WebView>(R.id.webView).canGoBack()) findViewById<WebView>(R.id.webView).goBack() else super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.title = ""
        }

        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    supportActionBar?.let { it.title = view?.title }
                }
            }
        }

        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra(URL_TO_OPEN))

    }
}
