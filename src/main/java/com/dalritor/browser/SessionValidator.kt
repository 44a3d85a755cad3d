/*
 * Calls SuhsApi.me with the stored token on the running thread and posts any profile change to the
 * main thread. At most one branch below acts, depending on whether the result failed or succeeded.
 */
package com.dalritor.browser

import android.widget.Toast

/**
 * Re-validates a stored session against the API and refreshes its metadata
 * (expiry, domain name, display name) on the main thread. An invalid session
 * flips the profile to the signed-out state locally.
 */
internal class SessionValidator(
    private val profile: SuhsProfile,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        val result = SuhsApi.me(profile.token)
        result.onFailure { error ->
            // Only a confirmed-invalid session clears the stored token.
            if (error.message == "Session is no longer valid.") {
                activity.mainHandler.post {
                    // The profile itself is kept; only its token is emptied and its expiry set to
                    // 0.
                    activity.profileStore.update(profile.copy(token = "", expiresAtSeconds = 0L))
                    activity.refreshProfileState()
                    Toast.makeText(activity, R.string.session_expired, Toast.LENGTH_LONG).show()
                }
            }
        }
        result.onSuccess { login ->
            activity.mainHandler.post {
                // Expiry is always taken from the server, while domain and display name keep their
                // stored values when the server returns null.
                activity.profileStore.update(
                    profile.copy(
                        expiresAtSeconds = login.expiresAtSeconds,
                        domainName = login.domainName ?: profile.domainName,
                        displayName = login.displayName ?: profile.displayName,
                    ),
                )
            }
        }
    }
}
