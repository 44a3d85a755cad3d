/*
 * Same pattern as the media launcher but for raw HTML: the source goes to a fixed cache file, and
 * only its path, the page URL and the title travel in the Intent. Each run replaces the previous
 * page_source.html.
 */
package com.dalritor.browser

import android.content.Intent
import android.widget.Toast
import java.io.File

/**
 * Stashes the page source in a cache file, then starts [HtmlViewerActivity],
 * hopping back to the main thread for the startActivity call.
 */
internal class PageHtmlLauncher(
    private val activity: MainActivity,
    private val html: String,
    private val pageUrl: String,
    private val pageTitle: String,
) : Runnable {
    override fun run() {
        try {
            val file = File(activity.cacheDir, "page_source.html")
            file.writeText(html)
            // Posted only after the write succeeds, so the viewer never receives a path to a
            // partly written file.
            activity.mainHandler.post {
                activity.startActivity(
                    Intent(activity, HtmlViewerActivity::class.java)
                        .putExtra(HtmlViewerActivity.EXTRA_SOURCE_PATH, file.absolutePath)
                        .putExtra(HtmlViewerActivity.EXTRA_PAGE_URL, pageUrl)
                        .putExtra(HtmlViewerActivity.EXTRA_PAGE_TITLE, pageTitle),
                )
            }
        } catch (_: Exception) {
            // A write failure shows a Toast and the viewer is not started.
            activity.mainHandler.post {
                Toast.makeText(activity, R.string.html_load_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
