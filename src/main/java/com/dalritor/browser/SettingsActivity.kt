/*
 * The feature flags screen: one row per flag of Flags.ALL with its title, its description and a
 * switch that stores the choice at once. MainActivity applies the stored flags when it resumes.
 */
package com.dalritor.browser

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val container = findViewById<LinearLayout>(R.id.flags_container)
        for (flag in Flags.ALL) {
            val row = layoutInflater.inflate(R.layout.item_flag, container, false)
            val switch = row.findViewById<Switch>(R.id.flag_switch)
            switch.text = flag.title
            switch.isChecked = Flags.isEnabled(this, flag.key)
            switch.setOnCheckedChangeListener { _, checked -> Flags.setEnabled(this, flag.key, checked) }
            row.findViewById<TextView>(R.id.flag_description).text = flag.description
            container.addView(row)
        }
    }
}
