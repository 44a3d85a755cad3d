/*
 * Stand-in for androidx.webkit's ProxyController, standing for the device's WebView: it keeps the
 * proxy override that was set or cleared, and runs the listener on the executor it is given.
 */
package androidx.webkit

import java.util.concurrent.Executor

class ProxyController private constructor() {
    /** The override in force, or null while WebView connects directly. */
    @Volatile
    var proxyOverride: ProxyConfig? = null
        private set

    fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        proxyOverride = proxyConfig
        executor.execute(listener)
    }

    fun clearProxyOverride(executor: Executor, listener: Runnable) {
        proxyOverride = null
        executor.execute(listener)
    }

    companion object {
        private val instance = ProxyController()

        @JvmStatic
        fun getInstance(): ProxyController = instance
    }
}
