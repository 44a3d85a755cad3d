package com.dalritor.browser

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NavigationTest : BrowserTestBase() {
    @Test
    fun launcherShowsHomePageInOneTabAndLinksOpenInTabs() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        val activity = controller.get()
        val home = shadowOf(web(activity)).lastLoadDataWithBaseURL
        assertTrue(home.data.contains("SUHS Browser"))
        // One tab plus the trailing add button.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.tab_strip_row).childCount)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")))
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.tab_strip_row).childCount)
        assertEquals("https://example.org/page", shadowOf(web(activity)).lastLoadedUrl)

        val linked = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("http://example.net/")))
        assertEquals("http://example.net/", shadowOf(web(linked)).lastLoadedUrl)
    }
}
