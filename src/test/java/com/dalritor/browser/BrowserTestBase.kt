package com.dalritor.browser

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.PopupMenu
import com.dalritor.browser.host.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Starts the app the way the launcher does, with the stand-ins of stubs/ in place. */
@RunWith(RobolectricTestRunner::class)
abstract class BrowserTestBase {
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun installKeyStore() {
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun removeKeyStore() {
        AndroidKeyStoreStandIn.uninstall()
        System.clearProperty("suhs.api.base")
    }

    fun launcherIntent(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    fun startMain(intent: Intent = launcherIntent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun web(activity: MainActivity): WebView = activity.activeTab()!!.webView

    fun type(activity: MainActivity, text: String) {
        val bar = activity.findViewById<EditText>(R.id.address_bar)
        bar.setText(text)
        bar.onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    /** Calls the page callbacks that a real WebView would make when [url] loads. */
    fun pageLoaded(activity: MainActivity, url: String) {
        val view = web(activity)
        val client = shadowOf(view).webViewClient
        client.onPageStarted(view, url, null)
        client.onPageFinished(view, url)
    }

    fun menu(activity: MainActivity, title: Int) {
        activity.findViewById<android.view.View>(R.id.btn_menu).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            .first { it.title == activity.getString(title) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** Runs the main looper until [done] holds, giving background threads time to post. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
