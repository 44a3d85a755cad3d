package com.dalritor.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.net.URLEncoder
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONObject
import org.json.JSONTokener

/**
 * SUHS Browser, a tabbed WebView shell.
 *
 * [Gateway] turns SUHS addresses into loadable URLs, [Flags.ALL] lets the
 * user turn each feature on or off, and [ProfileStore] holds the SUHS site
 * and the session token of the signed-in profile.
 */
class MainActivity : Activity() {

    internal lateinit var profileStore: ProfileStore
    private lateinit var bookmarkStore: BookmarkStore
    private lateinit var historyStore: HistoryStore

    private lateinit var addressBar: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var webContainer: FrameLayout
    private lateinit var tabStrip: HorizontalScrollView
    private lateinit var tabStripRow: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnForward: ImageButton
    private lateinit var btnReload: ImageButton
    private lateinit var btnHome: ImageButton
    private lateinit var btnBookmark: ImageButton
    /** Layout chrome that hosts the nav bar in the position the user chose. */
    private lateinit var rootLayout: FrameLayout
    private lateinit var mainColumn: LinearLayout
    private lateinit var navSlotTop: FrameLayout
    private lateinit var navSlotBottom: FrameLayout
    private lateinit var navBar: LinearLayout
    private lateinit var addressRow: LinearLayout
    private lateinit var buttonsScroll: ScrollView
    private lateinit var buttonsRow: LinearLayout
    private lateinit var dragGrip: ImageView
    private lateinit var resizeGrip: ImageView

    private val navButtons = mutableMapOf<String, ImageButton>()
    private val tabs = mutableListOf<BrowserTab>()
    private var activeTabIndex = 0

    /** Editor page to open once the session has been stored on its site. */
    private var pendingEditorUrl: String? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    private var orbotWarningShown = false
    private var lastTorApplied: Boolean? = null
    // Real mobile UA, captured once so we can switch back to it when the
    // user turns desktop mode off.
    private var mobileUserAgent: String? = null

    // Touch state of the floating bar's drag and resize grips.
    private var floatingDragging = false
    private var floatingResizing = false
    private var dragStartRawX = 0f
    private var dragStartRawY = 0f
    private var dragStartBarX = 0f
    private var dragStartBarY = 0f
    private var resizeStartRawX = 0f
    private var resizeStartRawY = 0f
    private var resizeStartWidth = 0
    private var resizeStartHeight = 0

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        profileStore = ProfileStore(this)
        bookmarkStore = BookmarkStore(this)
        historyStore = HistoryStore(this)

        addressBar = findViewById(R.id.address_bar)
        progressBar = findViewById(R.id.progress_bar)
        webContainer = findViewById(R.id.web_container)
        tabStrip = findViewById(R.id.tab_strip)
        tabStripRow = findViewById(R.id.tab_strip_row)
        btnBack = findViewById(R.id.btn_back)
        btnForward = findViewById(R.id.btn_forward)
        btnReload = findViewById(R.id.btn_reload)
        btnHome = findViewById(R.id.btn_home)
        btnBookmark = findViewById(R.id.btn_bookmark)
        rootLayout = findViewById(R.id.root)
        mainColumn = findViewById(R.id.main_column)
        navSlotTop = findViewById(R.id.nav_slot_top)
        navSlotBottom = findViewById(R.id.nav_slot_bottom)
        navBar = findViewById(R.id.nav_bar)
        addressRow = findViewById(R.id.address_row)
        buttonsScroll = findViewById(R.id.buttons_scroll)
        buttonsRow = findViewById(R.id.buttons_row)
        dragGrip = findViewById(R.id.drag_grip)
        resizeGrip = findViewById(R.id.resize_grip)

        // The full button catalogue, kept so the layout screen can reorder,
        // hide and restore them. The grip and the URL are not buttons.
        navButtons["back"] = btnBack
        navButtons["forward"] = btnForward
        navButtons["reload"] = btnReload
        navButtons["home"] = btnHome
        navButtons["bookmark"] = btnBookmark
        navButtons["new_tab"] = makeNavButton(R.drawable.ic_add, getString(R.string.menu_new_tab)) {
            newTab(HOME_URL, select = true)
        }
        navButtons["share"] = makeNavButton(R.drawable.ic_share, getString(R.string.menu_share)) {
            shareCurrentPage()
        }
        navButtons["split"] = makeNavButton(R.drawable.ic_split, getString(R.string.split_view_title)) {
            enterSplitView()
        }
        navButtons["html"] = makeNavButton(R.drawable.ic_code, getString(R.string.html_view_title)) {
            showPageHtml()
        }
        navButtons["select_text"] = makeNavButton(R.drawable.ic_select_text, getString(R.string.select_text_title)) {
            enableTextSelection()
        }
        navButtons["media"] = makeNavButton(R.drawable.ic_media, getString(R.string.media_title)) {
            showMediaPicker()
        }

        setupFloatingTouch()
        applyLayout()

        addressBar.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                navigate(addressBar.text.toString())
                addressBar.clearFocus()
                true
            } else false
        }

        addressBar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) addressBar.selectAll()
        }

        btnBack.setOnClickListener { activeTab()?.webView?.takeIf { it.canGoBack() }?.goBack() }
        btnForward.setOnClickListener { activeTab()?.webView?.takeIf { it.canGoForward() }?.goForward() }
        btnReload.setOnClickListener { activeTab()?.webView?.reload() }
        btnHome.setOnClickListener { activeTab()?.let { loadInTab(it, HOME_URL) } }
        btnBookmark.setOnClickListener { toggleBookmark() }

        findViewById<ImageButton>(R.id.btn_editor).setOnClickListener { openEditor() }

        findViewById<ImageButton>(R.id.btn_menu).setOnClickListener { showMenu(it) }

        // Tor's proxy is in place before the first page loads.
        applyTorFlag()
        // A web link handed to the app opens in the first tab.
        val incoming = intent?.dataString?.takeIf { it.startsWith("http") }
        newTab(incoming ?: HOME_URL, select = true)
        refreshProfileState()
        validateActiveSession()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Another app can send a web link here; open it in a fresh tab.
        val incoming = intent?.dataString?.takeIf { it.startsWith("http") }
        if (incoming != null) newTab(incoming, select = true)
    }

    override fun onResume() {
        super.onResume()
        applyLayout()
        // Desktop mode is one flag but every open tab lives its own
        // WebView, so each has to be switched to match it.
        val desktop = Flags.isEnabled(this, "desktop_mode")
        tabs.forEach { tab ->
            applyFlags(tab.webView)
            if (tab.desktopModeApplied != desktop) {
                tab.desktopModeApplied = desktop
                tab.webView.reload()
            }
        }
        applyTorFlag()
        activeTab()?.webView?.onResume()
        refreshProfileState()
    }

    /** Re-lay the chrome out when the configuration changes. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLayout()
    }

    override fun onPause() {
        activeTab()?.webView?.onPause()
        super.onPause()
    }

    override fun onBackPressed() {
        // Back steps through the page's own history first, then, with
        // nowhere left to go, closes the tab rather than leaving the app.
        val webView = activeTab()?.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else if (tabs.size > 1) {
            closeTab(activeTabIndex)
        } else {
            super.onBackPressed()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_LOGIN -> if (resultCode == Activity.RESULT_OK) {
                refreshProfileState()
                validateActiveSession()
            }
            REQUEST_PROFILES -> if (resultCode == Activity.RESULT_OK) {
                val switched = data?.getBooleanExtra("switched", false) ?: false
                refreshProfileState()
                // Reload the page so it picks up the other profile's session.
                if (switched) activeTab()?.webView?.reload()
            }
            REQUEST_LISTS -> if (resultCode == Activity.RESULT_OK) {
                val url = data?.getStringExtra(ListsActivity.EXTRA_OPEN_URL)
                if (!url.isNullOrEmpty()) activeTab()?.let { loadInTab(it, url) }
            }
        }
    }

    companion object {
        private const val REQUEST_LOGIN = 100
        private const val REQUEST_PROFILES = 101
        private const val REQUEST_LISTS = 102

        private const val MENU_NEW_TAB = 1
        private const val MENU_BOOKMARK = 2
        private const val MENU_BOOKMARKS = 3
        private const val MENU_HISTORY = 4
        private const val MENU_DOWNLOADS = 5
        private const val MENU_PROFILES = 6
        private const val MENU_FLAGS = 7
        private const val MENU_PRIVACY = 8
        private const val MENU_SHARE = 9
        private const val MENU_SIGN_IN = 10
        private const val MENU_SIGN_OUT = 11
        private const val MENU_LAYOUT = 12

        const val HOME_URL = "suhs-browser://home-page"
        const val DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
        const val DESKTOP_VIEWPORT_WIDTH = 1280

        /** Forces a 1280px wide viewport so pages lay out as on a desktop. */
        const val DESKTOP_VIEWPORT_JS =
            "(function(){try{var m=document.querySelector('meta[name=\"viewport\"]');" +
                "if(m){m.setAttribute('content','width=$DESKTOP_VIEWPORT_WIDTH, initial-scale=1');}" +
                "else if(document.head){var n=document.createElement('meta');" +
                "n.setAttribute('name','viewport');n.setAttribute('content','width=$DESKTOP_VIEWPORT_WIDTH, initial-scale=1');" +
                "document.head.appendChild(n);}}catch(e){}})();"

        /** Undoes the usual tricks pages use to block text selection and copying. */
        const val SELECT_TEXT_JS =
            "(function(){try{var s=document.getElementById('suhs-select-text');" +
                "if(!s){s=document.createElement('style');s.id='suhs-select-text';" +
                "s.textContent='*{user-select:text!important;-webkit-user-select:text!important}';" +
                "document.documentElement.appendChild(s);}" +
                "document.onselectstart=null;document.oncontextmenu=null;document.oncopy=null;document.oncut=null;" +
                "document.documentElement.style.userSelect='text';" +
                "document.documentElement.style.webkitUserSelect='text';}catch(e){}})();"

        /**
         * Runs inside the page. Walks the DOM and gathers image and
         * video URLs, resolving relative paths to absolute ones, and
         * counts embedded (data:) media, which has no URL to fetch.
         * Returns JSON.
         */
        const val MEDIA_SCAN_JS = "(function(){function abs(u){try{return new URL(u,document.baseURI).href;}catch(e){return u;}}" +
            "var items=[];var embedded=0;" +
            "function push(url,kind,label){if(!url)return;url=String(url).trim();if(!url)return;" +
            "if(url.indexOf('data:')===0){embedded++;return;}" +
            "url=abs(url);" +
            "for(var i=0;i<items.length;i++){if(items[i].url===url)return;}" +
            "items.push({url:url,kind:kind,label:label||'',downloadable:url.indexOf('http://')===0||url.indexOf('https://')===0});}" +
            "var imgs=document.getElementsByTagName('img');" +
            "for(var i=0;i<imgs.length;i++){var im=imgs[i];" +
            "push(im.currentSrc||im.src,'image',im.alt||'');" +
            "var ss=im.getAttribute('srcset');if(ss){var parts=ss.split(',');" +
            "for(var j=0;j<parts.length;j++){push(parts[j].trim().split(/\\s+/)[0],'image',im.alt||'');}}" +
            "push(im.getAttribute('data-src'),'image',im.alt||'');}" +
            "var vids=document.getElementsByTagName('video');" +
            "for(var i=0;i<vids.length;i++){var v=vids[i];" +
            "push(v.currentSrc||v.src,'video','');" +
            "var srcs=v.getElementsByTagName('source');" +
            "for(var j=0;j<srcs.length;j++){push(srcs[j].src,'video','');}" +
            "push(v.getAttribute('poster'),'image','poster');}" +
            "return JSON.stringify({items:items,embedded:embedded});})();"

        val HOME_HTML = """
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>
  body{font-family:sans-serif;margin:0;padding:32px 24px;line-height:1.6;color:#1c2333;background:#f6f7f9}
  h1{font-size:26px;margin:0 0 4px} p{margin:0 0 16px;color:#3c4356}
  a{display:block;background:#fff;border:1px solid #d8dce3;border-radius:10px;
    padding:14px 16px;margin:0 0 12px;text-decoration:none;color:#0b4ea2;font-weight:600}
  .note{font-size:14px;color:#5a6274}
</style></head>
<body><h1>SUHS Browser</h1>
<p>Your SUHS gateway is built in. Type <b>yourname.suhs</b> to open a
public site, or <b>yourname.root</b> to open its editor.</p>
<a href="suhs-browser://editor">Open my editor (.root)</a>
<a href="https://landing.example">HomeSpace</a>
<a href="https://portal.example">SUHS</a>
<p class="note">SUHS Browser collects nothing, tracks nothing, and
sends nothing anywhere except the pages you choose to visit and
the SUHS sign-in. See Settings &gt; Feature flags to control
exactly what this browser does.</p>
</body></html>
""".trimIndent()
    }

    // endregion

    // region Tabs

    internal fun activeTab(): BrowserTab? = tabs.getOrNull(activeTabIndex)

    private fun newTab(url: String, select: Boolean): BrowserTab {
        val webView = WebView(this)
        applyFlags(webView)
        webView.webViewClient = BrowserClient()
        webView.webChromeClient = BrowserChromeClient()
        webView.setDownloadListener(BrowserDownloadListener())
        // A long press on an image offers to save it or copy its link.
        webView.setOnLongClickListener { onMediaLongPress(webView) }
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        val tab = BrowserTab(webView, getString(R.string.new_tab), url)
        tab.desktopModeApplied = Flags.isEnabled(this, "desktop_mode")
        tabs.add(tab)
        webContainer.addView(webView)
        if (select) switchTab(tabs.lastIndex)
        refreshTabStrip()
        loadInTab(tab, url)
        return tab
    }

    private fun switchTab(index: Int) {
        if (index !in tabs.indices) return
        activeTabIndex = index
        tabs.forEachIndexed { i, t -> t.webView.visibility = if (i == index) View.VISIBLE else View.GONE }
        val tab = tabs[index]
        addressBar.setText(tab.url.removePrefix("https://").removePrefix("http://"))
        updateNavButtons()
        refreshTabStrip()
    }

    private fun closeTab(index: Int) {
        if (index !in tabs.indices) return
        val tab = tabs.removeAt(index)
        webContainer.removeView(tab.webView)
        tab.webView.destroy()
        if (tabs.isEmpty()) {
            newTab(HOME_URL, select = true)
        } else {
            if (index < activeTabIndex) activeTabIndex--
            if (activeTabIndex >= tabs.size) activeTabIndex = tabs.size - 1
            switchTab(activeTabIndex)
        }
        refreshTabStrip()
    }

    /** Rebuild the tab row from the open tabs, plus a trailing add button. */
    private fun refreshTabStrip() {
        tabStripRow.removeAllViews()
        tabs.forEachIndexed { i, tab ->
            val item = layoutInflater.inflate(R.layout.item_tab, tabStripRow, false)
            item.findViewById<TextView>(R.id.tab_title).text =
                tab.title.ifEmpty { tab.url }
            // The active tab reads bold and full opacity so the eye finds it
            // immediately, the rest recede a little.
            item.findViewById<TextView>(R.id.tab_title).setTypeface(
                null,
                if (i == activeTabIndex) android.graphics.Typeface.BOLD
                else android.graphics.Typeface.NORMAL
            )
            item.alpha = if (i == activeTabIndex) 1f else 0.65f
            item.setOnClickListener { switchTab(i) }
            item.findViewById<ImageButton>(R.id.tab_close)
                .setOnClickListener { closeTab(i) }
            tabStripRow.addView(item)
        }
        // A trailing + to open another tab without reaching for the menu.
        val add = layoutInflater.inflate(R.layout.item_tab_add, tabStripRow, false)
        add.setOnClickListener { newTab(HOME_URL, select = true) }
        tabStripRow.addView(add)

        // Keep the active tab in view as tabs open and close.
        tabStripRow.getChildAt(activeTabIndex)?.let { active ->
            tabStrip.post { tabStrip.smoothScrollTo(active.left, 0) }
        }
    }

    // endregion

    // region Navigation

    private fun navigate(input: String) {
        val tab = activeTab() ?: return
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return

        if (Gateway.looksLikeAddress(trimmed)) {
            loadInTab(tab, Gateway.normalizeInput(trimmed))
        } else {
            val query = URLEncoder.encode(trimmed, "UTF-8")
            loadInTab(tab, "https://duckduckgo.com/?q=$query")
        }
    }

    internal fun loadInTab(tab: BrowserTab, url: String) {
        if (url == HOME_URL) {
            tab.url = HOME_URL
            tab.title = getString(R.string.app_name)
            tab.webView.loadDataWithBaseURL(
                "https://landing.example",
                HOME_HTML,
                "text/html",
                "UTF-8",
                null
            )
            updateNavButtons()
            return
        }

        val rewriteTo = Gateway.rewrite(
            url,
            Flags.isEnabled(this, "gateway_suhs"),
            Flags.isEnabled(this, "gateway_root")
        )
        if (rewriteTo != null) {
            tab.url = rewriteTo
            tab.webView.loadUrl(rewriteTo)
            return
        }

        if (Gateway.isGatewayAddress(url)) {
            val missing = if (Uri.parse(url).host.orEmpty().endsWith(".suhs")) ".suhs" else ".root"
            tab.webView.loadDataWithBaseURL(
                null,
                gatewayOffHtml(missing),
                "text/html",
                "UTF-8",
                null
            )
            tab.url = url
            tab.title = getString(R.string.gateway_off_title)
            updateNavButtons()
            return
        }

        tab.url = url
        tab.webView.loadUrl(url)
    }

    private fun gatewayOffHtml(which: String) = """
        <html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <style>body{font-family:sans-serif;padding:24px;line-height:1.5}</style></head>
        <body><h2>SUHS addresses are turned off</h2>
        <p>The $which feature is switched off in Settings &gt; Feature flags.
        Turn it back on to open $which addresses.</p></body></html>
    """.trimIndent()

    @Suppress("DEPRECATION")
    private fun openEditor() {
        val profile = profileStore.getActive()
        val domain = profile?.domainName
        if (profile == null || profile.token.isEmpty() || domain.isNullOrEmpty()) {
            Toast.makeText(this, R.string.sign_in_to_open_editor, Toast.LENGTH_SHORT).show()
            startActivityForResult(
                Intent(this, LoginActivity::class.java),
                REQUEST_LOGIN
            )
            return
        }
        val rootUrl = "https://$domain.portal.example/root"
        // Only hand the session to the editor site when JavaScript is on,
        // since storing a session runs a script on it.
        if (!Flags.isEnabled(this, "javascript")) {
            activeTab()?.let { loadInTab(it, rootUrl) }
            return
        }
        // Land on the site root first; onPageFinished stores the session
        // there and then loads the editor page.
        pendingEditorUrl = rootUrl
        activeTab()?.let { loadInTab(it, "https://$domain.portal.example/") }
    }

    /**
     * Open the in-app drawer as a separate task beside the browser, so the
     * system can place it as the other half of a split screen. Falls back
     * to the home screen if the drawer cannot be started.
     */
    private fun enterSplitView() {
        val launcher = Intent(this, AppDrawerActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        }
        try {
            startActivity(launcher)
        } catch (e: Exception) {
            try {
                startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Toast.makeText(this, R.string.split_view_fallback, Toast.LENGTH_LONG).show()
            } catch (e2: Exception) {
                Toast.makeText(this, R.string.split_view_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Run whatever a custom button is set to do.
     */
    private fun performCustomAction(button: CustomButton) {
        when (button.action) {
            "editor" -> openEditor()
            "app" -> openApp(button)
            "url" -> {
                val url = resolveCustomUrl(button.target)
                if (button.openInSplit) {
                    openUrlInSplitView(url)
                } else {
                    navigate(button.target)
                }
            }
            "flag" -> toggleFlag(button.target)
            "html" -> showPageHtml()
            "media" -> showMediaPicker()
            "split" -> enterSplitView()
            "select_text" -> enableTextSelection()
        }
    }

    /**
     * Show the HTML of the current page. Without JavaScript the DOM cannot
     * be read, so the page's view-source: form opens in a new tab instead.
     */
    private fun showPageHtml() {
        val tab = activeTab() ?: return
        val webView = tab.webView
        val pageUrl = tab.url
        val pageTitle = tab.title

        if (!Flags.isEnabled(this, "javascript")) {
            if (pageUrl.startsWith("http")) {
                newTab("view-source:$pageUrl", select = true)
            } else {
                Toast.makeText(this, R.string.html_nothing, Toast.LENGTH_LONG).show()
            }
            return
        }
        // evaluateJavascript hands the result back as a JSON string, so
        // decode it to get the real HTML.
        webView.evaluateJavascript("document.documentElement.outerHTML") { result ->
            val html = if (result == null || result == "null") null else runCatching {
                JSONTokener(result).nextValue() as? String
            }.getOrNull()
            if (html.isNullOrEmpty()) {
                Toast.makeText(this, R.string.html_nothing, Toast.LENGTH_LONG).show()
                return@evaluateJavascript
            }
            // Format off the main thread, the page can be large.
            thread {
                val cleaned = runCatching {
                    org.jsoup.Jsoup.parse(html)
                        .apply {
                            outputSettings().prettyPrint(true).indentAmount(2)
                        }
                        .toString()
                }.getOrDefault(html)

                PageHtmlLauncher(this, cleaned, pageUrl, pageTitle).run()
            }
        }
    }

    /** Show the formatted page HTML. */
    private fun showHtmlViewer(html: String, url: String, pageTitle: String) {
        AlertDialog.Builder(this)
            .setTitle(pageTitle.ifEmpty { url })
            .setMessage(html)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Let the user select and copy text on pages that block it. */
    private fun enableTextSelection() {
        if (!Flags.isEnabled(this, "javascript")) {
            Toast.makeText(this, R.string.select_text_needs_javascript, Toast.LENGTH_LONG).show()
            return
        }
        activeTab()?.webView?.evaluateJavascript(SELECT_TEXT_JS) {
            Toast.makeText(this, R.string.select_text_enabled, Toast.LENGTH_SHORT).show()
        }
    }

    // ----- Images picker -----

    /** A media item found on the page. */
    private class Media(val url: String, val isVideo: Boolean, val downloadable: Boolean)

    /**
     * Scan the loaded page for images and videos and list them with
     * download and copy actions.
     */
    private fun showMediaPicker() {
        val tab = activeTab() ?: return
        val webView = tab.webView
        val pageUrl = tab.url
        val pageTitle = tab.title

        if (!Flags.isEnabled(this, "javascript")) {
            Toast.makeText(this, R.string.media_needs_javascript, Toast.LENGTH_LONG).show()
            return
        }

        webView.evaluateJavascript(MEDIA_SCAN_JS) { result ->
            val jsonStr = if (result == null || result == "null") null else runCatching {
                JSONTokener(result).nextValue() as? String
            }.getOrNull()
            val json = runCatching {
                if (jsonStr.isNullOrEmpty()) null else JSONObject(jsonStr)
            }.getOrNull()
            if (json == null) {
                Toast.makeText(this, R.string.media_load_failed, Toast.LENGTH_LONG).show()
                return@evaluateJavascript
            }
            val arr = json.optJSONArray("items")
            if (arr != null && arr.length() == 0) {
                Toast.makeText(this, R.string.media_none, Toast.LENGTH_LONG).show()
                return@evaluateJavascript
            }
            // Write the list for the picker off the main thread, a page can hold many images.
            thread(block = MediaPickerLauncher(this, json, pageUrl, pageTitle)::run)
        }
    }

    private fun showMediaPickerBody(
        json: JSONObject,
        pageUrl: String,
        pageTitle: String
    ) {
        val arr = json.optJSONArray("items")
        val found = mutableListOf<Media>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url")
                if (url.isEmpty()) continue
                found.add(
                    Media(
                        url = url,
                        isVideo = o.optString("kind") == "video",
                        downloadable = o.optBoolean("downloadable", true)
                    )
                )
            }
        }
        mainHandler.post { showMediaDialog(found, pageTitle.ifEmpty { pageUrl }) }
    }

    /** List the found media; tapping one offers its actions. */
    private fun showMediaDialog(found: List<Media>, title: String) {
        if (found.isEmpty()) {
            Toast.makeText(this, R.string.media_none, Toast.LENGTH_LONG).show()
            return
        }
        val labels = Array<CharSequence>(found.size) { i ->
            MediaActions.fileNameFor(found[i].url, if (found[i].isVideo) "video" else "image")
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, which -> showMediaActions(found[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showMediaActions(media: Media) {
        val kind = if (media.isVideo) "video" else "image"
        val builder = AlertDialog.Builder(this)
            .setTitle(MediaActions.fileNameFor(media.url, kind))
            .setMessage(media.url)
            .setNeutralButton(R.string.media_copy_link) { _, _ -> MediaActions.copyLink(this, media.url) }
            .setNegativeButton(android.R.string.cancel, null)
        // Only http(s) items have a URL that can be downloaded.
        if (media.downloadable) {
            builder.setPositiveButton(R.string.media_download) { _, _ ->
                MediaActions.downloadUrl(this, media.url, kind)
            }
        }
        builder.show()
    }

    /** A long press on an image shows a small download / copy menu. */
    private fun onMediaLongPress(webView: WebView): Boolean {
        val hit = runCatching { webView.hitTestResult }.getOrNull() ?: return false
        val type = hit.type
        val extra = hit.extra
        if (type != WebView.HitTestResult.IMAGE_TYPE &&
            type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return false
        if (extra.isNullOrEmpty()) return false
        AlertDialog.Builder(this)
            .setTitle(MediaActions.fileNameFor(extra, "image"))
            .setMessage(extra)
            .setPositiveButton(R.string.media_download) { _, _ ->
                MediaActions.downloadUrl(this, extra, "image")
            }
            .setNeutralButton(R.string.media_copy_link) { _, _ -> MediaActions.copyLink(this, extra) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return true
    }

    /** Resolve a menu button's target to a full URL. */
    private fun resolveCustomUrl(target: String): String {
        val clean = target.trim()
        return if (Gateway.looksLikeAddress(clean)) {
            Gateway.normalizeInput(clean)
        } else {
            "https://duckduckgo.com/?q=" + URLEncoder.encode(clean, "UTF-8")
        }
    }

    /**
     * Open a URL in another app as a second window beside SUHS. On a
     * device without multiple windows Android opens the page normally.
     */
    private fun openUrlInSplitView(url: String) {
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
        }
        try {
            startActivity(viewIntent)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.split_view_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** Launch a chosen app, beside the browser when it is set to split. */
    private fun openApp(button: CustomButton) {
        val intent = packageManager.getLaunchIntentForPackage(button.target)
        if (intent == null) {
            Toast.makeText(this, R.string.custom_app_missing, Toast.LENGTH_LONG).show()
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (button.openInSplit) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.custom_app_missing, Toast.LENGTH_LONG).show()
        }
    }

    /** Turn a feature flag on or off and apply it to the open page. */
    private fun toggleFlag(flagKey: String) {
        val flag = Flags.ALL.firstOrNull { it.key == flagKey } ?: return
        val nowOn = !Flags.isEnabled(this, flagKey)
        Flags.setEnabled(this, flagKey, nowOn)
        activeTab()?.let {
            applyFlags(it.webView)
            // Desktop mode changes the user agent, which is read at page load,
            // so the current page has to reload for it to take effect.
            if (flagKey == "desktop_mode" && it.desktopModeApplied != nowOn) {
                it.desktopModeApplied = nowOn
                it.webView.reload()
            }
        }
        if (flagKey == "tor") applyTorFlag()
        Toast.makeText(
            this,
            if (nowOn) getString(R.string.custom_flag_on, flag.title)
            else getString(R.string.custom_flag_off, flag.title),
            Toast.LENGTH_SHORT
        ).show()
    }

    /** Create a nav button with an icon, a description and a click action. */
    private fun makeNavButton(iconRes: Int, label: String, onClick: () -> Unit): ImageButton {
        val value = TypedValue()
        theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        return ImageButton(this).apply {
            setImageResource(iconRes)
            contentDescription = label
            setBackgroundResource(value.resourceId)
            setOnClickListener { onClick() }
        }
    }

    private fun showMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add(Menu.NONE, MENU_NEW_TAB, Menu.NONE, R.string.menu_new_tab)
        menu.menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, R.string.menu_bookmark)
        menu.menu.add(Menu.NONE, MENU_BOOKMARKS, Menu.NONE, R.string.menu_bookmarks)
        menu.menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, R.string.menu_history)
        menu.menu.add(Menu.NONE, MENU_DOWNLOADS, Menu.NONE, R.string.menu_downloads)
        menu.menu.add(Menu.NONE, MENU_PROFILES, Menu.NONE, R.string.menu_profiles)
        menu.menu.add(Menu.NONE, MENU_FLAGS, Menu.NONE, R.string.menu_flags)
        menu.menu.add(Menu.NONE, MENU_LAYOUT, Menu.NONE, R.string.menu_layout)
        menu.menu.add(Menu.NONE, MENU_PRIVACY, Menu.NONE, R.string.menu_privacy)
        menu.menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share)
        val signedIn = profileStore.getActive()?.token?.isNotEmpty() == true
        if (signedIn) {
            menu.menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, R.string.menu_sign_out)
        } else {
            menu.menu.add(Menu.NONE, MENU_SIGN_IN, Menu.NONE, R.string.menu_sign_in)
        }
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_NEW_TAB -> newTab(HOME_URL, select = true)
                MENU_BOOKMARK -> toggleBookmark()
                MENU_BOOKMARKS -> openList(ListsActivity.MODE_BOOKMARKS)
                MENU_HISTORY -> openList(ListsActivity.MODE_HISTORY)
                MENU_DOWNLOADS -> startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                MENU_PROFILES -> startActivityForResult(
                    Intent(this, ProfilesActivity::class.java),
                    REQUEST_PROFILES
                )
                MENU_FLAGS -> startActivity(Intent(this, SettingsActivity::class.java))
                MENU_PRIVACY -> showPrivacyNote()
                MENU_SHARE -> shareCurrentPage()
                MENU_SIGN_IN -> startActivityForResult(
                    Intent(this, LoginActivity::class.java),
                    REQUEST_LOGIN
                )
                MENU_SIGN_OUT -> signOut()
                MENU_LAYOUT -> startActivity(Intent(this, LayoutActivity::class.java))
            }
            true
        }
        menu.show()
    }

    private fun openList(mode: String) {
        startActivityForResult(
            Intent(this, ListsActivity::class.java).putExtra(ListsActivity.EXTRA_MODE, mode),
            REQUEST_LISTS
        )
    }

    private fun toggleBookmark() {
        val tab = activeTab() ?: return
        if (tab.url == HOME_URL || tab.url.isEmpty()) return
        if (bookmarkStore.isBookmarked(tab.url)) {
            bookmarkStore.remove(tab.url)
            Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show()
        } else {
            bookmarkStore.add(tab.url, tab.title)
            Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show()
        }
        updateNavButtons()
    }

    private fun shareCurrentPage() {
        val tab = activeTab() ?: return
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, tab.url)
        }
        startActivity(Intent.createChooser(share, getString(R.string.menu_share)))
    }

    private inner class BrowserDownloadListener : DownloadListener {
        override fun onDownloadStart(
            url: String,
            userAgent: String,
            contentDisposition: String,
            mimetype: String,
            contentLength: Long
        ) {
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimetype)
                    addRequestHeader("User-Agent", userAgent)
                    setTitle(fileName)
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                    )
                }
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this@MainActivity, R.string.download_started, Toast.LENGTH_SHORT)
                    .show()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, R.string.download_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun showPrivacyNote() {
        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun signOut() {
        val profile = profileStore.getActive() ?: return
        // Revoke on the service off the main thread; the local cleanup is posted back to it.
        thread(block = SignOutTask(profile, this)::run)
    }

    internal fun clearWebData() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }

    /** Show the signed-in profile's name in the title while its session is valid. */
    internal fun refreshProfileState() {
        val profile = profileStore.getActive()
        title = if (profile != null && profile.token.isNotEmpty() && !profile.isExpired()) {
            getString(R.string.app_name) + " — " + (profile.displayName ?: profile.label)
        } else {
            getString(R.string.app_name)
        }
    }

    /** Clear a missing or expired session; check a live one in the background. */
    private fun validateActiveSession() {
        val profile = profileStore.getActive() ?: return
        if (profile.token.isNotEmpty() && !profile.isExpired()) {
            thread(block = SessionValidator(profile, this)::run)
            return
        }
        profileStore.update(profile.copy(token = "", expiresAtSeconds = 0L))
        refreshProfileState()
    }

    // endregion

    // region Chrome

    private inner class BrowserChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar.progress = newProgress
            if (newProgress >= 100) progressBar.visibility = View.GONE
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            // Only the active tab owns the address bar.
            val tab = activeTab()
            if (tab != null && tab.webView == view && title != null) {
                tab.title = title
                refreshTabStrip()
            }
        }
    }

    private inner class BrowserClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // The app's own links from the home page.
            if (url.startsWith("suhs-browser://")) {
                if (url == "suhs-browser://editor") {
                    openEditor()
                } else if (url == "suhs-browser://home") {
                    activeTab()?.let { loadInTab(it, HOME_URL) }
                }
                return true
            }
            val scheme = request.url.scheme ?: ""
            if (scheme == "view-source") return false
            // Other schemes belong to other apps.
            if (scheme != "http" && scheme != "https") {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: Exception) {
                }
                return true
            }
            val rewriteTo = Gateway.rewrite(
                url,
                Flags.isEnabled(this@MainActivity, "gateway_suhs"),
                Flags.isEnabled(this@MainActivity, "gateway_root")
            )
            if (rewriteTo != null) {
                view.loadUrl(rewriteTo)
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
            // Any page other than the editor's landing page cancels the handoff.
            val pending = pendingEditorUrl
            if (pending != null && url != pending.removeSuffix("root")) {
                pendingEditorUrl = null
            }
            val tab = activeTab()
            if (tab != null && tab.webView == view) {
                tab.url = url
                if (!addressBar.hasFocus()) {
                    addressBar.setText(url.removePrefix("https://").removePrefix("http://"))
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = View.GONE
            if (Flags.isEnabled(this@MainActivity, "desktop_mode")) {
                view.evaluateJavascript(DESKTOP_VIEWPORT_JS, null)
            }
            val tab = activeTab()
            if (tab != null && tab.webView == view) {
                tab.url = url
                if (!addressBar.hasFocus()) {
                    addressBar.setText(url.removePrefix("https://").removePrefix("http://"))
                }
                if (Flags.isEnabled(this@MainActivity, "save_history")) {
                    historyStore.add(url, tab.title)
                }
                updateNavButtons()
            }

            // Sign the SUHS service and the profile's own site in by storing the session in their
            // storage; other users' sites on the shared host get none.
            val profile = profileStore.getActive()
            val host = try {
                Uri.parse(url).host ?: ""
            } catch (e: Exception) {
                ""
            }
            val ownSite = profile?.domainName?.let { "$it.portal.example" }
            val onSuhsHost = host == "portal.example" || host == ownSite
            if (profile != null && profile.token.isNotEmpty() && onSuhsHost &&
                Flags.isEnabled(this@MainActivity, "javascript")
            ) {
                view.evaluateJavascript(
                    "if(!sessionStorage.getItem('${SuhsApi.SESSION_KEY}'))sessionStorage.setItem('${SuhsApi.SESSION_KEY}'," +
                        JSONObject.quote(profile.token) + ");",
                    null
                )
            }

            // The editor's landing page is loaded: store the session, then open the editor.
            val pending = pendingEditorUrl
            if (pending != null && onSuhsHost && url == pending.removeSuffix("root")) {
                pendingEditorUrl = null
                val token = profile?.token
                if (token != null && token.isNotEmpty()) {
                    view.evaluateJavascript(
                        "sessionStorage.setItem('${SuhsApi.SESSION_KEY}'," + JSONObject.quote(token) + ");",
                        null
                    )
                }
                view.loadUrl(pending)
            }
        }
    }

    private fun updateNavButtons() {
        val tab = activeTab()
        val webView = tab?.webView
        btnBack.isEnabled = webView?.canGoBack() ?: false
        btnForward.isEnabled = webView?.canGoForward() ?: false

        // Only a real page can be bookmarked.
        btnBookmark.isEnabled =
            tab != null && tab.url != HOME_URL && tab.url.isNotEmpty()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupFloatingTouch() {
        dragGrip.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragStartRawX = event.rawX
                    dragStartRawY = event.rawY
                    dragStartBarX = navBar.x
                    dragStartBarY = navBar.y
                    floatingDragging = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!floatingDragging) return@setOnTouchListener false
                    val maxX = (rootLayout.width - navBar.width).coerceAtLeast(0)
                    val maxY = (rootLayout.height - navBar.height).coerceAtLeast(0)
                    navBar.x = (dragStartBarX + (event.rawX - dragStartRawX)).coerceIn(0f, maxX.toFloat())
                    navBar.y = (dragStartBarY + (event.rawY - dragStartRawY)).coerceIn(0f, maxY.toFloat())
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!floatingDragging) return@setOnTouchListener false
                    floatingDragging = false
                    // Save where it was left so it comes back there.
                    val maxX = (rootLayout.width - navBar.width).coerceAtLeast(1)
                    val maxY = (rootLayout.height - navBar.height).coerceAtLeast(1)
                    LayoutStore.setFloatingPosition(
                        this,
                        (navBar.x / maxX).coerceIn(0f, 1f),
                        (navBar.y / maxY).coerceIn(0f, 1f)
                    )
                    true
                }
                else -> false
            }
        }

        resizeGrip.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    resizeStartRawX = event.rawX
                    resizeStartRawY = event.rawY
                    resizeStartWidth = navBar.width
                    resizeStartHeight = navBar.height
                    floatingResizing = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!floatingResizing) return@setOnTouchListener false
                    // Grow with the finger, no smaller than a usable size
                    // and no larger than the screen.
                    val newWidth = (resizeStartWidth + (event.rawX - resizeStartRawX).toInt())
                        .coerceIn(dpToPx(LayoutStore.MIN_FLOATING_WIDTH_DP), rootLayout.width)
                    val newHeight = (resizeStartHeight + (event.rawY - resizeStartRawY).toInt())
                        .coerceIn(dpToPx(100), rootLayout.height)
                    val lp = navBar.layoutParams as FrameLayout.LayoutParams
                    lp.width = newWidth
                    navBar.layoutParams = lp
                    navBar.minimumHeight = newHeight
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!floatingResizing) return@setOnTouchListener false
                    floatingResizing = false
                    LayoutStore.setFloatingSize(this, pxToDp(navBar.width), pxToDp(navBar.height))
                    true
                }
                else -> false
            }
        }
    }

    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).roundToInt()

    private fun pxToDp(px: Int): Int =
        (px / resources.displayMetrics.density).roundToInt()

    /**
     * Place the nav bar at the chosen position and shape the address row
     * and the buttons to fit it.
     */
    private fun applyLayout() {
        val position = LayoutStore.getPosition(this)
        val vertical = position == LayoutStore.POSITION_LEFT || position == LayoutStore.POSITION_RIGHT
        val floating = position == LayoutStore.POSITION_FLOATING

        // Side menus stack their content vertically, the others run along.
        val orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        addressRow.orientation = orientation
        buttonsRow.orientation = orientation

        // The URL bar widens to fill whatever room the menu leaves it.
        (addressBar.layoutParams as LinearLayout.LayoutParams).apply {
            if (vertical) {
                // A side menu lets the address wrap onto a few lines.
                addressBar.setSingleLine(false)
                addressBar.maxLines = 4
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = dpToPx(120)
                weight = 0f
            } else {
                addressBar.setSingleLine(true)
                width = 0
                height = dpToPx(44)
                weight = 1f
            }
            addressBar.layoutParams = this
        }

        // Editor and menu buttons keep a fixed size in every layout.
        listOf(R.id.btn_editor, R.id.btn_menu).forEach { id ->
            val button = findViewById<ImageButton>(id)
            (button.layoutParams as LinearLayout.LayoutParams).apply {
                width = if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else dpToPx(44)
                height = dpToPx(44)
                weight = 0f
                button.layoutParams = this
            }
        }

        // Stacked buttons take the remaining height and scroll; a row
        // wraps its content.
        (buttonsScroll.layoutParams as LinearLayout.LayoutParams).apply {
            if (vertical) {
                width = ViewGroup.LayoutParams.MATCH_PARENT; height = 0; weight = 1f
            } else {
                width = ViewGroup.LayoutParams.MATCH_PARENT; height = ViewGroup.LayoutParams.WRAP_CONTENT; weight = 0f
            }
            buttonsScroll.layoutParams = this
        }
        refreshNavButtons(vertical)

        // Detach the nav bar from wherever it was, so it can be given a new
        // size, shape and position cleanly.
        (navBar.parent as? ViewGroup)?.removeView(navBar)
        navBar.x = 0f
        navBar.y = 0f
        navBar.elevation = 0f
        navBar.minimumHeight = 0
        navBar.setBackgroundColor(getColor(R.color.suhs_card))
        (mainColumn.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = 0
            rightMargin = 0
            mainColumn.layoutParams = this
        }

        navSlotTop.visibility = View.GONE
        navSlotBottom.visibility = View.GONE

        when (position) {
            LayoutStore.POSITION_TOP -> {
                navSlotTop.visibility = View.VISIBLE
                navSlotTop.addView(
                    navBar,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT)
                )
            }
            LayoutStore.POSITION_BOTTOM -> {
                navSlotBottom.visibility = View.VISIBLE
                navSlotBottom.addView(
                    navBar,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT)
                )
            }
            LayoutStore.POSITION_LEFT, LayoutStore.POSITION_RIGHT -> {
                // Pin the bar to its side of the whole screen and inset the
                // address panel so the two never overlap.
                val sideWidth = dpToPx(LayoutStore.SIDE_BAR_WIDTH_DP)
                val lp = FrameLayout.LayoutParams(
                    sideWidth,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = if (position == LayoutStore.POSITION_LEFT) Gravity.START else Gravity.END
                }
                rootLayout.addView(navBar, lp)
                (mainColumn.layoutParams as FrameLayout.LayoutParams).apply {
                    if (position == LayoutStore.POSITION_LEFT) leftMargin = sideWidth
                    else rightMargin = sideWidth
                    mainColumn.layoutParams = this
                }
            }
            else -> {
                // Floating: sized by the user and placed where they left it.
                val widthPx = dpToPx(LayoutStore.getFloatingWidthDp(this))
                rootLayout.addView(
                    navBar,
                    FrameLayout.LayoutParams(
                        widthPx,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                navBar.elevation = dpToPx(8).toFloat()
                navBar.setBackgroundResource(R.drawable.bg_floating_bar)
                // Position it once the root has been laid out.
                rootLayout.post { applyFloatingGeometry() }
            }
        }

        dragGrip.visibility = if (floating) View.VISIBLE else View.GONE
        resizeGrip.visibility = if (floating) View.VISIBLE else View.GONE
    }

    /**
     * Rebuild the row of movable buttons in the order the user chose,
     * leaving out whatever they hid. Custom buttons are created anew each
     * time; built-in ones come from the catalogue.
     */
    private fun refreshNavButtons(vertical: Boolean) {
        buttonsRow.removeAllViews()
        for (key in LayoutStore.getButtonOrder(this)) {
            if (!LayoutStore.isButtonVisible(this, key)) continue
            val button: ImageButton
            if (LayoutStore.isCustomKey(key)) {
                val custom = LayoutStore.getCustomButton(this, key) ?: continue
                button = makeNavButton(
                    LayoutStore.defaultIconForAction(custom.action),
                    custom.label
                ) { performCustomAction(custom) }
            } else {
                button = navButtons[key] ?: continue
            }
            button.layoutParams = if (vertical) {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48))
            } else {
                LinearLayout.LayoutParams(0, dpToPx(48), 1f)
            }
            LayoutStore.applyIcon(this, button, key)
            buttonsRow.addView(button)
        }
        updateNavButtons()
    }

    /**
     * Size the floating bar and put it back where the user parked it. Uses
     * the saved fractions so the bar keeps its relative place across
     * screen sizes and orientation changes.
     */
    private fun applyFloatingGeometry() {
        if (LayoutStore.getPosition(this) != LayoutStore.POSITION_FLOATING) return
        val rootWidth = rootLayout.width
        val rootHeight = rootLayout.height
        if (rootWidth == 0 || rootHeight == 0) return
        var barWidth = dpToPx(LayoutStore.getFloatingWidthDp(this))
        val floatingHeightDp = LayoutStore.getFloatingHeightDp(this)
        val lp = navBar.layoutParams as FrameLayout.LayoutParams
        lp.width = barWidth
        navBar.layoutParams = lp
        navBar.minimumHeight = if (floatingHeightDp > 0) dpToPx(floatingHeightDp) else 0
        navBar.measuredWidth.takeIf { it > 0 }?.let { barWidth = it }
        val barHeight = maxOf(navBar.measuredHeight, navBar.minimumHeight).takeIf { it > 0 } ?: dpToPx(110)
        val maxX = (rootWidth - barWidth).coerceAtLeast(0)
        val maxY = (rootHeight - barHeight).coerceAtLeast(0)
        navBar.x = (LayoutStore.getFloatingXFrac(this) * maxX).coerceIn(0f, maxX.toFloat())
        navBar.y = (LayoutStore.getFloatingYFrac(this) * maxY).coerceIn(0f, maxY.toFloat())
    }

    /** Apply the feature flags to a WebView's settings. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun applyFlags(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = Flags.isEnabled(this@MainActivity, "javascript")
            domStorageEnabled = true
            loadsImagesAutomatically = true

            // This is what makes a real site lay out at full width in a
            // WebView, which the mobile-versus-desktop distinction rests on.
            useWideViewPort = true
            loadWithOverviewMode = true

            // Pinch zoom without the on-screen controls.
            builtInZoomControls = true
            displayZoomControls = false
            setSupportMultipleWindows(false)

            // Block sites flagged as phishing or malware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }

            // The mobile string is captured once from the default so we can
            // restore it.
            if (mobileUserAgent == null) mobileUserAgent = userAgentString
            userAgentString = if (Flags.isEnabled(this@MainActivity, "desktop_mode")) {
                DESKTOP_USER_AGENT
            } else {
                mobileUserAgent
            }
        }
        // Accept cookies; third-party ones only while the block flag is off.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance()
            .setAcceptThirdPartyCookies(
                webView,
                !Flags.isEnabled(this, "block_third_party_cookies")
            )
    }

    // endregion

    // region Tor

    /**
     * Send WebView traffic through Tor when the Tor flag is on, and back
     * to a direct connection when it is off. This only works on WebView
     * versions that implement the PROXY_OVERRIDE feature, and says so
     * whenever it cannot.
     */
    private fun applyTorFlag() {
        val enabled = Flags.isEnabled(this, "tor")
        // Only act when the state actually changed, since this is called
        // every time the activity resumes.
        if (lastTorApplied == enabled) return

        if (!enabled) {
            orbotWarningShown = false
            clearTorProxy()
            return
        }

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // Honest failure: this WebView cannot be pointed at Tor.
            Toast.makeText(this, R.string.tor_not_supported, Toast.LENGTH_LONG).show()
            lastTorApplied = false
            return
        }

        setTorProxy()
        // The proxy needs Orbot running, so warn if it is not reachable.
        checkOrbotAndWarn()
    }

    /** Route WebView traffic through Orbot's local SOCKS proxy. */
    private fun setTorProxy() {
        try {
            val config = ProxyConfig.Builder()
                .addProxyRule(TorHelper.ORBOT_PROXY_URL)
                .build()
            ProxyController.getInstance().setProxyOverride(config, mainThreadExecutor()) {}
            lastTorApplied = true
        } catch (e: Exception) {
            // Do not pretend it worked if the proxy could not be applied.
            lastTorApplied = false
            Toast.makeText(this, R.string.tor_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** Remove the Tor proxy so traffic connects directly again. */
    private fun clearTorProxy() {
        if (lastTorApplied != true) {
            lastTorApplied = false
            return
        }
        try {
            ProxyController.getInstance().clearProxyOverride(mainThreadExecutor()) {}
        } catch (e: Exception) {
            // Either way end in the direct state so the next toggle starts
            // from truth.
        }
        lastTorApplied = false
    }

    /** Executor that runs the proxy callback on the main thread. */
    private fun mainThreadExecutor(): Executor = Executor { command ->
        mainHandler.post(command)
    }

    /**
     * Probe Orbot off the main thread and tell the user if it is not
     * running. The warning is shown at most once per enable.
     */
    private fun checkOrbotAndWarn() {
        if (orbotWarningShown) return
        thread {
            val reachable = TorHelper.isOrbotReachable()
            mainHandler.post {
                if (reachable) {
                    orbotWarningShown = false
                } else if (Flags.isEnabled(this, "tor")) {
                    orbotWarningShown = true
                    showOrbotDialog(TorHelper.isOrbotInstalled(this))
                }
            }
        }
    }

    /** Explain that Orbot is needed and give the right next step. */
    private fun showOrbotDialog(installed: Boolean) {
        val message = if (installed) {
            getString(R.string.tor_orbot_not_running)
        } else {
            getString(R.string.tor_orbot_not_installed)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.tor_title)
            .setMessage(message)
            .setPositiveButton(R.string.tor_get_orbot) { _, _ ->
                TorHelper.openOrbotInPlayStore(this)
            }
            .setNegativeButton(android.R.string.cancel, null)
        if (installed) {
            // Installed but idle: offer to open it so the user can start it.
            builder.setNeutralButton(R.string.tor_open_orbot) { _, _ ->
                TorHelper.openOrbotApp(this)
            }
        }
        builder.show()
    }

    // endregion
}
