/*
 * Defines the fixed list of feature switches and reads or writes each switch's on/off state in a
 * private SharedPreferences file. ALL is the only source of keys and defaults. isEnabled looks a
 * key up there first and falls back to its default until setEnabled has stored a value, so no
 * switch needs setting up before it is first read.
 */
package com.dalritor.browser

import android.content.Context

/** The current set of flags, with the defaults used when nothing has been
 *  saved for a key yet. */
object Flags {
    /**
     * Both isEnabled and setEnabled open this file, so renaming it makes every saved choice fall
     * back to its default.
     */
    private const val PREFS = "suhs_flags"

    /**
     * Each key is the name stored in preferences, so renaming a key drops the user's saved choice
     * for it and the default applies again.
     */
    val ALL: List<Flag> = listOf(
        Flag(
            key = "gateway_suhs",
            title = "SUHS addresses (.suhs)",
            description =
                "When on, typing an address like yourname.suhs opens that person's " +
                "public SUHS website. When off, .suhs addresses will not open at all.",
            default = true,
        ),
        Flag(
            key = "gateway_root",
            title = "Editor addresses (.root)",
            description =
                "When on, typing an address like yourname.root opens that site's editor, " +
                "where the owner changes their site. When off, .root addresses will not " +
                "open at all.",
            default = true,
        ),
        Flag(
            key = "javascript",
            title = "JavaScript",
            description =
                "Lets websites run interactive code. Almost every modern site needs this " +
                "to work properly, including the SUHS editor. Turning it off stops scripts " +
                "from running, but many pages will look broken or refuse to work.",
            default = true,
        ),
        Flag(
            key = "desktop_mode",
            title = "Desktop websites",
            description =
                "Asks websites to show you their computer version instead of their phone " +
                "version. Useful when a site's phone version hides things you need. Some " +
                "pages are harder to use on a small screen this way.",
            default = false,
        ),
        Flag(
            key = "block_third_party_cookies",
            title = "Block third-party cookies",
            description =
                "Stops companies other than the site you are visiting from saving cookies " +
                "in this browser. This is how advertisers follow you from site to site. " +
                "Some sign-in buttons and embedded content may stop working.",
            default = false,
        ),
        Flag(
            key = "save_history",
            title = "Save browsing history",
            description =
                "When on, this browser remembers the pages you visit so you can find them " +
                "again later in History. When off, nothing about your visits is remembered " +
                "on this device.",
            default = true,
        ),
        Flag(
            key = "tor",
            title = "Tor (.onion sites)",
            description =
                "Route browsing through Tor so you can open .onion addresses. Needs the " +
                "Orbot app installed and running. Slower, but more private. When Tor is " +
                "on and Orbot is not running, pages will not load until Orbot is started.",
            default = false,
        ),
    )

    fun isEnabled(context: Context, key: String): Boolean {
        // A key not in ALL answers false without touching storage, even if setEnabled once stored
        // true under it.
        val flag = ALL.firstOrNull { it.key == key } ?: return false
        // The flag's default is returned only while nothing has been saved for the key; for
        // example, tor reads false until set.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(key, flag.default)
    }

    fun setEnabled(context: Context, key: String, enabled: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isEnabled already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(key, enabled).apply()
    }
}
