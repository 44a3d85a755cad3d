/*
 * Starts the app under Robolectric, its host here: MainActivity is launched through the launcher
 * intent with the key store and sign-in service stand-ins of stubs/ in place, the screen is drawn
 * to target/start-screen.png, and the title and address shown are printed. Run it with the
 * README's start command; it is no test and the test run leaves it out.
 */
package com.dalritor.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.LinearLayout
import com.dalritor.browser.host.AndroidKeyStoreStandIn
import com.dalritor.browser.host.SuhsAuthServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val account = SuhsAuthServer.Account("demo@example.com", "demo", "demo-password", "Demo", "demo")
        SuhsAuthServer(listOf(account)).use { server ->
            System.setProperty("suhs.api.base", server.baseUrl)
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().visible().get()

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(System.getProperty("start.screen", "target/start-screen.png")).absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            println("Title: " + activity.title)
            println("Address: " + activity.findViewById<EditText>(R.id.address_bar).text)
            println("Tabs: " + (activity.findViewById<LinearLayout>(R.id.tab_strip_row).childCount - 1))
            println("Sign-in service stand-in: " + server.baseUrl + " (demo@example.com / demo-password)")
            println("Screen: $png")
        }
        AndroidKeyStoreStandIn.uninstall()
    }
}
