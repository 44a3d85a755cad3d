/*
 * Collects an identifier and password, sends them to the login API on a background thread, and on
 * success stores a new profile, makes it active and finishes with RESULT_OK. The network call runs
 * off the main thread, and its result is posted back through mainHandler, so views and Toasts are
 * only touched on the main thread. setLoading brackets the request: it disables the button and
 * hides any old error before the call, then hides the spinner once a result arrives, whichever way
 * it went.
 */
package com.dalritor.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import kotlin.concurrent.thread

class LoginActivity : Activity() {
    private lateinit var inputIdentifier: EditText
    private lateinit var inputPassword: EditText
    private lateinit var btnSignIn: Button
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    /**
     * Bound to the main looper; the worker thread in attemptSignIn uses it to hand the login
     * result back to the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        inputIdentifier = findViewById(R.id.input_identifier)
        inputPassword = findViewById(R.id.input_password)
        btnSignIn = findViewById(R.id.btn_sign_in)
        progress = findViewById(R.id.login_progress)
        errorText = findViewById(R.id.login_error)

        btnSignIn.setOnClickListener { attemptSignIn() }

        // The registration link leaves the app through an ACTION_VIEW intent instead of loading
        // inside this activity.
        findViewById<TextView>(R.id.link_register).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://signup-portal.example"))
            )
        }
    }

    private fun attemptSignIn() {
        // The identifier is trimmed, so one made only of spaces counts as empty, but the password
        // is sent exactly as typed, spaces included.
        val identifier = inputIdentifier.text.toString().trim()
        val password = inputPassword.text.toString()
        if (identifier.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_missing))
            return
        }
        // Disabling the button before the thread starts keeps a second tap from launching a
        // parallel login.
        setLoading(true)
        thread {
            val result = SuhsApi.login(identifier, password)
            mainHandler.post {
                setLoading(false)
                // Each successful sign-in creates a profile with a new random UUID as its id, and
                // the email falls back to the typed identifier when the server returns an empty
                // one.
                result.onSuccess { login ->
                    val profile = SuhsProfile(
                        id = UUID.randomUUID().toString(),
                        label = login.email.ifEmpty { identifier },
                        token = login.token,
                        expiresAtSeconds = login.expiresAtSeconds,
                        domainName = login.domainName,
                        displayName = login.displayName,
                        username = login.username,
                    )
                    val store = ProfileStore(this)
                    // The profile is saved first and then made active by the same generated id.
                    store.save(profile)
                    store.setActive(profile.id)
                    // The welcome names the site when the server returned a domain, otherwise it
                    // uses the profile's label.
                    val welcome = if (login.domainName != null) {
                        getString(R.string.signed_in_as_site, login.domainName)
                    } else {
                        getString(R.string.signed_in_as, profile.label)
                    }
                    Toast.makeText(this, welcome, Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK)
                    finish()
                }.onFailure {
                    // The server's error message is shown as is; the generic string is used only
                    // when the throwable carries no message.
                    showError(it.message ?: getString(R.string.login_failed))
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        btnSignIn.isEnabled = !loading
        // Only starting a load hides the error, so an error shown right after setLoading(false)
        // stays visible.
        if (loading) errorText.visibility = View.GONE
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
}
