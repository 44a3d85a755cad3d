/*
 * Stand-in for androidx.webkit's WebViewFeature, standing for a device WebView that supports the
 * proxy override and nothing else the app asks about.
 */
package androidx.webkit

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = feature == PROXY_OVERRIDE
}
