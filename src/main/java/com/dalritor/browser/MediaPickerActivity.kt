/*
 * Shows a list of media entries read from a JSON file whose path comes in the launching intent,
 * and lets the user download one or copy its link. onCreate reads and parses the file on a worker
 * thread. Back on the UI thread it turns the "items" array into MediaItem values, writes a header
 * with the count and an optional embedded note, and binds a two-line list. Tapping a row opens
 * showItemDialog, which passes the chosen action to MediaActions. The activity shows a toast and
 * finishes itself when the path is missing, the file cannot be parsed, or no usable items remain.
 */
package com.dalritor.browser

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

class MediaPickerActivity : Activity() {

    companion object {
        const val EXTRA_DATA_PATH = "data_path"
        const val EXTRA_PAGE_TITLE = "page_title"
        const val EXTRA_PAGE_URL = "page_url"
    }

    /**
     * One list row. Any kind other than "video" is labelled as an image. downloadable and fileName
     * are worked out through MediaActions each time they are read, not stored.
     */
    data class MediaItem(
        val url: String,
        val kind: String,
        val label: String
    ) {
        val downloadable: Boolean get() = MediaActions.isDownloadable(url)

        val fileName: String get() = MediaActions.fileNameFor(url, kind)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_picker)
        title = getString(R.string.media_viewer_title)

        val pageTitle = intent.getStringExtra(EXTRA_PAGE_TITLE) ?: ""
        val header = findViewById<TextView>(R.id.media_header)
        val list = findViewById<ListView>(R.id.media_list)

        // A null or empty path ends the activity before any thread starts, so the worker never
        // sees a blank path.
        val path = intent.getStringExtra(EXTRA_DATA_PATH)
        if (path.isNullOrEmpty()) {
            Toast.makeText(this, R.string.media_load_failed, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        header.text = getString(R.string.media_loading)
        // The file is read off the main thread. Any exception, whether a missing file or bad JSON,
        // becomes null, so the UI branch handles both failures the same way.
        thread {
            val root = try {
                JSONObject(File(path).readText())
            } catch (_: Exception) {
                null
            }
            // Views and finish() are touched only here on the UI thread, after parsing is done.
            runOnUiThread {
                if (root == null) {
                    Toast.makeText(this, R.string.media_load_failed, Toast.LENGTH_LONG).show()
                    finish()
                    return@runOnUiThread
                }

                val items = mutableListOf<MediaItem>()
                // A missing or non-array "items" value is treated as an empty list and ends in the
                // media_none toast.
                val arr = root.optJSONArray("items")
                if (arr != null) {
                    for (index in 0 until arr.length()) {
                        // Entries that are not objects, or whose trimmed url is empty, are
                        // skipped. For example, [{"url":" "},{"url":"a.jpg"}] yields one item.
                        val item = arr.optJSONObject(index) ?: continue
                        val url = item.optString("url").trim()
                        if (url.isEmpty()) continue
                        items.add(
                            MediaItem(
                                url = url,
                                kind = item.optString("kind", "image"),
                                label = item.optString("label", "")
                            )
                        )
                    }
                }

                if (items.isEmpty()) {
                    Toast.makeText(this, R.string.media_none, Toast.LENGTH_LONG).show()
                    finish()
                    return@runOnUiThread
                }

                // embedded defaults to 0, and only a positive count adds the second header line.
                val embedded = root.optInt("embedded", 0)
                header.text = buildString {
                    // With a non-empty page title the header reads as count plus title; otherwise
                    // only the count is used.
                    append(
                        if (pageTitle.isNotEmpty()) {
                            getString(R.string.media_count, items.size, pageTitle)
                        } else {
                            getString(R.string.media_count_no_title, items.size)
                        }
                    )
                    if (embedded > 0) {
                        append("\n")
                        append(getString(R.string.media_embedded_note, embedded))
                    }
                }

                // ArrayAdapter fills text1 with toString(), and getView then overwrites both text1
                // and text2.
                list.adapter = object : ArrayAdapter<MediaItem>(
                    this,
                    android.R.layout.simple_list_item_2,
                    android.R.id.text1,
                    items
                ) {
                    override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
                        val view = super.getView(position, convertView, parent)
                        // A null item leaves the recycled view as it is.
                        val item = getItem(position) ?: return view
                        val kind = if (item.kind == "video") {
                            getString(R.string.media_video)
                        } else {
                            getString(R.string.media_image)
                        }
                        view.findViewById<TextView>(android.R.id.text1).text =
                            "$kind — ${item.fileName}"
                        view.findViewById<TextView>(android.R.id.text2).text = buildString {
                            append(item.url)
                            // Entries MediaActions reports as not downloadable get the page-only
                            // note appended after the URL.
                            if (!item.downloadable) {
                                append(" — ")
                                append(getString(R.string.media_page_only))
                            }
                        }
                        return view
                    }
                }
                // The index maps straight into items because the adapter is backed by that same
                // list.
                list.setOnItemClickListener { _, _, index, _ ->
                    showItemDialog(items[index])
                }
            }
        }
    }

    /**
     * Builds the per-item dialog. The long page-only note is added only for entries that are not
     * downloadable, but the download button is offered either way.
     */
    internal fun showItemDialog(item: MediaItem) {
        val message = buildString {
            append(item.url)
            if (!item.downloadable) {
                append("\n\n")
                append(getString(R.string.media_page_only_long))
            }
        }
        AlertDialog.Builder(this)
            .setTitle(item.fileName)
            .setMessage(message)
            .setPositiveButton(R.string.media_download) { _, _ ->
                MediaActions.downloadUrl(this, item.url, item.kind)
            }
            .setNeutralButton(R.string.media_copy_link) { _, _ ->
                MediaActions.copyLink(this, item.url)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
