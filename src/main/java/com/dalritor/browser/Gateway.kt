/*
 * Maps .suhs and .root host names onto https URLs under one gateway host, and tidies address-bar
 * input before it is loaded. rewrite tries the .suhs pattern and then the three .root patterns,
 * each only when its flag argument is true, and returns the rewritten URL for the first match.
 */
package com.dalritor.browser

/**
 * Rewrites SUHS / .root addresses into URLs the normal browser engine can load.
 *
 * - X.suhs  -> https://X + PUBLIC_SUFFIX        (X's public website)
 * - X.root  -> https://X + PUBLIC_SUFFIX/root   (X's editor)
 */
object Gateway {
    /** Host suffix placed after the route name. */
    const val PUBLIC_SUFFIX = ".gateway-host.example"

    const val REGISTRY_HOME = "https://registry.example"

    private val SUHS: Regex = Regex(
        "^https?://(?:www\\.)?([A-Za-z0-9-]+)\\.suhs(?::[0-9]+)?([/?].*)?$"
    )
    /**
     * Matches a .root host followed by nothing or a single slash, so both map to /root.
     */
    private val ROOT_BARE: Regex = Regex(
        "^https?://(?:www\\.)?([A-Za-z0-9-]+)\\.root(?::[0-9]+)?/?$"
    )
    private val ROOT_QUERY: Regex = Regex(
        "^https?://(?:www\\.)?([A-Za-z0-9-]+)\\.root(?::[0-9]+)?/(\\?.+)$"
    )
    /**
     * Needs at least one character after the slash, so a lone trailing slash is left to ROOT_BARE.
     */
    private val ROOT_PATH: Regex = Regex(
        "^https?://(?:www\\.)?([A-Za-z0-9-]+)\\.root(?::[0-9]+)?(/.+)$"
    )

    /**
     * Translate [url] if it is a gateway address.
     *
     * Returns the real public URL to load instead, or null if this isn't a
     * gateway address at all, or if the relevant flag is switched off.
     */
    fun rewrite(
        url: String,
        suhsEnabled: Boolean,
        rootEnabled: Boolean,
    ): String? {
        if (suhsEnabled) {
            SUHS.matchEntire(url)?.let { m ->
                return "https://${m.groupValues[1]}$PUBLIC_SUFFIX${m.groupValues[2]}"
            }
        }
        if (rootEnabled) {
            ROOT_BARE.matchEntire(url)?.let { m ->
                return "https://${m.groupValues[1]}$PUBLIC_SUFFIX/root"
            }
            ROOT_QUERY.matchEntire(url)?.let { m ->
                return "https://${m.groupValues[1]}$PUBLIC_SUFFIX/root/${m.groupValues[2]}"
            }
            ROOT_PATH.matchEntire(url)?.let { m ->
                return "https://${m.groupValues[1]}$PUBLIC_SUFFIX/root${m.groupValues[2]}"
            }
        }
        // This is also returned for gateway addresses whose flag is off; only isGatewayAddress
        // tells those apart from ordinary URLs.
        return null
    }

    /** True if [url] looks like a gateway address, regardless of flags. */
    fun isGatewayAddress(url: String): Boolean =
        SUHS.containsMatchIn(url) || ROOT_BARE.containsMatchIn(url) ||
        ROOT_QUERY.containsMatchIn(url) || ROOT_PATH.containsMatchIn(url)

    /**
     * Trims what the user typed in the address bar and adds `https://` when
     * it has no scheme yet.
     */
    fun normalizeInput(input: String): String {
        val s = input.trim()
        if (s.isEmpty()) return s

        // Anything with a scheme already is a full address; load it as-is.
        if (s.contains("://")) return s

        return "https://$s"
    }

    /** Cheap shape check: a single word containing a dot, or `localhost`. */
    fun looksLikeAddress(input: String): Boolean {
        val s = input.trim()
        // Any space makes the input count as text rather than an address, even if it contains a
        // dot.
        if (s.isEmpty() || s.contains(" ")) return false
        if (s.contains(".") || s.equals("localhost", ignoreCase = true)) return true
        return false
    }
}
