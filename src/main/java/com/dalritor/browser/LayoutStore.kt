/*
 * Keeps the browser toolbar's layout choices in one private SharedPreferences file: where the bar
 * sits, the floating bar's fractional position and dp size, button order and visibility,
 * per-button icon specs and the encoded list of custom buttons. Reads clamp or filter what is
 * stored, so callers get valid positions, in-range sizes and only known button keys even after
 * buttons are deleted. Icon images live as files under the app's files directory. A picked URI is
 * copied to a temp file by copyPickedImage, decoded downsampled by decodeImageFile, and written by
 * saveEditedIcon, whose returned name, as a "file:" spec, is what applyIcon resolves. Removal and
 * reset delete those files before clearing the prefs that name them.
 */
package com.dalritor.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/** Read/write for nav bar layout + drawer edits. Backed by SharedPreferences. */
object LayoutStore {

    /**
     * Name of the SharedPreferences file; every key below lives in it, so resetAll's clear() wipes
     * all of them at once.
     */
    private const val PREFS = "suhs_layout"
    private const val KEY_POSITION = "position"
    /**
     * Comma-joined list of button keys; since reads split on ",", a key containing a comma would
     * come back as two entries.
     */
    private const val KEY_BUTTON_ORDER = "button_order"
    /**
     * Stored as one comma-joined string rather than a string set, read back the same way as the
     * order.
     */
    private const val KEY_BUTTON_HIDDEN = "button_hidden" // set of hidden keys
    private const val KEY_ICON_PREFIX = "icon_"           // value: "default" | "builtin:<drawable name>" | "file:<name>"
    // Custom buttons ride in one encoded blob — see CustomButtonCodec.
    private const val KEY_CUSTOM_BUTTONS = "custom_buttons"
    /**
     * Subdirectory of filesDir holding picked-image working files, saved icon files and their .tmp
     * staging files.
     */
    private const val ICON_DIR = "button_icons"

    /**
     * Values written under KEY_POSITION; getPosition turns any other stored string into
     * POSITION_TOP.
     */
    const val POSITION_TOP = "top"
    const val POSITION_BOTTOM = "bottom"
    const val POSITION_LEFT = "left"
    const val POSITION_RIGHT = "right"
    /** Floating toolbar. */
    const val POSITION_FLOATING = "floating"

    /** Fixed width of the side nav (left/right). */
    const val SIDE_BAR_WIDTH_DP = 72

    // Floating-toolbar position, stored as fractions of the window.
    // 0.5/0.72 = horizontally centred, near the bottom.
    private const val KEY_FLOAT_X = "float_x"
    private const val KEY_FLOAT_Y = "float_y"

    // Floating-toolbar size in dp.
    private const val KEY_FLOAT_W_DP = "float_w_dp"
    private const val KEY_FLOAT_H_DP = "float_h_dp"
    const val DEFAULT_FLOATING_WIDTH_DP = 360
    /** Floating bars may never drop below this width. */
    const val MIN_FLOATING_WIDTH_DP = 240
    /**
     * A stored height of 0 is both the default and the floor; neither the getter nor
     * setFloatingSize lets it go negative.
     */
    const val DEFAULT_FLOATING_HEIGHT_DP = 0

    /**
     * Built-in buttons in their default row order; DEFAULT_ORDER is taken from this list, and
     * applyIcon looks up a built-in's stock icon here by key.
     */
    val ALL_BUTTONS = listOf(
        NavButtonDef(
            "back", "Back",
            "Go back to the last page.",
            R.drawable.ic_back
        ),
        NavButtonDef(
            "forward", "Forward",
            "Go forward to the next page.",
            R.drawable.ic_forward
        ),
        NavButtonDef(
            "reload", "Reload",
            "Load this page again.",
            R.drawable.ic_reload
        ),
        NavButtonDef(
            "home", "Home",
            "Go to the start page.",
            R.drawable.ic_home
        ),
        NavButtonDef(
            "bookmark", "Bookmark",
            "Save this page, or remove it from your saved pages.",
            R.drawable.ic_star
        ),
        NavButtonDef(
            "new_tab", "New tab",
            "Open a new empty tab.",
            R.drawable.ic_add
        ),
        NavButtonDef(
            "share", "Share",
            "Send this page's address to another app.",
            R.drawable.ic_share
        ),
        NavButtonDef(
            "split", "Split view",
            "Open the app drawer next to this browser, so you can pick any " +
                "app for the other half. The browser keeps the half it is " +
                "already in — on top when the phone is upright — because " +
                "Android does not let an app choose the other half. Drag the " +
                "line between the two halves to make one bigger.",
            R.drawable.ic_split
        ),
        NavButtonDef(
            "html", "HTML",
            "Show the HTML source of this page.",
            R.drawable.ic_code
        ),
        NavButtonDef(
            "select_text",
            "Select text",
            "Turn text selection back on for this page. Some sites switch " +
                "selecting off — this turns it back on for the page as it is " +
                "now. A reload puts the site back as it was.",
            R.drawable.ic_select_text
        ),
        NavButtonDef(
            "media",
            "Media",
            "Show the images and videos on this page, to download or copy. " +
                "Works even when the site blocks long-press.",
            R.drawable.ic_media
        )
    )

    /**
     * Used by getButtonOrder to append any built-in missing from the saved order, in this
     * sequence.
     */
    val DEFAULT_ORDER: List<String> = ALL_BUTTONS.map { it.key }

    /**
     * Built-in icons offered under "Choose icon". Buttons store the drawable
     * name, resolved at runtime via getIdentifier.
     */
    val BUILTIN_ICONS: List<Pair<String, String>> = listOf(
        "ic_back" to "Back arrow",
        "ic_forward" to "Forward arrow",
        "ic_reload" to "Reload arrows",
        "ic_home" to "House",
        "ic_star" to "Star",
        "ic_edit" to "Pencil",
        "ic_menu" to "Menu lines",
        "ic_add" to "Plus",
        "ic_share" to "Share",
        "ic_split" to "Split view",
        "ic_globe" to "Globe",
        "ic_code" to "Code",
        "ic_select_text" to "Select text",
        "ic_media" to "Media",
        "ic_close" to "Close X"
    )

    /** "top" | "bottom" | "left" | "right" | "floating" */
    fun getPosition(context: Context): String {
        // The elvis covers a null from getString; the when below then rejects any unknown stored
        // value, so a stored "middle" reads back as "top".
        val raw = prefs(context).getString(KEY_POSITION, POSITION_TOP) ?: POSITION_TOP
        return when (raw) {
            POSITION_TOP, POSITION_BOTTOM,
            POSITION_LEFT, POSITION_RIGHT, POSITION_FLOATING -> raw
            else -> POSITION_TOP
        }
    }

    /**
     * Writes the value unchecked; getPosition is what maps anything outside the five constants
     * back to top.
     */
    fun setPosition(context: Context, position: String) {
        prefs(context).edit().putString(KEY_POSITION, position).apply()
    }

    /** Last drag position of the floating toolbar as a fraction of the window
     *  (defaults: horizontally centred, near the bottom). */
    fun getFloatingXFrac(context: Context): Float =
        prefs(context).getFloat(KEY_FLOAT_X, 0.5f).coerceIn(0f, 1f)

    /**
     * A saved value outside 0..1 is clamped on read, so 1.3 reads as 1.0.
     */
    fun getFloatingYFrac(context: Context): Float =
        prefs(context).getFloat(KEY_FLOAT_Y, 0.72f).coerceIn(0f, 1f)

    /**
     * Clamped before storing too, so callers can pass raw drag ratios; -0.1 is stored as 0.
     */
    fun setFloatingPosition(context: Context, xFrac: Float, yFrac: Float) {
        prefs(context).edit()
            .putFloat(KEY_FLOAT_X, xFrac.coerceIn(0f, 1f))
            .putFloat(KEY_FLOAT_Y, yFrac.coerceIn(0f, 1f))
            .apply()
    }

    /**
     * Floating-toolbar size in dp. Width is clamped up to
     * [MIN_FLOATING_WIDTH_DP]; height is never negative.
     */
    fun getFloatingWidthDp(context: Context): Int =
        prefs(context).getInt(KEY_FLOAT_W_DP, DEFAULT_FLOATING_WIDTH_DP)
            .coerceIn(MIN_FLOATING_WIDTH_DP, 10000)

    fun getFloatingHeightDp(context: Context): Int =
        prefs(context).getInt(KEY_FLOAT_H_DP, DEFAULT_FLOATING_HEIGHT_DP).coerceAtLeast(0)

    /**
     * Only lower bounds apply on write: a width of 200 is stored as 240, while the 10000 ceiling
     * is applied only when reading back.
     */
    fun setFloatingSize(context: Context, widthDp: Int, heightDp: Int) {
        prefs(context).edit()
            .putInt(KEY_FLOAT_W_DP, widthDp.coerceAtLeast(MIN_FLOATING_WIDTH_DP))
            .putInt(KEY_FLOAT_H_DP, heightDp.coerceAtLeast(0))
            .apply()
    }

    // --- Buttons ---

    /** Custom-button keys carry the "custom_" prefix. */
    fun isCustomKey(key: String): Boolean = key.startsWith("custom_")

    /** Every known button key: built-ins plus currently saved custom buttons. */
    fun getAllKeys(context: Context): Set<String> =
        ALL_BUTTONS.map { it.key }.toSet() +
            getCustomButtons(context).map { it.id }.toSet()

    /** All user-defined buttons, in their stored order. */
    fun getCustomButtons(context: Context): List<CustomButton> =
        CustomButtonCodec.decode(prefs(context).getString(KEY_CUSTOM_BUTTONS, null))

    /**
     * Decodes the whole custom list on every call; null when no button has that id.
     */
    fun getCustomButton(context: Context, id: String): CustomButton? =
        getCustomButtons(context).firstOrNull { it.id == id }

    /** Adds a button, or replaces the definition of one with the same id. */
    fun addCustomButton(context: Context, button: CustomButton) {
        // Filtering out the old entry and then appending means an edited button moves to the end
        // of the stored list, e.g. [a, b, c] with b replaced becomes [a, c, b'].
        val fresh = getCustomButtons(context).filter { it.id != button.id } + button
        prefs(context).edit().putString(KEY_CUSTOM_BUTTONS, CustomButtonCodec.encode(fresh)).apply()
    }

    /** Deletes a button and every trace of it: order, visibility, icon, picked photo. */
    fun removeCustomButton(context: Context, id: String) {
        // The icon spec is still needed to find the picked photo, so delete it
        // before the spec is removed below.
        deletePickedIcon(context, id)
        // The order and hidden lists are read while the button still exists, so its id is still a
        // known key there and the filters below drop it from each.
        val remaining = getCustomButtons(context).filter { it.id != id }
        // All four changes go through one editor and one apply(), so they are committed together.
        prefs(context).edit()
            .putString(KEY_CUSTOM_BUTTONS, CustomButtonCodec.encode(remaining))
            .putString(KEY_BUTTON_ORDER, getButtonOrder(context).filter { it != id }.joinToString(","))
            .putString(KEY_BUTTON_HIDDEN, getHiddenButtons(context).filter { it != id }.joinToString(","))
            .remove(KEY_ICON_PREFIX + id)
            .apply()
    }

    /** Stock icon shown by a new custom button, derived from what it opens. */
    fun defaultIconForAction(action: String): Int = when (action) {
        "url" -> R.drawable.ic_globe
        "flag" -> R.drawable.ic_menu
        "html" -> R.drawable.ic_code
        "media" -> R.drawable.ic_media
        "split" -> R.drawable.ic_split
        "select_text" -> R.drawable.ic_select_text
        "editor" -> R.drawable.ic_edit
        else -> R.drawable.ic_add
    }

    /** One-line description of what a custom button does. */
    fun describeCustomButton(context: Context, button: CustomButton): String =
        when (button.action) {
            "editor" -> context.getString(R.string.custom_desc_editor)
            "app" -> {
                // Shows the package name when the app cannot be resolved; see appLabel.
                val app = appLabel(context, button.target)
                if (button.openInSplit)
                    context.getString(R.string.custom_desc_app_split, app)
                else
                    context.getString(R.string.custom_desc_app, app)
            }
            "url" ->
                if (button.openInSplit)
                    context.getString(R.string.custom_desc_url_split, button.target)
                else
                    context.getString(R.string.custom_desc_url, button.target)
            "flag" -> {
                // Use the flag's title, or its key when the flag is unknown.
                val flag = Flags.ALL.firstOrNull { it.key == button.target }
                // For an unknown flag the raw key stands in as the title.
                val title = flag?.title ?: button.target
                context.getString(R.string.custom_desc_flag, title)
            }
            "html" -> context.getString(R.string.custom_desc_html)
            "media" -> context.getString(R.string.custom_desc_media)
            "split" -> context.getString(R.string.custom_desc_split)
            "select_text" ->
                context.getString(R.string.custom_desc_select_text)
            else -> button.label
        }

    /** User-visible app name; the package name when it cannot be resolved
     *  (e.g. the app was uninstalled since the button was made). */
    fun appLabel(context: Context, packageName: String): String = try {
        // Flags 0 asks for no extra metadata; any failure, such as a package that is not
        // installed, is caught below.
        val info = context.packageManager.getApplicationInfo(packageName, 0)
        context.packageManager.getApplicationLabel(info).toString()
    } catch (e: Exception) {
        packageName
    }

    /** Ordered keys; missing built-in and custom buttons are appended. */
    fun getButtonOrder(context: Context): List<String> {
        // Null when nothing has been saved yet, which yields an empty list and so the full default
        // order below.
        val stored = prefs(context).getString(KEY_BUTTON_ORDER, null)
        val ordered = stored
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf()
        // Known = built-ins plus saved custom buttons (see getAllKeys).
        val known = getAllKeys(context)
        // Drops keys of deleted custom buttons and duplicates, keeping the first occurrence.
        // Stored "home,back,custom_gone,home" with custom_gone deleted gives [home, back]; the
        // loop below then appends forward, reload, bookmark and the rest in DEFAULT_ORDER.
        val current = ordered.filter { it in known }.distinct().toMutableList()
        // Built-ins missing from the saved order are always appended, so a built-in never vanishes
        // from the row; it can only be hidden.
        for (k in DEFAULT_ORDER) if (k !in current) current.add(k)
        // Newly created custom buttons join the row at the end.
        for (b in getCustomButtons(context)) if (b.id !in current) current.add(b.id)
        return current
    }

    fun setButtonOrder(context: Context, order: List<String>) {
        val known = getAllKeys(context)
        // Unknown and repeated keys are dropped before saving, matching what getButtonOrder
        // filters on read.
        val filtered = order.filter { it in known }.distinct()
        prefs(context).edit().putString(KEY_BUTTON_ORDER, filtered.joinToString(",")).apply()
    }

    fun getHiddenButtons(context: Context): Set<String> {
        val known = getAllKeys(context)
        // No saved value means every button is visible.
        val stored = prefs(context).getString(KEY_BUTTON_HIDDEN, null) ?: return emptySet()
        // Keys of buttons that no longer exist are filtered out; an empty stored string splits to
        // one empty entry, which also fails the known check.
        return stored.split(",").map { it.trim() }.filter { it in known }.toSet()
    }

    fun isButtonVisible(context: Context, key: String): Boolean =
        key !in getHiddenButtons(context)

    /**
     * Read-modify-write on the filtered set, so saving also drops stale keys; hiding an already
     * hidden key changes nothing because it is a set.
     */
    fun setButtonVisible(context: Context, key: String, visible: Boolean) {
        val current = getHiddenButtons(context).toMutableSet()
        if (visible) current.remove(key) else current.add(key)
        // An empty set is stored as an empty string, which getHiddenButtons reads back as no
        // hidden buttons.
        prefs(context).edit().putString(KEY_BUTTON_HIDDEN, current.joinToString(",")).apply()
    }

    /** Raw icon spec, or "default". */
    fun getButtonIconSpec(context: Context, key: String): String =
        prefs(context).getString(KEY_ICON_PREFIX + key, "default") ?: "default"

    fun setButtonIconSpec(context: Context, key: String, spec: String) {
        prefs(context).edit().putString(KEY_ICON_PREFIX + key, spec).apply()
    }

    /** Applies the saved icon, falling back to the button's default on any miss. */
    fun applyIcon(context: Context, view: ImageView, key: String) {
        // Only keys with the custom prefix are looked up among custom buttons; a custom key whose
        // button was deleted gets null here and, with no built-in match either, falls back to
        // ic_menu.
        val customButton = if (isCustomKey(key)) getCustomButton(context, key) else null
        val def = ALL_BUTTONS.find { it.key == key }
        // Fallback chain when there is no usable custom icon: the button's own
        // stock icon, or (custom without a photo) the generic mark for its action.
        val stockIcon = when {
            customButton != null -> defaultIconForAction(customButton.action)
            def != null -> def.defaultIconRes
            else -> R.drawable.ic_menu
        }
        // "default" uses the app icon or stockIcon, "builtin:" a drawable by name, "file:" a saved
        // image; any other spec, or any failed lookup, ends with stockIcon.
        val spec = getButtonIconSpec(context, key)
        when {
            spec == "default" -> {
                // App buttons show the app's own launcher icon when available.
                if (customButton != null && customButton.action == "app") {
                    try {
                        // For app buttons target holds a package name, the same value
                        // describeCustomButton passes to appLabel.
                        val drawable = context.packageManager.getApplicationIcon(customButton.target)
                        view.setImageDrawable(drawable)
                        return
                    } catch (e: Exception) {
                        // Uninstalled app → the stock glyph below is the
                        // fallback, same as any unusable saved icon.
                    }
                }
                view.setImageResource(stockIcon)
            }
            spec.startsWith("builtin:") -> {
                val name = spec.removePrefix("builtin:")
                // getIdentifier returns 0 when no drawable has that name, which selects stockIcon.
                val id = context.resources.getIdentifier(name, "drawable", context.packageName)
                if (id != 0) view.setImageResource(id) else view.setImageResource(stockIcon)
            }
            spec.startsWith("file:") -> {
                // The name after "file:" is resolved inside the icon directory, where
                // saveEditedIcon writes "<key>.icon".
                val file = File(iconDir(context), spec.removePrefix("file:"))
                val bmp = decodeIconFile(file)
                // decodeIconFile downsamples to about 128 px and returns null for a missing, empty
                // or undecodable file.
                if (bmp != null) view.setImageBitmap(bmp)
                else view.setImageResource(stockIcon)
            }
            else -> view.setImageResource(stockIcon)
        }
    }

    /**
     * Copies a user-picked image into the working file for this button.
     *
     * It is a plain file copy — overwriting an existing working file is
     * harmless. The previous button icon is never touched. Returns the working
     * file, or null when the URI could not be read.
     */
    fun copyPickedImage(context: Context, uri: Uri, key: String): File? {
        // Same directory as saved icons; created on first use.
        val dir = iconDir(context)
        if (!dir.exists()) dir.mkdirs()
        // One working file per button key, so a second pick for the same button overwrites the
        // first.
        val target = File(dir, "pick-$key.tmp")
        return try {
            // When the resolver gives no stream, use is skipped and the function returns null
            // before anything is copied.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { out -> input.copyTo(out) }
            } ?: return null
            if (target.length() == 0L) {
                // An empty provider stream counts as a miss too.
                target.delete()
                null
            } else target
        } catch (e: Exception) {
            // Removes a partial copy left by a failed read or write.
            target.delete()
            null
        }
    }

    /** Deletes the picked-image working file. */
    fun deletePickedImageTemp(context: Context, key: String) {
        try {
            File(iconDir(context), "pick-$key.tmp").delete()
        } catch (e: Exception) {
            // Leftover temp files are harmless.
        }
    }

    /** Decodes an image file for the crop editor, downsampled so no edge
     *  exceeds [maxPx]; null when it is missing or not decodable (corrupt /
     *  zero-byte files length-check can miss). */
    fun decodeImageFile(file: File, maxPx: Int = 1024): Bitmap? {
        // Cheap existence and size check before any decoding.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            // First pass reads only the image dimensions; no pixels are allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // Non-positive bounds mean BitmapFactory could not parse the image header.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample until both edges fit, keeping inSampleSize a power of two. With
            // maxPx 1024 and a 4000 by 3000 image, 4000 and 2000 exceed 1024, while 4000/4=1000
            // and 3000/4=750 fit, so sample is 4 and the bitmap decodes at about 1000 by 750.
            while (bounds.outWidth / sample > maxPx || bounds.outHeight / sample > maxPx) {
                sample *= 2
            }
            // Second pass decodes pixels at that scale; decodeFile itself returns null when the
            // data cannot be decoded.
            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            // An image that still exhausts memory yields null instead of crashing the editor.
            null
        }
    }

    /** Saves the edited bitmap as the button's icon file. Written as PNG to a
     *  temp file and renamed, so a half-written file never becomes the icon.
     *  Returns the saved file name, or null when the save failed. */
    fun saveEditedIcon(context: Context, key: String, bitmap: Bitmap): String? {
        val dir = iconDir(context)
        if (!dir.exists()) dir.mkdirs()
        // The name depends on the key alone, so saving again for the same button targets the same
        // file.
        val name = "$key.icon"
        val tmp = File(dir, "$name.tmp")
        val dest = File(dir, name)
        return try {
            // Quality 100 has no effect for lossless PNG. Returning null inside use still closes
            // the stream first.
            tmp.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    tmp.delete()
                    return null
                }
            }
            // Verify decodability BEFORE committing — a zero-byte / corrupt
            // output must not become the button's icon.
            if (decodeIconFile(tmp) == null) {
                tmp.delete()
                return null
            }
            // renameTo signals failure by returning false rather than throwing, so the temp file
            // is removed here.
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                return null
            }
            // Only the bare file name is returned; applyIcon and deletePickedIcon resolve it
            // against iconDir from a "file:" spec.
            name
        } catch (e: Exception) {
            tmp.delete()
            null
        }
    }

    /** Deletes the saved image of a button, if any. */
    fun deletePickedIcon(context: Context, key: String) {
        // Only "file:" specs own a file; "default" and "builtin:" specs have nothing to delete.
        // The spec itself is left stored.
        val spec = getButtonIconSpec(context, key)
        if (spec.startsWith("file:")) {
            File(iconDir(context), spec.removePrefix("file:")).delete()
        }
    }

    /**
     * App-private internal storage, under files/button_icons.
     */
    private fun iconDir(context: Context) = File(context.filesDir, ICON_DIR)

    /**
     * Same two-pass downsampled decode as decodeImageFile, at icon size: a 512 by 512 image gets
     * sample 4 and decodes at 128 by 128, since 128 is not greater than maxPx.
     */
    private fun decodeIconFile(file: File, maxPx: Int = 128): Bitmap? {
        if (!file.exists() || file.length() == 0L) return null
        return try {
            // Decode downsampled to roughly display size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // Non-positive bounds mean the file is not a decodable image, so the caller falls back
            // to the stock icon.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (bounds.outWidth / sample > maxPx || bounds.outHeight / sample > maxPx) {
                sample *= 2
            }
            BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } catch (e: Exception) {
            // Corrupt / zero-byte files length-check can miss -> stock icon.
            null
        }
    }

    /** Restores the toolbar to its defaults. */
    fun resetAll(context: Context) {
        // Must run before clear(), since deletePickedIcon needs the stored spec to find each file.
        for (def in ALL_BUTTONS) deletePickedIcon(context, def.key)
        // Custom buttons own picked photos too; the prefs clear below drops
        // their definitions, so the photos must be deleted first.
        for (b in getCustomButtons(context)) deletePickedIcon(context, b.id)
        // Clears every key in the prefs file, including position, floating geometry, order, hidden
        // set, icon specs and custom buttons, so later reads return the defaults above.
        prefs(context).edit().clear().apply()
    }

    /**
     * Rounds to the nearest pixel, e.g. SIDE_BAR_WIDTH_DP 72 at density 2.75 gives 198.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()

    /**
     * Every accessor goes through this one named file; MODE_PRIVATE keeps it readable only by this
     * app.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
