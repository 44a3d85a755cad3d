/*
 * Checks the bookmark and history lists end to end, and the text form that saved page lists are
 * stored in. Each list test fills a store through MainActivity and opens ListsActivity for a
 * result. It then clicks or long-presses a row, passes the result back, and checks what the
 * WebView last loaded or what a fresh BookmarkStore or HistoryStore reads back.
 */
package com.dalritor.browser

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ListsTest : BrowserTestBase() {
    private fun visit(main: MainActivity, address: String) {
        type(main, address)
        pageLoaded(main, "https://$address")
    }

    @Test
    fun bookmarksToggleFromBarAndMenuOpenFromListAndDeleteOnLongPress() {
        val main = startMain()
        visit(main, "example.com/one")
        main.findViewById<View>(R.id.btn_bookmark).performClick()
        visit(main, "example.com/two")
        // Three menu presses on page two toggle it on, off and on again, so both pages end up
        // saved, with the newer bookmark listed first.
        menu(main, R.string.menu_bookmark)
        menu(main, R.string.menu_bookmark)
        menu(main, R.string.menu_bookmark)
        assertEquals(
            listOf("https://example.com/two", "https://example.com/one"),
            BookmarkStore(main).list().map { it.url }
        )

        menu(main, R.string.menu_bookmarks)
        val (request, lists) = openForResult(main, ListsActivity::class.java)
        // The clear button stays hidden for bookmarks; the history test below uses it.
        assertEquals(View.GONE, lists.findViewById<Button>(R.id.btn_clear_list).visibility)
        // Position 1 is example.com/one, because the rows follow the store's newest-first order.
        lists.findViewById<ListView>(R.id.pages_list).performItemClick(null, 1, 1)
        returnResult(main, request, lists)
        assertEquals("https://example.com/one", shadowOf(web(main)).lastLoadedUrl)

        menu(main, R.string.menu_bookmarks)
        val again = openForResult(main, ListsActivity::class.java).second
        val rows = again.findViewById<ListView>(R.id.pages_list)
        // Each long press on row 0 removes one bookmark. After the first, one row is left and the
        // empty text stays hidden; after the second, it shows and the store is empty.
        rows.onItemLongClickListener.onItemLongClick(rows, null, 0, 0)
        assertEquals(View.GONE, again.findViewById<TextView>(R.id.pages_empty).visibility)
        rows.onItemLongClickListener.onItemLongClick(rows, null, 0, 0)
        assertEquals(View.VISIBLE, again.findViewById<TextView>(R.id.pages_empty).visibility)
        assertTrue(BookmarkStore(main).list().isEmpty())
    }

    @Test
    fun historyRecordsLoadsWhileOnOpensAPageAndClears() {
        val main = launch()
        visit(main.get(), "example.com/seen")
        // launch returns a controller, which flipFlag takes. Flipping save_history here turns
        // recording off, so the second visit is left out.
        flipFlag(main, "save_history")
        visit(main.get(), "example.com/unseen")
        assertEquals(listOf("https://example.com/seen"), HistoryStore(main.get()).list().map { it.url })

        menu(main.get(), R.string.menu_history)
        val (request, lists) = openForResult(main.get(), ListsActivity::class.java)
        assertEquals(View.GONE, lists.findViewById<TextView>(R.id.pages_empty).visibility)
        lists.findViewById<ListView>(R.id.pages_list).performItemClick(null, 0, 0)
        returnResult(main.get(), request, lists)
        assertEquals("https://example.com/seen", shadowOf(web(main.get())).lastLoadedUrl)

        menu(main.get(), R.string.menu_history)
        val again = openForResult(main.get(), ListsActivity::class.java).second
        again.findViewById<Button>(R.id.btn_clear_list).performClick()
        assertEquals(View.VISIBLE, again.findViewById<TextView>(R.id.pages_empty).visibility)
        assertTrue(HistoryStore(main.get()).list().isEmpty())
    }

    @Test
    fun savedPagesKeepOrderAndAnyCharactersAndUnreadableTextIsEmpty() {
        // Addresses and titles hold quotes, commas, a newline, brackets, a backslash and a
        // non-ASCII letter; the round trip must keep each of them and the order.
        val pages = listOf(
            SavedPage("https://a.example/?q=1,2", "Quote \" comma, and\nnewline", 5L),
            SavedPage("https://b.example/ü", "[{]}\\", 6L)
        )
        assertEquals(pages, parsePages(serializePages(pages)))
        // Null input and text that is not a serialized list both parse to an empty list rather
        // than failing.
        assertTrue(parsePages(null).isEmpty())
        assertTrue(parsePages("not a list").isEmpty())
    }
}
