/*
 * Drives sign-in, the session check made at start, sign-out, profile switching and the editor
 * hand-off through MainActivity against a SuhsAuthServer holding two accounts, and tests
 * SecureStore on its own. Each test gets a new server whose base URL goes into the "suhs.api.base"
 * system property before the test body runs. The server is closed after the test, and the base
 * class clears the property. signIn walks the real screens and hands LoginActivity's result back
 * only when that screen finishes. storedSession skips the screens and writes a profile from a
 * direct SuhsApi.login.
 */
package com.dalritor.browser

import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dalritor.browser.host.SuhsAuthServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : BrowserTestBase() {
    /**
     * The first account has values in both trailing fields and the second has null in both, so the
     * tests can see sign-in with and without a display name and a site.
     */
    private val alice = SuhsAuthServer.Account("alice@example.com", "alice", "secret", "Alice", "alice")
    private val bob = SuhsAuthServer.Account("bob@example.com", "bob", "hunter2", null, null)
    private lateinit var server: SuhsAuthServer

    @Before
    fun startServer() {
        server = SuhsAuthServer(listOf(alice, bob))
        System.setProperty("suhs.api.base", server.baseUrl)
    }

    @After
    fun stopServer() {
        server.close()
    }

    /** Fills in and sends the sign-in screen started from [main]; returns it once it has answered. */
    private fun signIn(main: MainActivity, identifier: String, password: String): LoginActivity {
        menu(main, R.string.menu_sign_in)
        // LoginActivity is built from the intent MainActivity started for a result, and the
        // request code is kept for returnResult.
        val (request, login) = openForResult(main, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.input_identifier).setText(identifier)
        login.findViewById<EditText>(R.id.input_password).setText(password)
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        // The button being enabled again is read as the screen having answered. waitUntil idles
        // the main looper meanwhile, so a reply posted from a background thread gets handled.
        waitUntil { login.findViewById<Button>(R.id.btn_sign_in).isEnabled }
        // Only a finished screen gets its result passed back. A refused sign-in leaves the screen
        // open, and returnResult would fail its isFinishing check.
        if (login.isFinishing) returnResult(main, request, login)
        return login
    }

    /**
     * Writes a profile straight to ProfileStore from a direct login, with the email in both of its
     * first two fields and "Old name" as the display name, so a test can tell whether a refresh
     * replaced it. expiresAt overrides the expiry the server gave.
     */
    private fun storedSession(account: SuhsAuthServer.Account, expiresAt: Long? = null): SuhsProfile {
        val login = SuhsApi.login(account.username, account.password).getOrThrow()
        val profile = SuhsProfile(
            account.email, account.email, login.token, expiresAt ?: login.expiresAtSeconds,
            login.domainName, "Old name", login.username
        )
        ProfileStore(context).save(profile)
        return profile
    }

    @Test
    fun signInRefusesEmptyFieldsShowsServiceMessageAndStoresProfileEncrypted() {
        val main = startMain()
        // An identifier made only of spaces counts as missing.
        val empty = signIn(main, "  ", "secret")
        assertEquals(main.getString(R.string.login_missing), empty.findViewById<TextView>(R.id.login_error).text)

        val wrong = signIn(main, "alice", "wrong")
        assertFalse(wrong.isFinishing)
        // The error shown is the server's own message text, not a string resource.
        assertEquals(SuhsAuthServer.WRONG_LOGIN, wrong.findViewById<TextView>(R.id.login_error).text)

        signIn(main, "alice", "secret")
        assertEquals(main.getString(R.string.signed_in_as_site, "alice"), ShadowToast.getTextOfLatestToast())
        val active = ProfileStore(main).getActive()!!
        assertEquals("alice@example.com", active.label)
        assertEquals("Alice", active.displayName)
        // Joins every raw value in the profiles preferences file. Neither the username nor the
        // token may appear in it, so what is stored is not plain text.
        val raw = main.getSharedPreferences("suhs_profiles", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("alice") || raw.contains(active.token))
        assertEquals("SUHS Browser — Alice", main.title)
    }

    @Test
    fun profileWithoutSiteKeepsNoSiteAndEditorAsksToSignIn() {
        val main = startMain()
        // This account has no site, so the toast uses signed_in_as without a site name, and the
        // editor button opens sign-in even though a profile is active.
        signIn(main, "bob@example.com", "hunter2")
        assertEquals(main.getString(R.string.signed_in_as, "bob@example.com"), ShadowToast.getTextOfLatestToast())
        assertNull(ProfileStore(main).getActive()!!.domainName)
        main.findViewById<View>(R.id.btn_editor).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun sessionCheckAtStartClearsExpiredRefreshesLiveAndClearsRevoked() {
        // An expiry 1000 seconds after the epoch is long past, so the token is cleared during
        // start itself, which is why it is checked with no wait.
        storedSession(alice, expiresAt = 1000L)
        startMain()
        assertEquals("", ProfileStore(context).getActive()!!.token)

        // The service gives Bob no display name: the stored one stays.
        val live = storedSession(bob)
        ProfileStore(context).setActive(live.id)
        // The stored expiry is now 60 seconds short of the server's. The wait below ends once a
        // refresh has written the server's value back.
        ProfileStore(context).update(live.copy(expiresAtSeconds = live.expiresAtSeconds - 60))
        val refreshed = startMain()
        waitUntil { ProfileStore(context).getActive()!!.expiresAtSeconds == live.expiresAtSeconds }
        assertEquals("Old name", ProfileStore(context).getActive()!!.displayName)
        assertEquals("SUHS Browser — Old name", refreshed.title)

        // The token is revoked on the server while the stored profile still holds it, so the next
        // start is refused: the token is cleared, session_expired is shown and the name leaves the
        // title.
        SuhsApi.logout(live.token)
        val revoked = startMain()
        waitUntil { ProfileStore(context).getActive()!!.token.isEmpty() }
        assertEquals(revoked.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast())
        assertEquals("SUHS Browser", revoked.title)
    }

    @Test
    fun signOutRevokesRemovesProfileClearsWebDataAndGoesHome() {
        // Sign-out acts on the active profile. Afterwards the other profile is the only one left
        // and becomes active.
        val profile = storedSession(alice)
        val other = storedSession(bob)
        val main = startMain()
        // A loaded page and a cookie give web data whose removal can be checked.
        type(main, "example.com")
        CookieManager.getInstance().setCookie("https://example.com", "id=1")
        menu(main, R.string.menu_sign_out)
        waitUntil { ProfileStore(main).listProfiles() == listOf(other) }
        assertEquals(other, ProfileStore(main).getActive())
        // The server now refuses the old token, so sign-out revoked it there as well.
        assertTrue(SuhsApi.me(profile.token).isFailure)
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        assertEquals(main.getString(R.string.signed_out), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity.HOME_URL, main.activeTab()!!.url)
        assertEquals("SUHS Browser — Old name", main.title)
    }

    @Test
    fun choosingAProfileMakesItActiveAndReloadsThePage() {
        storedSession(alice)
        storedSession(bob)
        val main = startMain()
        menu(main, R.string.menu_profiles)
        val (request, profiles) = openForResult(main, ProfilesActivity::class.java)
        val list = profiles.findViewById<ListView>(R.id.profiles_list)
        assertEquals(2, list.adapter.count)
        // Position 1 is the second profile saved, which must become active.
        list.performItemClick(null, 1, 1)
        returnResult(main, request, profiles)
        assertEquals("bob@example.com", ProfileStore(main).getActive()!!.label)
        // The "switched" result makes MainActivity reload the current page exactly once.
        assertEquals(1, shadowOf(web(main)).reloadInvocations)
    }

    @Test
    fun editorOpensLandingPageHandsSessionOverThenRoot() {
        val main = startMain()
        main.findViewById<View>(R.id.btn_editor).performClick()
        assertEquals(main.getString(R.string.sign_in_to_open_editor), ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        val profile = storedSession(alice)
        val view = web(main)
        // Another user's site on the shared host gets no session.
        pageLoaded(main, "https://bob.portal.example/")
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        // The app takes the editor link and loads the signed-in account's own site first.
        clickLink(main, "suhs-browser://editor")
        assertEquals("https://alice.portal.example/", shadowOf(view).lastLoadedUrl)
        pageLoaded(main, "https://alice.portal.example/")
        // Once that page has loaded, the evaluated script carries the token, and then the root
        // path of the same site is loaded.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains(profile.token))
        assertEquals("https://alice.portal.example/root", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun secureStoreRoundTripsAndRefusesWhatItDidNotWrite() {
        val sealed = SecureStore.encrypt("[{\"token\":\"t\"}]")
        assertEquals("[{\"token\":\"t\"}]", SecureStore.decrypt(sealed))
        // Two encryptions of the same text differ, because each one picks a fresh random IV and
        // stores it in front of the ciphertext.
        assertNotEquals(sealed, SecureStore.encrypt("[{\"token\":\"t\"}]"))
        assertNull(SecureStore.decrypt("not base64 at all!"))
        // Swaps the last four Base64 characters, which fall in the GCM tag, for four others. BBBB
        // is used when they already read AAAA, so the text really changes. The tag check then
        // fails and decrypt gives null.
        val tampered = sealed.dropLast(4) + if (sealed.endsWith("AAAA")) "BBBB" else "AAAA"
        assertNull(SecureStore.decrypt(tampered))
    }
}
