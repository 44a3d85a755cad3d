/*
 * One saved page, a bookmark or a history entry, and the JSON text that BookmarkStore and
 * HistoryStore keep their whole list in. Order is kept, and JSON quoting carries any characters in
 * titles and URLs.
 */
package com.dalritor.browser

import org.json.JSONArray
import org.json.JSONObject

data class SavedPage(
    val url: String,
    val title: String,
    val time: Long
)

/** Reads a list written by [serializePages]; null or unreadable text gives an empty list. */
fun parsePages(text: String?): List<SavedPage> {
    if (text == null) return emptyList()
    return try {
        val arr = JSONArray(text)
        (0 until arr.length()).map {
            val page = arr.getJSONObject(it)
            SavedPage(page.getString("url"), page.getString("title"), page.optLong("time"))
        }
    } catch (_: Exception) {
        emptyList()
    }
}

fun serializePages(pages: List<SavedPage>): String {
    val arr = JSONArray()
    pages.forEach { arr.put(JSONObject().put("url", it.url).put("title", it.title).put("time", it.time)) }
    return arr.toString()
}
