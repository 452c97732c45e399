/*
 * Shows the privacy policy page in a WebView built in code and used as the whole content view.
 */
package com.brarilor

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class PrivacyPolicyActivity : Activity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl("https://policy.example/")
    }
}
