/*
 * Holds one tab's WebView with its mutable title, URL and desktop-mode state.
 */
package com.dalritor.browser

import android.webkit.WebView

data class BrowserTab(
    val webView: WebView,
    var title: String,
    var url: String,
    var desktopModeApplied: Boolean = false
)
