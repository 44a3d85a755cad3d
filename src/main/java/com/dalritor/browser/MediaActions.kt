/*
 * Helpers that scanned-media screens call with a Context, used both for Toasts and for the
 * download and clipboard services. The kind string only matters when it equals "video"; any other
 * value gets image defaults, for example jpg and image/jpeg.
 */
package com.dalritor.browser

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast

/**
 * Shared download/copy behavior for scanned media.
 */
object MediaActions {
    /** Whether [url] can go through the system DownloadManager at all. */
    fun isDownloadable(url: String): Boolean =
        url.startsWith("http://") || url.startsWith("https://")

    fun fileNameFor(url: String, kind: String): String {
        val fromPath = try {
            Uri.parse(url).lastPathSegment
        } catch (_: Exception) {
            // A parse failure or a null segment both become an empty string, which leads to the
            // fallback name.
            null
        }.orEmpty().trim()
        if (fromPath.isNotEmpty() && '.' in fromPath) {
            return fromPath
        }
        val extension = if (kind == "video") "mp4" else "jpg"
        return "suhs-media-${System.currentTimeMillis()}.$extension"
    }

    fun downloadUrl(context: Context, url: String, kind: String) {
        if (!isDownloadable(url)) {
            Toast.makeText(context, R.string.media_cannot_download, Toast.LENGTH_LONG).show()
            return
        }
        try {
            // The MIME type comes from the URL's extension, else from kind; it is also the hint
            // guessFileName uses when the URL gives no extension.
            val fallbackMime = if (kind == "video") "video/mp4" else "image/jpeg"
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)) ?: fallbackMime
            val fileName = URLUtil.guessFileName(url, null, mime)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mime)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    fun copyLink(context: Context, url: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip with the plain-text URL under the label "Media link".
        clipboard.setPrimaryClip(ClipData.newPlainText("Media link", url))
        Toast.makeText(context, R.string.media_link_copied, Toast.LENGTH_SHORT).show()
    }
}
