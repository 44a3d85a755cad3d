/*
 * Drives MainActivity under Robolectric to check launching, address handling, tabs, toolbar
 * buttons and the page actions that hand work to other apps. Assertions read what the active tab's
 * ShadowWebView recorded: the last URL, the last inline HTML, and the counts of back, forward and
 * reload calls. The tab strip row holds one view per tab followed by the add button, so every
 * child count here is the number of tabs plus one.
 */
package com.dalritor.browser

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class NavigationTest : BrowserTestBase() {
    private fun tabRow(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.tab_strip_row)

    @Test
    fun launcherShowsHomePageInOneTabAndLinksOpenInTabs() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        val activity = controller.get()
        // The home page is loaded as inline HTML rather than by URL, so its text is checked in
        // lastLoadDataWithBaseURL.
        assertTrue(shadowOf(web(activity)).lastLoadDataWithBaseURL.data.contains("SUHS Browser"))
        // One tab plus the trailing add button.
        assertEquals(2, tabRow(activity).childCount)

        // A link delivered to the running activity opens a second tab there, taking the row from 2
        // to 3 children.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")))
        assertEquals(3, tabRow(activity).childCount)
        assertEquals("https://example.org/page", shadowOf(web(activity)).lastLoadedUrl)

        // A cold start with a link loads it as given; the http scheme is not upgraded.
        val linked = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("http://example.net/")))
        assertEquals("http://example.net/", shadowOf(web(linked)).lastLoadedUrl)
    }

    @Test
    fun addressBarLoadsHttpsSearchesWordsAndRewritesGatewayAddresses() {
        val activity = startMain()
        type(activity, "example.com")
        assertEquals("https://example.com", shadowOf(web(activity)).lastLoadedUrl)
        // Input containing a space becomes a search, with the space encoded as a plus sign.
        type(activity, "red apples")
        assertEquals("https://duckduckgo.com/?q=red+apples", shadowOf(web(activity)).lastLoadedUrl)
        // A .suhs name becomes a subdomain of the gateway host; a .root name becomes the same
        // subdomain with /root as the path.
        type(activity, "alice.suhs")
        assertEquals("https://alice.gateway-host.example", shadowOf(web(activity)).lastLoadedUrl)
        type(activity, "alice.root")
        assertEquals("https://alice.gateway-host.example/root", shadowOf(web(activity)).lastLoadedUrl)
    }

    @Test
    fun gatewayOffPageNamesTheFeatureThatIsOff() {
        val activity = startMain()
        // With both gateway flags off, each kind of address, with or without a path, gets an
        // inline page naming its own feature, and the tab takes the gateway-off title.
        Flags.setEnabled(activity, "gateway_suhs", false)
        Flags.setEnabled(activity, "gateway_root", false)
        type(activity, "alice.suhs/blog")
        assertTrue(shadowOf(web(activity)).lastLoadDataWithBaseURL.data.contains("The .suhs feature"))
        type(activity, "alice.root")
        assertTrue(shadowOf(web(activity)).lastLoadDataWithBaseURL.data.contains("The .root feature"))
        assertEquals(activity.getString(R.string.gateway_off_title), activity.activeTab()!!.title)
    }

    @Test
    fun tabsOpenSwitchCloseAndBackClosesATabWithNoHistory() {
        val activity = startMain()
        // The menu entry, the add button at the row's end and the nav button each open a tab,
        // taking 1 tab to 4, hence 5 children.
        menu(activity, R.string.menu_new_tab)
        tabRow(activity).getChildAt(tabRow(activity).childCount - 1).performClick()
        navButton(activity, R.string.menu_new_tab).performClick()
        assertEquals(5, tabRow(activity).childCount)

        tabRow(activity).getChildAt(0).performClick()
        type(activity, "first.example")
        // Closing the second tab while the first is active leaves 3 tabs (4 children) and keeps
        // the first page shown.
        tabRow(activity).getChildAt(1).findViewById<ImageButton>(R.id.tab_close).performClick()
        assertEquals(4, tabRow(activity).childCount)
        assertEquals("https://first.example", activity.activeTab()!!.url)
        // Closing a tab left of the active one keeps the active tab.
        tabRow(activity).getChildAt(1).performClick()
        type(activity, "second.example")
        tabRow(activity).getChildAt(0).findViewById<ImageButton>(R.id.tab_close).performClick()
        assertEquals("https://second.example", activity.activeTab()!!.url)

        // With history, Back steps back; without, it closes the tab.
        shadowOf(web(activity)).setCanGoBack(true)
        // The first Back only calls goBack. The second, with no history, closes the active tab,
        // leaving 1 tab plus the add button, and the activity keeps running.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web(activity)).goBackInvocations)
        shadowOf(web(activity)).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(2, tabRow(activity).childCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backForwardReloadAndHomeButtonsActOnTheActiveTab() {
        val activity = startMain()
        type(activity, "example.com")
        // The pages the WebView has been through.
        shadowOf(web(activity)).pushEntryToHistory("https://one.example")
        shadowOf(web(activity)).pushEntryToHistory("https://example.com")
        // Back, forward and reload each act once on the active WebView; Home sets the tab to
        // HOME_URL and loads the home HTML inline.
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(1, shadowOf(web(activity)).goBackInvocations)
        activity.findViewById<View>(R.id.btn_forward).performClick()
        assertEquals(1, shadowOf(web(activity)).goForwardInvocations)
        activity.findViewById<View>(R.id.btn_reload).performClick()
        assertEquals(1, shadowOf(web(activity)).reloadInvocations)
        activity.findViewById<View>(R.id.btn_home).performClick()
        assertEquals(MainActivity.HOME_URL, activity.activeTab()!!.url)
        assertTrue(shadowOf(web(activity)).lastLoadDataWithBaseURL.data.contains("SUHS Browser"))
    }

    @Test
    fun pageDownloadGoesToDownloadManagerAndMenuOpensDownloads() {
        val activity = startMain()
        // Calls the app's download listener with URL, user agent, content disposition, MIME type
        // and a length of 10. Exactly one DownloadManager request for that URL and a
        // download-started toast must follow.
        shadowOf(web(activity)).downloadListener.onDownloadStart(
            "https://files.example/report.pdf", "UA/1", "attachment; filename=report.pdf", "application/pdf", 10
        )
        val manager = activity.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(manager).requestCount)
        assertEquals("https://files.example/report.pdf", shadowOf(shadowOf(manager).getRequest(0)).uri.toString())
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // The downloads menu entry starts the system view-downloads screen.
        menu(activity, R.string.menu_downloads)
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun shareSendsThePageAddress() {
        val activity = startMain()
        type(activity, "example.com/a")
        menu(activity, R.string.menu_share)
        val chooser = shadowOf(activity).nextStartedActivity
        // Share starts a chooser; the page address is EXTRA_TEXT on the intent carried in the
        // chooser's EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun privacyNoteShowsItsText() {
        val activity = startMain()
        menu(activity, R.string.menu_privacy)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.privacy_text), dialog.message)
    }

    @Test
    fun desktopModeSetsUserAgentReloadsAndWidensViewport() {
        val main = launch()
        val activity = main.get()
        type(activity, "example.com")
        // Flipping desktop_mode sets the desktop user agent and reloads once. The viewport script
        // is evaluated after the next reported load, given here with a trailing slash.
        flipFlag(main, "desktop_mode")
        assertEquals(MainActivity.DESKTOP_USER_AGENT, web(activity).settings.userAgentString)
        assertEquals(1, shadowOf(web(activity)).reloadInvocations)
        pageLoaded(activity, "https://example.com/")
        assertEquals(MainActivity.DESKTOP_VIEWPORT_JS, shadowOf(web(activity)).lastEvaluatedJavascript)
    }

    @Test
    fun selectTextReenablesSelectionOnlyWithJavaScript() {
        val activity = startMain()
        val button = navButton(activity, R.string.select_text_title)
        button.performClick()
        assertEquals(MainActivity.SELECT_TEXT_JS, shadowOf(web(activity)).lastEvaluatedJavascript)
        // The callback receives the JSON text null, which still yields the enabled toast.
        shadowOf(web(activity)).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(activity.getString(R.string.select_text_enabled), ShadowToast.getTextOfLatestToast())

        // Pressing the same button with the javascript flag off gives the needs-JavaScript toast.
        Flags.setEnabled(activity, "javascript", false)
        button.performClick()
        assertEquals(activity.getString(R.string.select_text_needs_javascript), ShadowToast.getTextOfLatestToast())
    }
}
