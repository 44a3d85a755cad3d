/*
 * Shows either bookmarks or history, chosen by the mode extra, as a list of titles and URLs, and
 * returns the tapped page's URL to the caller. refresh() reloads the chosen store into PageAdapter
 * and shows the empty-state text when there is nothing to list. It runs at start and after every
 * change. History mode adds a clear-all button, while bookmarks mode lets a long press delete an
 * entry.
 */
package com.dalritor.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

class ListsActivity : Activity() {
    private lateinit var bookmarkStore: BookmarkStore
    private lateinit var historyStore: HistoryStore
    private lateinit var adapter: PageAdapter
    private lateinit var mode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lists)
        // Any mode other than MODE_HISTORY, including a missing extra, behaves as bookmarks mode
        // everywhere below.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_BOOKMARKS
        bookmarkStore = BookmarkStore(this)
        historyStore = HistoryStore(this)

        title = getString(if (mode == MODE_HISTORY) R.string.history_title else R.string.bookmarks_title)

        val clearButton = findViewById<Button>(R.id.btn_clear_list)
        if (mode == MODE_HISTORY) {
            clearButton.visibility = View.VISIBLE
            clearButton.setOnClickListener {
                historyStore.clear()
                refresh()
            }
        } else {
            clearButton.visibility = View.GONE
        }

        val listView = findViewById<ListView>(R.id.pages_list)
        adapter = PageAdapter()
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val page = adapter.getItem(position)
            // Tapping an entry finishes with RESULT_OK and the page URL in EXTRA_OPEN_URL.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_OPEN_URL, page.url))
            finish()
        }
        listView.setOnItemLongClickListener { _, _, position, _ ->
            if (mode == MODE_BOOKMARKS) {
                // Removal is keyed by URL and is followed by a full reload, so the list reflects
                // whatever the store now holds.
                bookmarkStore.remove(adapter.getItem(position).url)
                refresh()
            }
            // The long press is reported as handled in both modes, so in history mode it is
            // consumed and does nothing.
            true
        }

        refresh()
    }

    private fun refresh() {
        val pages = if (mode == MODE_HISTORY) historyStore.list() else bookmarkStore.list()
        adapter.setPages(pages)
        // The empty-state text is toggled on every refresh, so clearing history or deleting the
        // last bookmark shows it right away.
        findViewById<TextView>(R.id.pages_empty).visibility =
            if (pages.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Holds a snapshot list that setPages replaces wholesale. Item IDs are just positions, and
     * recycled rows are reused through convertView.
     */
    private inner class PageAdapter : BaseAdapter() {
        private var pages: List<SavedPage> = emptyList()

        fun setPages(pages: List<SavedPage>) {
            this.pages = pages
            notifyDataSetChanged()
        }

        override fun getCount(): Int = pages.size

        override fun getItem(position: Int): SavedPage = pages[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_page, parent, false)
            val page = pages[position]
            view.findViewById<TextView>(R.id.page_title).text = page.title
            view.findViewById<TextView>(R.id.page_url).text = page.url
            return view
        }
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_OPEN_URL = "open_url"
        const val MODE_BOOKMARKS = "bookmarks"
        const val MODE_HISTORY = "history"
    }
}
