/*
 * Builds a settings screen where the user picks where the browser's button bar sits, reorders and
 * shows or hides its buttons, changes their pictures and creates custom buttons. Every choice is
 * written to LayoutStore as soon as it is made, and render() then rebuilds the whole list from the
 * stored state, so the views never keep settings of their own. Choosing a picture from storage
 * takes two activity results in a row: the image picker, then ImageEditorActivity.
 * pendingIconButtonKey carries the button key from the first result to the second.
 */
package com.dalritor.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * All content below the first child of the container is built in code and thrown away on each
 * render(). Any change that affects more than one card therefore rebuilds the screen instead of
 * patching the existing views.
 */
class LayoutActivity : Activity() {

    /**
     * Set in onCreate before the first render(), because every section builder adds its views to
     * it.
     */
    private lateinit var container: LinearLayout

    // Set when the user picks an image for a button; consumed when the editor returns. Kept in the
    // saved state, since the screen may be made anew while the picker or editor is open.
    private var pendingIconButtonKey: String? = null

    /**
     * Inflates the layout, finds the container and draws the first full pass from LayoutStore.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingIconButtonKey = savedInstanceState?.getString(STATE_PENDING_ICON_KEY)
        setContentView(R.layout.activity_layout)
        container = findViewById(R.id.layout_container)
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PENDING_ICON_KEY, pendingIconButtonKey)
    }

    /**
     * Redraws on every return to the foreground, so changes stored while this screen was hidden
     * appear here.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Both request codes end up here. A pick result only starts the editor, and the editor's
     * result is what stores the icon and clears the pending key.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_PICK_ICON -> {
                // A pick result with no pending key is ignored, so it cannot be applied to the
                // wrong button.
                val key = pendingIconButtonKey ?: return
                val uri = data?.data
                // A cancelled pick or one with no URI clears the key, which ends the flow for that
                // button.
                if (resultCode != Activity.RESULT_OK || uri == null) {
                    pendingIconButtonKey = null
                    return
                }
                // The picked image is copied into a temporary file named by key, and the editor
                // receives that file's path. A null result means the copy failed, and the flow
                // stops with a message.
                val temp = LayoutStore.copyPickedImage(this, uri, key)
                if (temp == null) {
                    pendingIconButtonKey = null
                    Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
                    return
                }
                // Hand the copied image to the editor; the result comes back as REQUEST_EDIT_ICON.
                val editor = Intent(this, ImageEditorActivity::class.java)
                    .putExtra(ImageEditorActivity.EXTRA_IMAGE_PATH, temp.absolutePath)
                    .putExtra(ImageEditorActivity.EXTRA_BUTTON_KEY, key)
                // pendingIconButtonKey stays set here on purpose, because the REQUEST_EDIT_ICON
                // branch reads it to learn which button the edited image belongs to.
                startActivityForResult(editor, REQUEST_EDIT_ICON)
            }
            REQUEST_EDIT_ICON -> {
                val key = pendingIconButtonKey ?: return
                // The key is cleared and the temporary copy removed before the result code is
                // checked, so both happen whether the editor saved or was cancelled.
                pendingIconButtonKey = null
                LayoutStore.deletePickedImageTemp(this, key)
                if (resultCode == Activity.RESULT_OK) {
                    val fileName = data?.getStringExtra(ImageEditorActivity.EXTRA_SAVED_FILE)
                    // The editor returns only a file name. The icon spec stores it with a "file:"
                    // prefix, which keeps it apart from the "builtin:" and "default" specs set
                    // elsewhere in this class.
                    if (!fileName.isNullOrEmpty()) {
                        LayoutStore.setButtonIconSpec(this, key, "file:$fileName")
                        Toast.makeText(this, R.string.layout_icon_saved, Toast.LENGTH_SHORT).show()
                    }
                }
                // Redraws even after a cancel, so the cards show whatever icon spec is now stored.
                render()
            }
        }
    }

    /**
     * Removes every child from index 1 onward and keeps only the first, then adds the sections in
     * a fixed order: position, button list, custom-button adder, note and reset. The order here is
     * the order on screen.
     */
    private fun render() {
        // Removal always happens at index 1, so the list shrinks by one each time until only the
        // first child is left.
        while (container.childCount > 1) container.removeViewAt(1)
        addPositionSection()
        addButtonsSection()
        addCustomButtonsSection()
        addNoteAndReset()
    }

    /**
     * Adds a bold heading with 20dp of space above it, which separates it from the section before.
     */
    private fun sectionTitle(text: String) {
        val view = TextView(this)
        view.text = text
        view.textSize = 17f
        view.setTypeface(null, Typeface.BOLD)
        view.setTextColor(getColor(R.color.suhs_text))
        view.setPadding(0, dp(20), 0, dp(4))
        container.addView(view)
    }

    /**
     * Adds muted explanatory text with 8dp below it, and is used for section intros and the
     * closing note.
     */
    private fun description(text: String) {
        val view = TextView(this)
        view.text = text
        view.setTextColor(getColor(R.color.suhs_muted))
        view.setPadding(0, 0, 0, dp(8))
        container.addView(view)
    }

    /**
     * Draws one card per entry in POSITIONS, each holding a radio button and a description. The
     * radio whose key equals the stored position starts checked.
     */
    private fun addPositionSection() {
        sectionTitle(getString(R.string.layout_position_title))
        description(getString(R.string.layout_position_intro))

        // The radios sit in separate row layouts rather than one RadioGroup, so this list is how
        // each listener reaches the others to uncheck them.
        val radios = mutableListOf<RadioButton>()
        val current = LayoutStore.getPosition(this)

        for ((key, titleRes, descRes) in POSITIONS) {
            val row = LinearLayout(this)
            row.orientation = LinearLayout.VERTICAL
            row.setBackgroundResource(R.color.suhs_card)
            row.setPadding(dp(14), dp(10), dp(14), dp(10))
            val rowParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            rowParams.bottomMargin = dp(8)
            row.layoutParams = rowParams

            val radio = RadioButton(this)
            radio.text = getString(titleRes)
            // Setting isChecked here runs before the listener is attached, so drawing the screen
            // does not write the position again.
            radio.isChecked = (key == current)
            // Only a check stores a value. Unchecking the other radios calls their listeners with
            // false, which does nothing, so the loop cannot bounce back into this one.
            radio.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    LayoutStore.setPosition(this, key)
                    for (other in radios) if (other !== radio) other.isChecked = false
                }
            }
            radios.add(radio)

            val desc = TextView(this)
            desc.text = getString(descRes)
            desc.setTextColor(getColor(R.color.suhs_muted))
            desc.setPadding(dp(32), 0, 0, 0)

            row.addView(radio)
            row.addView(desc)
            container.addView(row)
        }
    }

    /**
     * Lists the buttons in stored order. Keys that LayoutStore reports as custom become custom
     * cards, and all other keys are looked up in ALL_BUTTONS.
     */
    private fun addButtonsSection() {
        sectionTitle(getString(R.string.layout_buttons_title))
        description(getString(R.string.layout_buttons_intro))

        val order = LayoutStore.getButtonOrder(this)
        // index and order.size are taken from the full stored order, including keys skipped below,
        // and they decide which move arrows are enabled.
        for ((index, key) in order.withIndex()) {
            if (LayoutStore.isCustomKey(key)) {
                // A key with no matching custom button or built-in definition is skipped without
                // drawing a card.
                val custom = LayoutStore.getCustomButton(this, key) ?: continue
                container.addView(customButtonCard(custom, index, order.size))
            } else {
                val def = LayoutStore.ALL_BUTTONS.find { it.key == key } ?: continue
                container.addView(buttonCard(def, index, order.size))
            }
        }
    }

    // ----- Your own buttons -----

    private fun addCustomButtonsSection() {
        // Adds only a single button. The custom buttons themselves already appear among the cards
        // drawn by addButtonsSection.
        sectionTitle(getString(R.string.layout_custom_title))
        description(getString(R.string.layout_custom_intro))
        val add = Button(this)
        add.text = getString(R.string.layout_add_button)
        add.setOnClickListener { showAddButtonDialog() }
        container.addView(add)
    }

    /**
     * The index passed to the item listener follows the order of options: 0 to 2 open further
     * dialogs, and 3 to 7 create a button right away.
     */
    private fun showAddButtonDialog() {
        val options = arrayOf(
            getString(R.string.layout_action_url),
            getString(R.string.layout_action_app),
            getString(R.string.layout_action_flag),
            getString(R.string.layout_action_editor),
            getString(R.string.layout_action_split),
            getString(R.string.layout_action_html),
            getString(R.string.layout_action_select_text),
            getString(R.string.layout_action_media)
        )
        // Each of the five direct types gets a fresh id, a default name from resources, an empty
        // value and split-screen off, since these actions need no target.
        AlertDialog.Builder(this)
            .setTitle(R.string.layout_add_button_title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showUrlButtonDialog()
                    1 -> showAppPickerDialog()
                    2 -> showFlagPickerDialog()
                    3 -> addCustomButton(
                        CustomButton(
                            CustomButtonCodec.newId(),
                            getString(R.string.layout_custom_editor_name),
                            "editor", "", false
                        )
                    )
                    4 -> addCustomButton(
                        CustomButton(
                            CustomButtonCodec.newId(),
                            getString(R.string.layout_custom_split_name),
                            "split", "", false
                        )
                    )
                    5 -> addCustomButton(
                        CustomButton(
                            CustomButtonCodec.newId(),
                            getString(R.string.layout_custom_html_name),
                            "html", "", false
                        )
                    )
                    6 -> addCustomButton(
                        CustomButton(
                            CustomButtonCodec.newId(),
                            getString(R.string.layout_custom_select_text_name),
                            "select_text", "", false
                        )
                    )
                    7 -> addCustomButton(
                        CustomButton(
                            CustomButtonCodec.newId(),
                            getString(R.string.layout_custom_media_name),
                            "media", "", false
                        )
                    )
                }
            }
            .show()
    }

    /**
     * Stores the button, confirms with a toast and redraws, so the new card appears in the button
     * list.
     */
    private fun addCustomButton(button: CustomButton) {
        LayoutStore.addCustomButton(this, button)
        Toast.makeText(this, R.string.layout_button_added, Toast.LENGTH_SHORT).show()
        render()
    }

    /**
     * Builds a form with a name, a URL and a split-screen checkbox. Only the URL is required.
     */
    private fun showUrlButtonDialog() {
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(dp(20), dp(8), dp(20), dp(8))

        val nameLabel = TextView(this)
        nameLabel.text = getString(R.string.layout_button_name)
        val nameInput = EditText(this)
        nameInput.hint = getString(R.string.layout_button_name_hint)
        nameInput.setText("")

        val urlLabel = TextView(this)
        urlLabel.text = getString(R.string.layout_button_url)
        val urlInput = EditText(this)
        urlInput.hint = getString(R.string.layout_button_url_hint)
        // The URI variation shows a keyboard suited to web addresses and changes nothing else
        // about the text.
        urlInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

        val openInSplit = CheckBox(this)
        openInSplit.text = getString(R.string.layout_open_in_split)
        val splitDesc = TextView(this)
        splitDesc.text = getString(R.string.layout_open_in_split_desc)
        splitDesc.setTextColor(getColor(R.color.suhs_muted))

        form.addView(nameLabel); form.addView(nameInput)
        form.addView(urlLabel); form.addView(urlInput)
        form.addView(openInSplit); form.addView(splitDesc)

        AlertDialog.Builder(this)
            .setTitle(R.string.layout_action_url)
            .setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val url = urlInput.text.toString().trim()
                // An empty URL closes the dialog without adding a button, because the OK button
                // always dismisses an AlertDialog.
                if (url.isEmpty()) {
                    Toast.makeText(this, R.string.layout_url_missing, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // Without a name, fall back to the host part of the URL.
                val name = nameInput.text.toString().trim().ifEmpty {
                    url.removePrefix("https://").removePrefix("http://").substringBefore("/")
                }
                addCustomButton(
                    CustomButton(
                        CustomButtonCodec.newId(), name,
                        "url", url, openInSplit.isChecked
                    )
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Lists the launcher activities installed on the device as (package, label) pairs, one per
     * package, sorted by label without regard to case.
     */
    private fun showAppPickerDialog() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Queries with flags 0, so only what the package manager returns for the launcher intent
        // is offered.
        val resolved = packageManager.queryIntentActivities(intent, 0)
        val apps = resolved.mapNotNull { info ->
            val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
            // If no label can be loaded, the package name is used as the label.
            val label = info.loadLabel(packageManager)?.toString() ?: pkg
            pkg to label
        }.distinctBy { it.first }.sortedBy { it.second.lowercase() }

        // With no launchable apps the picker is never shown, and only a toast appears.
        if (apps.isEmpty()) {
            Toast.makeText(this, R.string.custom_app_missing, Toast.LENGTH_LONG).show()
            return
        }

        // Labels and apps share one order, so the index chosen in the dialog picks the matching
        // pair.
        val labels = apps.map { it.second }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.layout_pick_app)
            .setItems(labels) { _, which ->
                val (pkg, label) = apps[which]
                showAppButtonDialog(pkg, label)
            }
            .show()
    }

    /**
     * The name field starts filled with the app's label, and a name cleared to blank falls back to
     * that label. The stored value is the package name.
     */
    private fun showAppButtonDialog(packageName: String, appLabel: String) {
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(dp(20), dp(8), dp(20), dp(8))

        val nameLabel = TextView(this)
        nameLabel.text = getString(R.string.layout_button_name)
        val nameInput = EditText(this)
        nameInput.setText(appLabel)

        val openInSplit = CheckBox(this)
        openInSplit.text = getString(R.string.layout_open_in_split)
        val splitDesc = TextView(this)
        splitDesc.text = getString(R.string.layout_open_in_split_desc)
        splitDesc.setTextColor(getColor(R.color.suhs_muted))

        form.addView(nameLabel); form.addView(nameInput)
        form.addView(openInSplit); form.addView(splitDesc)

        AlertDialog.Builder(this)
            .setTitle(appLabel)
            .setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = nameInput.text.toString().trim().ifEmpty { appLabel }
                addCustomButton(
                    CustomButton(
                        CustomButtonCodec.newId(), name,
                        "app", packageName, openInSplit.isChecked
                    )
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The index chosen in the dialog selects the same entry from Flags.ALL that produced the
     * label. The flag's title becomes the button name and its key becomes the value.
     */
    private fun showFlagPickerDialog() {
        val flags = Flags.ALL
        val labels = flags.map { it.title }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.layout_pick_flag)
            .setItems(labels) { _, which ->
                val flag = flags[which]
                addCustomButton(
                    CustomButton(
                        CustomButtonCodec.newId(), flag.title,
                        "flag", flag.key, false
                    )
                )
            }
            .show()
    }

    /**
     * Builds a card for a custom button, keyed by button.id: icon, label, shown or hidden state,
     * move arrows, visibility switch, a description, and picture, reset and delete actions.
     */
    private fun customButtonCard(button: CustomButton, index: Int, count: Int): View {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setBackgroundResource(R.color.suhs_card)
        card.setPadding(dp(14), dp(12), dp(14), dp(12))
        val cardParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        cardParams.bottomMargin = dp(8)
        card.layoutParams = cardParams

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL

        val icon = ImageView(this)
        icon.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        LayoutStore.applyIcon(this, icon, button.id)

        val textCol = LinearLayout(this)
        textCol.orientation = LinearLayout.VERTICAL
        // A width of 0 with weight 1 lets the text column take all the space the icon, arrows and
        // switch leave free.
        val textColParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        textColParams.marginStart = dp(12)
        textCol.layoutParams = textColParams

        val title = TextView(this)
        title.text = button.label
        title.textSize = 16f
        title.setTypeface(null, Typeface.BOLD)
        title.setTextColor(getColor(R.color.suhs_text))

        val state = TextView(this)
        state.text = if (LayoutStore.isButtonVisible(this, button.id)) getString(R.string.layout_shown)
        else getString(R.string.layout_hidden)
        state.setTextColor(getColor(R.color.suhs_muted))

        textCol.addView(title); textCol.addView(state)

        val up = smallButton(getString(R.string.layout_move_up))
        // Up is disabled for the first entry and down for the last. For example, with count 4,
        // index 3 gets up only.
        up.isEnabled = index > 0
        up.setOnClickListener { moveButton(button.id, -1) }
        val down = smallButton(getString(R.string.layout_move_down))
        down.isEnabled = index < count - 1
        down.setOnClickListener { moveButton(button.id, 1) }

        // The switch starts from the stored visibility before its listener is attached, so setting
        // it does not write anything.
        val showSwitch = Switch(this)
        showSwitch.isChecked = LayoutStore.isButtonVisible(this, button.id)
        // The switch stores the value and updates only this card's state text, without a full
        // render(), so the list does not rebuild on every toggle.
        showSwitch.setOnCheckedChangeListener { _, checked ->
            LayoutStore.setButtonVisible(this, button.id, checked)
            state.text = if (checked) getString(R.string.layout_shown) else getString(R.string.layout_hidden)
        }

        header.addView(icon); header.addView(textCol)
        header.addView(up); header.addView(down); header.addView(showSwitch)

        val what = TextView(this)
        // The description text comes from LayoutStore, which is given the whole button.
        what.text = LayoutStore.describeCustomButton(this, button)
        what.setTextColor(getColor(R.color.suhs_muted))
        what.setPadding(0, dp(6), 0, dp(8))

        val actions = LinearLayout(this)
        actions.orientation = LinearLayout.HORIZONTAL
        val picture = Button(this)
        picture.text = getString(R.string.layout_change_picture)
        picture.setOnClickListener { showPictureChoices(button.id) }
        val reset = Button(this)
        reset.text = getString(R.string.layout_reset_picture)
        // The picked image file is deleted first, then the spec is set back to "default", and
        // render() then shows the built-in icon again.
        reset.setOnClickListener {
            LayoutStore.deletePickedIcon(this, button.id)
            LayoutStore.setButtonIconSpec(this, button.id, "default")
            render()
        }
        val delete = Button(this)
        delete.text = getString(R.string.layout_delete_button)
        // Removal waits for confirmation, and the message includes the button's label. Cancelling
        // changes nothing.
        delete.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.layout_delete_button_title)
                .setMessage(getString(R.string.layout_delete_button_message, button.label))
                .setPositiveButton(R.string.layout_delete_button) { _, _ ->
                    LayoutStore.removeCustomButton(this, button.id)
                    Toast.makeText(this, R.string.layout_button_removed, Toast.LENGTH_SHORT).show()
                    render()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        actions.addView(picture); actions.addView(reset); actions.addView(delete)

        card.addView(header); card.addView(what); card.addView(actions)
        return card
    }

    /**
     * Builds the same card as customButtonCard for a built-in button, keyed by def.key, but with
     * no delete action and with def.description as the description text.
     */
    private fun buttonCard(def: NavButtonDef, index: Int, count: Int): View {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setBackgroundResource(R.color.suhs_card)
        card.setPadding(dp(14), dp(12), dp(14), dp(12))
        val cardParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        cardParams.bottomMargin = dp(8)
        card.layoutParams = cardParams

        // Header row: icon, title, move arrows, visibility switch.
        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL

        val icon = ImageView(this)
        icon.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        LayoutStore.applyIcon(this, icon, def.key)

        val textCol = LinearLayout(this)
        textCol.orientation = LinearLayout.VERTICAL
        val textColParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        textColParams.marginStart = dp(12)
        textCol.layoutParams = textColParams

        val title = TextView(this)
        title.text = def.title
        title.textSize = 16f
        title.setTypeface(null, Typeface.BOLD)
        title.setTextColor(getColor(R.color.suhs_text))

        val state = TextView(this)
        state.text = if (LayoutStore.isButtonVisible(this, def.key)) getString(R.string.layout_shown)
        else getString(R.string.layout_hidden)
        state.setTextColor(getColor(R.color.suhs_muted))

        textCol.addView(title)
        textCol.addView(state)

        val up = smallButton(getString(R.string.layout_move_up))
        up.isEnabled = index > 0
        up.setOnClickListener { moveButton(def.key, -1) }

        val down = smallButton(getString(R.string.layout_move_down))
        down.isEnabled = index < count - 1
        down.setOnClickListener { moveButton(def.key, 1) }

        val showSwitch = Switch(this)
        showSwitch.isChecked = LayoutStore.isButtonVisible(this, def.key)
        showSwitch.setOnCheckedChangeListener { _, checked ->
            LayoutStore.setButtonVisible(this, def.key, checked)
            state.text = if (checked) getString(R.string.layout_shown) else getString(R.string.layout_hidden)
        }

        header.addView(icon)
        header.addView(textCol)
        header.addView(up)
        header.addView(down)
        header.addView(showSwitch)

        val describe = TextView(this)
        describe.text = def.description
        describe.setTextColor(getColor(R.color.suhs_muted))
        describe.setPadding(0, dp(6), 0, dp(8))

        val actions = LinearLayout(this)
        actions.orientation = LinearLayout.HORIZONTAL
        val picture = Button(this)
        picture.text = getString(R.string.layout_change_picture)
        picture.setOnClickListener { showPictureChoices(def.key) }
        val reset = Button(this)
        reset.text = getString(R.string.layout_reset_picture)
        reset.setOnClickListener {
            LayoutStore.deletePickedIcon(this, def.key)
            LayoutStore.setButtonIconSpec(this, def.key, "default")
            render()
        }
        actions.addView(picture)
        actions.addView(reset)

        card.addView(header)
        card.addView(describe)
        card.addView(actions)
        return card
    }

    /**
     * Creates a compact move arrow with 4dp of space before it, so arrows placed side by side do
     * not touch.
     */
    private fun smallButton(text: String): Button {
        val button = Button(this)
        button.text = text
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.marginStart = dp(4)
        button.layoutParams = lp
        return button
    }

    /**
     * Moves a key by delta places within the stored order. For example, in [a, b, c], moving c by
     * -1 gives from 2 and to 1. Removing c leaves [a, b], and inserting at 1 gives [a, c, b].
     */
    private fun moveButton(key: String, delta: Int) {
        val order = LayoutStore.getButtonOrder(this).toMutableList()
        val from = order.indexOf(key)
        val to = from + delta
        // An unknown key or a move past either end leaves the order unchanged and skips the
        // redraw.
        if (from < 0 || to < 0 || to >= order.size) return
        // Removing first and then inserting at to gives the right place for both directions,
        // because to counts positions in the list after the removal.
        order.removeAt(from)
        order.add(to, key)
        LayoutStore.setButtonOrder(this, order)
        render()
    }

    /**
     * Option 0 opens the system content picker for an image, and option 1 offers built-in icons.
     * Only option 0 sets pendingIconButtonKey.
     */
    private fun showPictureChoices(key: String) {
        val options = arrayOf(
            getString(R.string.layout_pick_image),
            getString(R.string.layout_pick_builtin)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.layout_change_picture)
            .setItems(options) { _, which ->
                if (which == 0) {
                    // Set before the picker starts, because onActivityResult reads it to find out
                    // which button the chosen image is for.
                    pendingIconButtonKey = key
                    @Suppress("DEPRECATION")
                    val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    // A chooser wraps the GET_CONTENT intent, and REQUEST_PICK_ICON sends the
                    // result to the pick branch of onActivityResult.
                    startActivityForResult(Intent.createChooser(pick, getString(R.string.layout_pick_image)), REQUEST_PICK_ICON)
                } else {
                    showBuiltinChoices(key)
                }
            }
            .show()
    }

    /**
     * BUILTIN_ICONS pairs are used as (id, label): the label is shown in the list and the id is
     * stored as "builtin:" plus the id.
     */
    private fun showBuiltinChoices(key: String) {
        val builtins = LayoutStore.BUILTIN_ICONS
        val labels = builtins.map { it.second }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.layout_pick_builtin)
            .setItems(labels) { _, which ->
                val id = builtins[which].first
                LayoutStore.setButtonIconSpec(this, key, "builtin:$id")
                render()
            }
            .show()
    }

    /**
     * Adds the closing note and a reset button. Reset clears everything through LayoutStore and
     * redraws, so the screen shows the default layout at once.
     */
    private fun addNoteAndReset() {
        description(getString(R.string.layout_menu_note))
        val reset = Button(this)
        reset.text = getString(R.string.layout_reset_all)
        reset.setOnClickListener {
            LayoutStore.resetAll(this)
            render()
            Toast.makeText(this, R.string.layout_reset_done, Toast.LENGTH_SHORT).show()
        }
        container.addView(reset)
    }

    /**
     * Converts dp to pixels and rounds to the nearest whole pixel by adding 0.5 before truncating.
     * At density 2.75, dp(14) gives 38.5 + 0.5 = 39.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // These two codes let onActivityResult tell a picker result from an editor result.
        private const val REQUEST_PICK_ICON = 200
        private const val REQUEST_EDIT_ICON = 201
        private const val STATE_PENDING_ICON_KEY = "pending_icon_button_key"

        // (key, title, description)
        private val POSITIONS = listOf(
            Triple(LayoutStore.POSITION_TOP, R.string.layout_position_top, R.string.layout_position_top_desc),
            Triple(LayoutStore.POSITION_BOTTOM, R.string.layout_position_bottom, R.string.layout_position_bottom_desc),
            Triple(LayoutStore.POSITION_LEFT, R.string.layout_position_left, R.string.layout_position_left_desc),
            Triple(LayoutStore.POSITION_RIGHT, R.string.layout_position_right, R.string.layout_position_right_desc),
            Triple(LayoutStore.POSITION_FLOATING, R.string.layout_position_floating, R.string.layout_position_floating_desc)
        )
    }
}
