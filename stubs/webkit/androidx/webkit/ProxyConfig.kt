/*
 * Stand-in for androidx.webkit's ProxyConfig, which no registry here serves: it stands for the
 * device's WebView and holds only the members the app calls. It keeps the proxy rules given.
 */
package androidx.webkit

class ProxyConfig private constructor(val proxyRules: List<String>) {
    class Builder {
        private val rules = mutableListOf<String>()

        fun addProxyRule(proxyUrl: String): Builder = apply { rules.add(proxyUrl) }

        fun build(): ProxyConfig = ProxyConfig(rules.toList())
    }
}
