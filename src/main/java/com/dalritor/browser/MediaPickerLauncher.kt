/*
 * Runs off the main thread to write the scanned media JSON, then starts the picker with only the
 * file path, page URL and title as extras. Every run writes the same fixed file name, so a newer
 * scan overwrites an older one.
 */
package com.dalritor.browser

import android.content.Intent
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/**
 * Writes the scanned-media JSON to a cache file, then posts the launch of
 * [MediaPickerActivity] to the main thread.
 */
internal class MediaPickerLauncher(
    private val activity: MainActivity,
    private val scanned: JSONObject,
    private val pageUrl: String,
    private val pageTitle: String,
) : Runnable {
    override fun run() {
        try {
            val file = File(activity.cacheDir, "page_media.json")
            file.writeText(scanned.toString())
            // The launch is posted only after writeText returns, so the file is complete before
            // the picker starts.
            activity.mainHandler.post {
                activity.startActivity(
                    Intent(activity, MediaPickerActivity::class.java)
                        .putExtra(MediaPickerActivity.EXTRA_DATA_PATH, file.absolutePath)
                        .putExtra(MediaPickerActivity.EXTRA_PAGE_URL, pageUrl)
                        .putExtra(MediaPickerActivity.EXTRA_PAGE_TITLE, pageTitle),
                )
            }
        } catch (_: Exception) {
            // The catch covers the write and the post call; the posted startActivity runs later on
            // the main thread, outside this try.
            activity.mainHandler.post {
                Toast.makeText(activity, R.string.media_load_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
