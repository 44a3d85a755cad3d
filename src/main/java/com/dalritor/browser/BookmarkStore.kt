/*
 * Keeps saved pages as one serialized string in private shared preferences, newest first; every
 * call reparses the whole list, and writes replace it via apply.
 */
package com.dalritor.browser

import android.content.Context
import android.content.SharedPreferences

class BookmarkStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("suhs_bookmarks", Context.MODE_PRIVATE)

    fun list(): List<SavedPage> = parsePages(prefs.getString(KEY, null))

    fun isBookmarked(url: String): Boolean = list().any { it.url == url }

    fun add(url: String, title: String) {
        // Re-adding an existing URL moves it to the front instead of duplicating it; an empty
        // title is stored as the URL.
        val pages = list().filter { it.url != url }.toMutableList()
        pages.add(0, SavedPage(url, title.ifEmpty { url }, System.currentTimeMillis()))
        prefs.edit().putString(KEY, serializePages(pages)).apply()
    }

    fun remove(url: String) {
        val pages = list().filter { it.url != url }
        prefs.edit().putString(KEY, serializePages(pages)).apply()
    }

    companion object {
        private const val KEY = "bookmarks"
    }
}
