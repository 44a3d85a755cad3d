/*
 * Shows a page's saved HTML source and lets the user copy it. onCreate sets the heading from the
 * intent's title or URL. It then reads the file named by EXTRA_SOURCE_PATH on a background thread.
 * The main thread takes the text back, stores it in source, displays it and enables copying.
 */
package com.dalritor.browser

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread

/** Shows the HTML source of a page, read from the file passed in the intent.
 *  The file is loaded off the main thread so a big page can't stall the UI. */
class HtmlViewerActivity : Activity() {
    /**
     * Stays null until the file has been read, and the copy handler does nothing while it is null.
     */
    private var source: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_viewer)
        title = getString(R.string.html_viewer_title)

        val pageUrl = intent.getStringExtra(EXTRA_PAGE_URL) ?: ""
        val pageTitle = intent.getStringExtra(EXTRA_PAGE_TITLE).orEmpty()
        // The title is preferred over the URL, and with neither the generic viewer title is shown.
        findViewById<TextView>(R.id.html_source_of).text = when {
            pageTitle.isNotEmpty() -> getString(R.string.html_source_of, pageTitle)
            pageUrl.isNotEmpty() -> getString(R.string.html_source_of, pageUrl)
            else -> getString(R.string.html_viewer_title)
        }

        val codeView = findViewById<TextView>(R.id.html_source_text)
        val copyBtn = findViewById<Button>(R.id.html_copy_button)
        // Disabled until the read succeeds, so the loading placeholder can't be copied.
        copyBtn.isEnabled = false
        copyBtn.setOnClickListener {
            val text = source ?: return@setOnClickListener
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Page HTML", text))
            Toast.makeText(this, R.string.html_copied, Toast.LENGTH_SHORT).show()
        }

        val path = intent.getStringExtra(EXTRA_SOURCE_PATH)
        // Without a path there is nothing to show, so the screen reports failure and closes at
        // once.
        if (path.isNullOrEmpty()) {
            Toast.makeText(this, R.string.html_load_failed, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        codeView.text = getString(R.string.html_loading)
        thread {
            val text = try {
                // Any exception from the read becomes null, for example a missing file, and leads
                // to the same failure toast.
                File(path).readText()
            } catch (e: Exception) {
                null
            }
            // Views may only be changed on the main thread, so the result is handed back there.
            runOnUiThread {
                if (text == null) {
                    Toast.makeText(this, R.string.html_load_failed, Toast.LENGTH_LONG).show()
                    finish()
                    return@runOnUiThread
                }
                source = text
                codeView.text = text
                copyBtn.isEnabled = true
            }
        }
    }

    companion object {
        /** Path of the file holding the source text. */
        const val EXTRA_SOURCE_PATH = "source_path"
        const val EXTRA_PAGE_URL = "page_url"
        const val EXTRA_PAGE_TITLE = "page_title"
    }
}
