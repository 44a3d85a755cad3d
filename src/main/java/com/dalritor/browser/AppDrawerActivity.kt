/*
 * Lists every app that has a launcher activity, lets the user narrow the list by typing, and
 * starts the chosen app. onCreate builds allApps once, then creates AppAdapter, which reads that
 * list. The search watcher calls filter, which swaps the adapter's shown list, and then switches
 * between the list and the empty-state text. A tap looks up the entry in the adapter's current
 * shown list and passes it to openApp, which closes the drawer only after a successful launch.
 */
package com.dalritor.browser

import android.app.Activity
import android.content.pm.ResolveInfo
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class AppDrawerActivity : Activity() {
    private lateinit var adapter: AppAdapter
    private var allApps: List<AppEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_drawer)
        title = getString(R.string.app_drawer_title)

        // Enumerate launchable apps once, one entry per package; sort case-insensitively by label.
        // Handle nullable activityInfo defensively.
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = packageManager.queryIntentActivities(mainIntent, 0)
        val builtAll = mutableListOf<AppEntry>()
        for (info in resolved) {
            val pkg = info.activityInfo?.packageName ?: continue
            // A missing label falls back to the package name, so every entry has text to sort and
            // search.
            val label = info.loadLabel(packageManager)?.toString() ?: pkg
            builtAll.add(AppEntry(pkg, label, info))
        }
        // distinctBy keeps the first resolved activity per package, so that activity's label and
        // icon are the ones shown.
        allApps = builtAll
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }

        val list = findViewById<ListView>(R.id.apps_list)
        val empty = findViewById<TextView>(R.id.apps_empty)
        // The adapter copies allApps when it is built, so it must be created after allApps is
        // assigned or it would start empty.
        adapter = AppAdapter()
        list.adapter = adapter

        list.setOnItemClickListener { _, _, pos, _ ->
            openApp(adapter.getItem(pos))
        }

        // This sets only the starting state; afterTextChanged sets visibility again after each
        // edit.
        if (allApps.isEmpty()) {
            list.visibility = View.GONE
            empty.visibility = View.VISIBLE
        }

        list.requestFocus()

        findViewById<EditText>(R.id.drawer_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as an empty query, which restores the full list.
                adapter.filter(s?.toString() ?: "")
                val hasItems = adapter.count > 0
                list.visibility = if (hasItems) View.VISIBLE else View.GONE
                empty.visibility = if (hasItems) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * The launch intent is looked up again by package, so the app's default entry point opens. A
     * missing intent and a failed start both show the same toast and leave the drawer open.
     */
    private fun openApp(entry: AppEntry) {
        val launch = packageManager.getLaunchIntentForPackage(entry.packageName)
        if (launch == null) {
            Toast.makeText(this, R.string.custom_app_missing, Toast.LENGTH_LONG).show()
            return
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(launch)
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, R.string.custom_app_missing, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 40 at density 2.75 gives 110.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    data class AppEntry(val packageName: String, val label: String, val resolve: ResolveInfo)

    private inner class AppAdapter : BaseAdapter() {
        private var shown: List<AppEntry> = allApps

        // Case-insensitive substring filter on label.
        fun filter(query: String) {
            val q = query.trim().lowercase()
            // A blank or whitespace-only query shows everything; "  Ma " becomes "ma" and matches
            // both "Maps" and "Gmail".
            shown = if (q.isEmpty()) allApps
                   else allApps.filter { it.label.lowercase().contains(q) }
            notifyDataSetChanged()
        }

        override fun getCount(): Int = shown.size
        override fun getItem(position: Int): AppEntry = shown[position]
        // Ids are positions, so they change whenever the filter changes.
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: LinearLayout
            val holder: RowHolder
            // A recycled view is reused only if it carries a RowHolder tag, meaning this adapter
            // built it; any other view is replaced by a new row.
            if (convertView is LinearLayout && convertView.tag is RowHolder) {
                row = convertView
                holder = convertView.tag as RowHolder
            } else {
                row = LinearLayout(this@AppDrawerActivity)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(dp(8), dp(10), dp(8), dp(10))

                val icon = ImageView(this@AppDrawerActivity)
                icon.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
                icon.scaleType = ImageView.ScaleType.FIT_CENTER

                val label = TextView(this@AppDrawerActivity)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.marginStart = dp(12)
                label.layoutParams = lp
                label.textSize = 16f

                row.addView(icon)
                row.addView(label)

                holder = RowHolder(icon, label)
                row.tag = holder
            }

            val entry = getItem(position)
            // The icon is loaded from the package manager on every bind, including for recycled
            // rows.
            holder.icon.setImageDrawable(entry.resolve.loadIcon(packageManager))
            holder.label.text = entry.label
            return row
        }
    }

    /**
     * Caches a row's child views so rebinding needs no view lookup.
     */
    private class RowHolder(val icon: ImageView, val label: TextView)
}
