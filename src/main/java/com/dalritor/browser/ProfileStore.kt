/*
 * Keeps the profile list as one encrypted JSON array string, plus the active profile's id under a
 * separate key. Every change reads the whole list through listProfiles, edits it in memory and
 * writes it all back through persist.
 */
package com.dalritor.browser

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Stores profiles encrypted in shared preferences. */
class ProfileStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun listProfiles(): List<SuhsProfile> {
        // A missing blob, a null decrypt result or any JSON parse error all yield an empty list.
        val blob = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        val json = SecureStore.decrypt(blob) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { SuhsProfile.fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getActive(): SuhsProfile? {
        val id = prefs.getString(KEY_ACTIVE, null) ?: return null
        // Returns null if the stored id no longer matches any profile.
        return listProfiles().find { it.id == id }
    }

    fun setActive(id: String?) {
        prefs.edit().putString(KEY_ACTIVE, id).apply()
    }

    fun save(profile: SuhsProfile) {
        val profiles = listProfiles().toMutableList()
        // Matching is by label, ignoring case. Saving "Work" when "work" exists replaces that
        // entry, even if its id differs.
        val idx = profiles.indexOfFirst { it.label.equals(profile.label, ignoreCase = true) }
        if (idx >= 0) profiles[idx] = profile else profiles.add(profile)
        persist(profiles)
        // Makes the saved profile active when no valid active id is stored.
        if (getActive() == null) setActive(profile.id)
    }

    fun update(profile: SuhsProfile) {
        val profiles = listProfiles().toMutableList()
        // An unknown id changes nothing and writes nothing.
        val idx = profiles.indexOfFirst { it.id == profile.id }
        if (idx >= 0) {
            profiles[idx] = profile
            persist(profiles)
        }
    }

    fun remove(profile: SuhsProfile) {
        val profiles = listProfiles().filterNot { it.id == profile.id }
        persist(profiles)
        if (prefs.getString(KEY_ACTIVE, null) == profile.id) {
            setActive(profiles.firstOrNull()?.id)
        }
    }

    /**
     * Rewrites the full list each time. apply() queues the write without blocking.
     */
    private fun persist(profiles: List<SuhsProfile>) {
        val arr = JSONArray()
        profiles.forEach { arr.put(it.toJson()) }
        val blob = SecureStore.encrypt(arr.toString())
        prefs.edit().putString(KEY_PROFILES, blob).apply()
    }

    companion object {
        private const val PREFS_NAME = "suhs_profiles"
        private const val KEY_PROFILES = "profiles_encrypted"
        private const val KEY_ACTIVE = "active_profile_id"
    }
}
