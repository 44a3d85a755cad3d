package com.dalritor.browser

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.PopupMenu
import com.dalritor.browser.host.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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

    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun startMain(intent: Intent = launcherIntent()): MainActivity = launch(intent).get()

    /** Opens the Feature flags screen from the menu, flips the flag's switch and comes back. */
    fun flipFlag(main: ActivityController<MainActivity>, key: String) {
        menu(main.get(), R.string.menu_flags)
        val started = shadowOf(main.get()).nextStartedActivity
        main.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        val title = Flags.ALL.first { it.key == key }.title
        val rows = settings.findViewById<android.widget.LinearLayout>(R.id.flags_container)
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<android.widget.Switch>(R.id.flag_switch) }
            .first { it.text == title }.performClick()
        settings.finish()
        main.restart().resume()
    }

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

    /** The nav bar button whose description is [label]: a string resource id or the text itself. */
    fun navButton(activity: MainActivity, label: Any): android.view.View {
        val text = if (label is Int) activity.getString(label) else label
        val row = activity.findViewById<android.widget.LinearLayout>(R.id.buttons_row)
        return (0 until row.childCount).map { row.getChildAt(it) }.first { it.contentDescription == text }
    }

    /** A link tapped in the page: the app may take it, else the WebView loads it. */
    fun clickLink(activity: MainActivity, url: String) {
        val view = web(activity)
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (!shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request)) view.loadUrl(url)
    }

    fun menu(activity: MainActivity, title: Int) {
        activity.findViewById<android.view.View>(R.id.btn_menu).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            .first { it.title == activity.getString(title) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** Starts the activity that [parent] last started for a result; gives its request code too. */
    fun <T : android.app.Activity> openForResult(parent: android.app.Activity, type: Class<T>): Pair<Int, T> {
        val started = shadowOf(parent).nextStartedActivityForResult
        return started.requestCode to Robolectric.buildActivity(type, started.intent).setup().get()
    }

    /** Hands [child]'s result back to [parent] as Android does when the child finishes. */
    fun returnResult(parent: android.app.Activity, requestCode: Int, child: android.app.Activity) {
        assertTrue(child.isFinishing)
        shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Installs an app with a launcher activity, as the device's launcher would list it. */
    fun installApp(packageName: String, label: String) {
        val packages = shadowOf(context.packageManager)
        packages.installPackage(android.content.pm.PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val component = android.content.ComponentName(packageName, "$packageName.Main")
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = label
        packages.addIntentFilterForActivity(
            component,
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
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
