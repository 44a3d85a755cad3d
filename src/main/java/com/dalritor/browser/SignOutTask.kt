/*
 * The logout call runs on the thread that runs this task; local cleanup is then posted to the main
 * thread whether or not the call worked.
 */
package com.dalritor.browser

import android.widget.Toast

/**
 * Revokes the session on the API when the profile has a token, then drops the
 * local profile and clears the web data.
 */
internal class SignOutTask(
    private val profile: SuhsProfile,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        // Profiles whose token was already emptied skip the API call but are still removed
        // locally.
        if (profile.token.isNotEmpty()) {
            SuhsApi.logout(profile.token)
        }
        activity.mainHandler.post {
            activity.profileStore.remove(profile)
            activity.clearWebData()
            Toast.makeText(activity, R.string.signed_out, Toast.LENGTH_SHORT).show()
            activity.refreshProfileState()
            // Refresh happens first, then the active tab, if any, is sent to the home page.
            activity.activeTab()?.let { activity.loadInTab(it, "suhs-browser://home-page") }
        }
    }
}
