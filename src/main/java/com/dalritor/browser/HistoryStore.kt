/*
 * Keeps a newest-first list of visited pages as one serialized string in a private preferences
 * file, and rewrites the whole list on every add.
 */
package com.dalritor.browser

import android.content.Context
import android.content.SharedPreferences

/** Visited-page history, newest first. Capped so it can't grow without bound. */
class HistoryStore(context: Context) {
    private val prefs = context.getSharedPreferences("suhs_history", Context.MODE_PRIVATE)

    fun list(): List<SavedPage> = parsePages(prefs.getString(KEY, null))

    fun add(url: String, title: String) {
        if (url.startsWith("about:") || url.startsWith("data:")) return
        // Removing any entry with the same URL before inserting at the front moves a revisited
        // page to the top instead of listing it twice.
        val current = list().filter { it.url != url }.toMutableList()
        current.add(0, SavedPage(url, title.ifEmpty { url }, System.currentTimeMillis()))
        // Keeps the 500 newest entries, so the oldest fall off the end.
        val capped = current.take(MAX_ENTRIES)
        prefs.edit().putString(KEY, serializePages(capped)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        private const val KEY = "history"
        private const val MAX_ENTRIES = 500
    }
}
