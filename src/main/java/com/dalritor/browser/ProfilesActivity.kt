/*
 * Lists the stored profiles by display name or label, marking the active one and those whose
 * session has ended. Tapping one makes it active and finishes with RESULT_OK and "switched", so
 * MainActivity reloads the page under that profile's session.
 */
package com.dalritor.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

class ProfilesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)
        val store = ProfileStore(this)
        val profiles = store.listProfiles()
        val activeId = store.getActive()?.id
        findViewById<TextView>(R.id.profiles_empty).visibility =
            if (profiles.isEmpty()) View.VISIBLE else View.GONE

        val list = findViewById<ListView>(R.id.profiles_list)
        list.adapter = object : ArrayAdapter<SuhsProfile>(this, R.layout.item_page, R.id.page_title, profiles) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val profile = profiles[position]
                view.findViewById<TextView>(R.id.page_title).text = profile.displayName ?: profile.label
                view.findViewById<TextView>(R.id.page_url).text = listOfNotNull(
                    profile.label,
                    getString(R.string.profile_active).takeIf { profile.id == activeId },
                    getString(R.string.signed_out).takeIf { profile.token.isEmpty() }
                ).joinToString(" · ")
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            store.setActive(profiles[position].id)
            setResult(RESULT_OK, Intent().putExtra("switched", true))
            finish()
        }
    }
}
