/*
 * Checks page tools that run scripts in the page or hand work to other screens and services: the
 * flags screen, HTML viewer, media picker, image download on long press and Tor routing. answer
 * fakes script results by feeding JSON text to the callback of the last evaluateJavascript call.
 * Results that appear later are awaited with waitUntil. Where Robolectric keeps too little, a
 * cookie manager and a WebView shadow are swapped in to record what the app passed.
 */
package com.dalritor.browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.webkit.ProxyController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

class PageToolsTest : BrowserTestBase() {
    private fun clipboardText() =
        context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    private fun downloads(activity: android.app.Activity) = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun pressDialogButton(which: Int) {
        latestDialog().getButton(which).performClick()
        // Idles the main looper so work posted by the button runs before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The page answers the script that the app last ran in it. */
    private fun answer(main: MainActivity, json: String?) {
        // Strings are quoted as JSON, as evaluateJavascript delivers string results; null becomes
        // the literal text null.
        shadowOf(web(main)).lastEvaluatedJavascriptCallback.onReceiveValue(json?.let { JSONObject.quote(it) } ?: "null")
    }

    /** Robolectric's cookie manager drops the third-party setting; this one keeps what the app hands it. */
    private class ThirdPartyCookies : RoboCookieManager() {
        /**
         * Holds the last setting per WebView. getValue throws for a WebView never set, so a read
         * proves the app made the call.
         */
        val accepted = mutableMapOf<WebView, Boolean>()
        override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) { accepted[webview] = accept }
        override fun acceptThirdPartyCookies(webview: WebView) = accepted.getValue(webview)
    }

    @Test
    fun flagsScreenSavesEachSwitchAndTheBrowserAppliesIt() {
        // Installed before launch so the app's startup call lands in this manager.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", ThirdPartyCookies())
        val main = launch()
        assertTrue(web(main.get()).settings.javaScriptEnabled)
        // JavaScript and third-party cookies start enabled; flipping both flags must turn both off
        // on the live WebView and store javascript as disabled.
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(web(main.get())))
        flipFlag(main, "javascript")
        flipFlag(main, "block_third_party_cookies")
        assertFalse(Flags.isEnabled(main.get(), "javascript"))
        assertFalse(web(main.get()).settings.javaScriptEnabled)
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web(main.get())))
    }

    @Test
    fun pageHtmlOpensFormattedInViewerAndCopies() {
        val main = startMain()
        type(main, "example.com")
        navButton(main, R.string.html_view_title).performClick()
        // A null answer gives the nothing-to-show toast.
        answer(main, null)
        assertEquals(main.getString(R.string.html_nothing), ShadowToast.getTextOfLatestToast())

        navButton(main, R.string.html_view_title).performClick()
        answer(main, "<html><head></head><body><div><p>Hi</p></div></body></html>")
        // The viewer launch and the enabled copy button are both waited for, since neither is in
        // place when the callback returns.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val viewer = Robolectric.buildActivity(HtmlViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val copy = viewer.findViewById<Button>(R.id.html_copy_button)
        waitUntil { copy.isEnabled }
        val shown = viewer.findViewById<TextView>(R.id.html_source_text).text.toString()
        // Six spaces before p match two per level for its three enclosing elements, div, body and
        // html; Hi stays on its tags' line.
        assertTrue(shown, shown.contains("\n      <p>Hi</p>\n"))
        copy.performClick()
        assertEquals(shown, clipboardText())

        // With JavaScript off, the HTML tool loads the page address under view-source: instead.
        Flags.setEnabled(main, "javascript", false)
        navButton(main, R.string.html_view_title).performClick()
        assertEquals("view-source:https://example.com", shadowOf(web(main)).lastLoadedUrl)
    }

    @Test
    fun pageMediaListsItemsToDownloadOrCopy() {
        val main = startMain()
        type(main, "example.com")
        // The tab title is set so the picker header can name the page.
        main.activeTab()!!.title = "Gallery"
        navButton(main, R.string.media_title).performClick()
        // No items and no embedded media give the none-found toast.
        answer(main, """{"items":[],"embedded":0}""")
        assertEquals(main.getString(R.string.media_none), ShadowToast.getTextOfLatestToast())

        navButton(main, R.string.media_title).performClick()
        answer(
            main,
            """{"items":[{"url":"https://img.example/cat.png","kind":"image"},""" +
                """{"url":"blob:https://example.com/1","kind":"video"}],"embedded":3}"""
        )
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val header = picker.findViewById<TextView>(R.id.media_header)
        // The header has the item count with the tab title, then a second line with the embedded
        // count from the answer.
        waitUntil { header.text.startsWith("2") }
        assertEquals(
            picker.getString(R.string.media_count, 2, "Gallery") + "\n" + picker.getString(R.string.media_embedded_note, 3),
            header.text.toString()
        )
        val list = picker.findViewById<ListView>(R.id.media_list)
        list.performItemClick(null, 0, 0)
        // The positive button on the image row queues a download titled with the URL's file name,
        // with MIME type image/png matching the .png ending.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(downloads(picker).getRequest(0))
        assertEquals("https://img.example/cat.png", request.uri.toString())
        assertEquals("cat.png", request.title)
        assertEquals("image/png", request.mimeType)
        list.performItemClick(null, 1, 1)
        // The neutral button on the blob row copies its address to the clipboard.
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("blob:https://example.com/1", clipboardText())
    }

    @Test
    fun longPressOnAnImageOffersDownload() {
        val main = startMain()
        val view = web(main)
        // A long press on an image hit opens a dialog titled with the image's file name; its
        // positive button downloads the image.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://img.example/dog.jpg"))
        shadowOf(view).onLongClickListener.onLongClick(view)
        assertEquals("dog.jpg", shadowOf(latestDialog()).title)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://img.example/dog.jpg", shadowOf(downloads(main).getRequest(0)).uri.toString())
    }

    /** Keeps the proxy rules in force as each page began to load. */
    @Implements(WebView::class)
    class ProxyAtLoad : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            // Read before the real load, so each entry shows the rules in force at that moment; a
            // later load of the same URL replaces it.
            rules[url] = ProxyController.getInstance().proxyOverride?.proxyRules
            super.loadUrl(url)
        }

        companion object {
            val rules = mutableMapOf<String, List<String>?>()
        }
    }

    @Test
    @Config(shadows = [ProxyAtLoad::class])
    fun torRoutesThroughOrbotWarnsWhenUnreachableAndClearsWhenOff() {
        installApp(TorHelper.ORBOT_PACKAGE, "Orbot")
        val main = launch()
        // With Orbot installed, turning tor on sets a SOCKS proxy on local port 9050, then shows a
        // dialog saying Orbot is not running.
        flipFlag(main, "tor")
        assertEquals(listOf("socks://127.0.0.1:9050"), ProxyController.getInstance().proxyOverride!!.proxyRules)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(main.get().getString(R.string.tor_orbot_not_running), shadowOf(latestDialog()).message)
        // Neutral starts an intent for the Orbot package; positive opens its store page by package
        // id.
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(TorHelper.ORBOT_PACKAGE, shadowOf(main.get()).nextStartedActivity.`package`)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=${TorHelper.ORBOT_PACKAGE}", shadowOf(main.get()).nextStartedActivity.dataString)

        flipFlag(main, "tor")
        // Turning tor off removes the proxy override entirely.
        assertNull(ProxyController.getInstance().proxyOverride)

        // Started with Tor on, a link handed in loads through the proxy from the first page.
        Flags.setEnabled(context, "tor", true)
        // Because rules are captured at loadUrl time, a proxy applied only after the first load
        // began would leave null here.
        startMain(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/")))
        assertEquals(listOf("socks://127.0.0.1:9050"), ProxyAtLoad.rules["https://example.org/"])
    }
}
