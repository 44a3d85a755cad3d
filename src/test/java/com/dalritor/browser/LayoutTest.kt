/*
 * Works the layout screen, the button picture editor, CropView, the floating nav bar and the split
 * view app drawer, and checks what MainActivity shows afterwards. onLayoutScreen copies a round
 * trip through another screen: MainActivity is paused and stopped, LayoutActivity is built from
 * the intent it started and later destroyed, and then MainActivity restarts and resumes so it
 * rebuilds its bar from what was stored. The dialog helpers act on the latest AlertDialog and idle
 * the main looper after each click, so a dialog opened by a choice exists before the next step
 * looks for it. Views are found by walking the whole tree and matching text or content
 * descriptions.
 */
package com.dalritor.browser

import android.app.Activity
import android.app.AlertDialog
import android.app.Instrumentation
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Native graphics give bitmaps with real pixels, which PNG decoding, cropping and the icon size
 * checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayoutTest : BrowserTestBase() {
    /**
     * Root first, then each child's subtree in order, depth first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * The first view of type T whose text equals text; it throws when none matches.
     */
    private inline fun <reified T : View> find(root: View, text: String): T =
        views(root).filterIsInstance<T>().first { it is TextView && it.text == text }

    /** The card on the layout screen whose title is [title]. */
    private fun card(layout: LayoutActivity, title: String): View {
        val container = layout.findViewById<LinearLayout>(R.id.layout_container)
        // A card is a LinearLayout child of the container that holds a non-Button text view with
        // the title. Buttons are left out because Button is also a TextView and its caption could
        // match.
        return (0 until container.childCount).map { container.getChildAt(it) }
            .first { child -> views(child).any { it is TextView && it !is Button && it.text == title } && child is LinearLayout }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun pickItem(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        idle()
    }

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    /** Opens the layout screen from the menu, lets [change] work on it, then comes back. */
    private fun onLayoutScreen(main: ActivityController<MainActivity>, change: (LayoutActivity) -> Unit) {
        menu(main.get(), R.string.menu_layout)
        val started = shadowOf(main.get()).nextStartedActivity
        main.pause().stop()
        val layout = Robolectric.buildActivity(LayoutActivity::class.java, started).setup()
        change(layout.get())
        layout.pause().stop().destroy()
        main.restart().resume()
        idle()
    }

    /**
     * Content descriptions of the bar's children in bar order, which is how buttons are told apart
     * here.
     */
    private fun barKeys(main: MainActivity): List<String> {
        val row = main.findViewById<LinearLayout>(R.id.buttons_row)
        return (0 until row.childCount).map { row.getChildAt(it).contentDescription.toString() }
    }

    @Test
    fun layoutScreenMovesReordersHidesAndRepaintsButtons() {
        val main = launch()
        onLayoutScreen(main) { layout ->
            find<RadioButton>(layout.window.decorView, layout.getString(R.string.layout_position_bottom)).performClick()
            // Moving Forward up puts it ahead of Back, as the order check below expects.
            find<Button>(card(layout, "Forward"), layout.getString(R.string.layout_move_up)).performClick()
            // The first Switch in the Home card hides that button from the bar.
            views(card(layout, "Home")).filterIsInstance<Switch>().first().performClick()
            find<Button>(card(layout, "Reload"), layout.getString(R.string.layout_change_picture)).performClick()
            // Item 1 of the picture menu opens the built-in list (item 0 picks an image file, as
            // the picture test shows), and ic_star is then chosen by its index in BUILTIN_ICONS.
            pickItem(1)
            pickItem(LayoutStore.BUILTIN_ICONS.indexOfFirst { it.first == "ic_star" })
        }
        val bar = main.get().findViewById<View>(R.id.nav_bar)
        assertEquals(R.id.nav_slot_bottom, (bar.parent as View).id)
        assertEquals(listOf("Forward", "Back", "Reload"), barKeys(main.get()).take(3))
        assertFalse("Home" in barKeys(main.get()))
        val reload = main.get().findViewById<ImageButton>(R.id.btn_reload)
        assertEquals(R.drawable.ic_star, shadowOf(reload.drawable).createdFromResId)

        onLayoutScreen(main) { layout ->
            find<Button>(card(layout, "Reload"), layout.getString(R.string.layout_reset_picture)).performClick()
            find<RadioButton>(layout.window.decorView, layout.getString(R.string.layout_position_left)).performClick()
        }
        // The ImageButton found before the second visit is checked again, so the bar repaints that
        // same button.
        assertEquals(R.drawable.ic_reload, shadowOf(reload.drawable).createdFromResId)
        // In the left position the bar sits straight in root, and the main column gets a left
        // margin of 72.
        assertEquals(main.get().findViewById<View>(R.id.root), bar.parent)
        assertEquals(72, (main.get().findViewById<View>(R.id.main_column).layoutParams as ViewGroup.MarginLayoutParams).leftMargin)

        onLayoutScreen(main) { layout ->
            find<Button>(layout.window.decorView, layout.getString(R.string.layout_reset_all)).performClick()
        }
        assertEquals(R.id.nav_slot_top, (bar.parent as View).id)
        assertEquals(LayoutStore.DEFAULT_ORDER.size, barKeys(main.get()).size)
    }

    /** Adds a custom button through the layout screen's dialogs; [fill] answers a form if one opens. */
    private fun addButton(layout: LayoutActivity, action: Int, fill: (View) -> Unit = {}) {
        find<Button>(layout.window.decorView, layout.getString(R.string.layout_add_button)).performClick()
        pickItem(action)
        // Index 0 opens the address form, and index 2 opens the flag list, where javascript is
        // picked. Index 1 picks the first entry of the app list and then opens a form. Any other
        // index adds its button with no further dialog.
        if (action <= 2 && action != 1) {
            if (action == 0) {
                fill(shadowOf(dialog()).view)
                press(DialogInterface.BUTTON_POSITIVE)
            } else {
                pickItem(Flags.ALL.indexOfFirst { it.key == "javascript" })
            }
        } else if (action == 1) {
            pickItem(0)
            fill(shadowOf(dialog()).view)
            press(DialogInterface.BUTTON_POSITIVE)
        }
    }

    @Test
    fun customButtonsOfEveryKindShowInTheBarAndDoTheirAction() {
        // Installed so the app list has an entry to pick. The button it gives is labelled with
        // this app label.
        installApp("com.example.maps", "Maps")
        val main = launch()
        onLayoutScreen(main) { layout ->
            addButton(layout, 0) { form ->
                views(form).filterIsInstance<EditText>()[1].setText("news.example")
            }
            // Label, address and the split checkbox, so this button opens outside the browser,
            // next to it.
            addButton(layout, 0) { form ->
                views(form).filterIsInstance<EditText>()[0].setText("Side news")
                views(form).filterIsInstance<EditText>()[1].setText("news.example")
                views(form).filterIsInstance<CheckBox>().first().isChecked = true
            }
            addButton(layout, 1) { form -> views(form).filterIsInstance<CheckBox>().first().isChecked = true }
            (2..7).forEach { addButton(layout, it) }
        }
        val activity = main.get()
        val view = web(activity)
        navButton(activity, "news.example").performClick()
        // The target without a scheme is loaded with https in front.
        assertEquals("https://news.example", shadowOf(view).lastLoadedUrl)

        navButton(activity, "Side news").performClick()
        val side = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://news.example"), side.data)
        // The split checkbox gives an outside intent for the address with the adjacent-launch
        // flag.
        assertTrue(side.flags and Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT != 0)

        navButton(activity, "Maps").performClick()
        val app = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.maps", app.component!!.packageName)
        // The app button's checkbox was also checked, so it too launches adjacent.
        assertTrue(app.flags and Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT != 0)

        // The flag button turns javascript off both in storage and in the live WebView settings.
        // The second click turns it back on for the steps that follow.
        navButton(activity, "JavaScript").performClick()
        assertFalse(Flags.isEnabled(activity, "javascript"))
        assertFalse(view.settings.javaScriptEnabled)
        navButton(activity, "JavaScript").performClick()

        navButton(activity, activity.getString(R.string.layout_custom_editor_name)).performClick()
        // With no profile stored, the editor button opens sign-in.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        navButton(activity, activity.getString(R.string.layout_custom_split_name)).performClick()
        assertEquals(AppDrawerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        navButton(activity, activity.getString(R.string.layout_custom_select_text_name)).performClick()
        assertEquals(MainActivity.SELECT_TEXT_JS, shadowOf(view).lastEvaluatedJavascript)
        navButton(activity, activity.getString(R.string.layout_custom_media_name)).performClick()
        assertEquals(MainActivity.MEDIA_SCAN_JS, shadowOf(view).lastEvaluatedJavascript)
        // The built-in HTML button and the custom one share a label: the custom one comes last.
        val row = activity.findViewById<LinearLayout>(R.id.buttons_row)
        (0 until row.childCount).map { row.getChildAt(it) }
            .last { it.contentDescription == activity.getString(R.string.layout_custom_html_name) }.performClick()
        assertEquals("document.documentElement.outerHTML", shadowOf(view).lastEvaluatedJavascript)

        onLayoutScreen(main) { layout ->
            find<Button>(card(layout, "Maps"), layout.getString(R.string.layout_delete_button)).performClick()
            press(DialogInterface.BUTTON_POSITIVE)
        }
        assertFalse("Maps" in barKeys(activity))
        assertEquals(8, LayoutStore.getCustomButtons(activity).size)
    }

    private fun pngOf(width: Int, height: Int): ByteArray {
        // A solid red PNG of the given size, encoded for real so the picker path has a real file
        // to decode.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The layout screen as Android makes it anew from [layout]'s saved state, as after a rotation. */
    private fun recreated(layout: LayoutActivity): LayoutActivity {
        val state = Bundle()
        // Saves state through Instrumentation and builds a new LayoutActivity from the same intent
        // and that bundle, as Android does after a rotation.
        Instrumentation().callActivityOnSaveInstanceState(layout, state)
        return Robolectric.buildActivity(LayoutActivity::class.java, layout.intent).setup(state).get()
    }

    @Test
    fun buttonPictureFromAnImageFileIsCroppedSavedAndShown() {
        val uri = Uri.parse("content://photos.example/cat.png")
        // A registered stream can be read only once, so the second pass registers a fresh one.
        shadowOf(context.contentResolver).registerInputStream(uri, pngOf(400, 300).inputStream())
        val main = launch()
        onLayoutScreen(main) { layout ->
            // Cancel in the editor keeps the old picture.
            for (save in listOf(false, true)) {
                if (save) shadowOf(context.contentResolver).registerInputStream(uri, pngOf(400, 300).inputStream())
                find<Button>(card(layout, "Back"), layout.getString(R.string.layout_change_picture)).performClick()
                // Item 0 of the picture menu starts an image picker for a result.
                pickItem(0)
                val pick = shadowOf(layout).nextStartedActivityForResult
                // The screen may be made anew while the picker is open.
                val screen = if (save) recreated(layout) else layout
                // The pick goes back to the screen in use, which in turn starts the editor for a
                // result.
                shadowOf(screen).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(uri))
                val (request, editor) = openForResult(screen, ImageEditorActivity::class.java)
                if (save) {
                    editor.findViewById<Button>(R.id.editor_rotate_button).performClick()
                    editor.findViewById<CropView>(R.id.editor_crop_view).setZoomFactor(2f)
                    // Fit after zooming to 2 brings the zoom back to 1, so the whole turned
                    // picture is kept.
                    editor.findViewById<Button>(R.id.editor_fit_button).performClick()
                    editor.findViewById<Button>(R.id.editor_save_button).performClick()
                } else {
                    editor.findViewById<Button>(R.id.editor_cancel_button).performClick()
                }
                shadowOf(screen).callOnActivityResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
                // The spec is read through the first screen even after recreation, since it lives
                // in storage. Only a save turns the back button's spec into a file reference;
                // cancel leaves "default".
                assertEquals(if (save) "file:back.icon" else "default", LayoutStore.getButtonIconSpec(layout, "back"))
                // The temporary image file handed to the editor is gone after either outcome.
                assertFalse(File(editor.intent.getStringExtra(ImageEditorActivity.EXTRA_IMAGE_PATH)!!).exists())
            }
        }
        val icon = (main.get().findViewById<ImageButton>(R.id.btn_back).drawable as BitmapDrawable).bitmap
        // Turned a quarter and fitted: the whole 300 x 400 picture, shrunk to at most 128 pixels.
        assertEquals(96, icon.width)
        assertEquals(128, icon.height)
    }

    @Test
    fun cropViewMapsFrameZoomAndDragToBitmapPixels() {
        val crop = CropView(context)
        var reported = 0f
        crop.setOnZoomChanged { reported = it }
        // Set before layout, while the frame is still empty, so the fitting runs again once the
        // view gets its size.
        crop.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        crop.layout(0, 0, 100, 100)
        // A 100 x 100 view gives an 80 x 80 frame from 10 to 90. The fit scale is min(80/200,
        // 80/100) = 0.4, which puts the bitmap's corner at (10, 30). The frame then covers x 0 to
        // 200 and y -50 to 150, cut down to the bitmap's 200 x 100.
        assertEquals(android.graphics.RectF(0f, 0f, 200f, 100f), crop.getCropRect())
        crop.setZoomFactor(2f)
        assertEquals(2f, reported)
        // Zooming to 2 around the frame centre (50, 50) moves the corner to (-30, 10) at scale
        // 0.8, so the frame's left edge maps to (10 + 30) / 0.8 = 50 and its right edge to 150.
        assertEquals(android.graphics.RectF(50f, 0f, 150f, 100f), crop.getCropRect())
        val t = SystemClock.uptimeMillis()
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60f, 50f, 0))
        // The down event records x 50. The move to 60 drags the corner right by 10 to -20, so the
        // left edge maps to (10 + 20) / 0.8 = 37.5.
        assertEquals(37.5f, crop.getCropRect().left)
        crop.fitToView()
        // fitToView reports zoom 1 through the same listener.
        assertEquals(1f, reported)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // One single-pointer event at (x, y), dispatched as a real touch would be, so the view's
        // own listeners run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    @Test
    fun floatingBarIsDraggedAndResizedSavedAndRestored() {
        // Stored before launch so the activity starts with a floating bar.
        LayoutStore.setPosition(context, LayoutStore.POSITION_FLOATING)
        // visible() attaches and lays out the window, so the bar has a real height to compare.
        val main = launch().visible()
        idle()
        val activity = main.get()
        val bar = activity.findViewById<View>(R.id.nav_bar)
        val naturalHeight = bar.height
        val resize = activity.findViewById<View>(R.id.resize_grip)
        touch(resize, MotionEvent.ACTION_DOWN, 300f, 300f)
        // The resize grip moves 50 left and 120 down. The bar narrows below its default width but
        // not under the minimum, and it grows by exactly 120 pixels.
        touch(resize, MotionEvent.ACTION_MOVE, 250f, 420f)
        idle()
        touch(resize, MotionEvent.ACTION_UP, 250f, 420f)
        idle()
        val width = LayoutStore.getFloatingWidthDp(activity)
        assertTrue("$width", width in LayoutStore.MIN_FLOATING_WIDTH_DP until LayoutStore.DEFAULT_FLOATING_WIDTH_DP)
        assertEquals(naturalHeight + 120, bar.height)

        // Parked in the top-left corner, the middle and against the bottom edge, it comes back there whole.
        val grip = activity.findViewById<View>(R.id.drag_grip)
        assertEquals(View.VISIBLE, grip.visibility)
        var again = main
        // Each drag ends far to the left and either far up, slightly down or far down. Every
        // relaunch must put the bar back at the left edge, within a pixel of the height where it
        // was parked, and wholly inside root, with the resized width.
        for (dy in listOf(-2000f, 100f, 2000f)) {
            touch(grip, MotionEvent.ACTION_DOWN, 0f, 0f)
            touch(grip, MotionEvent.ACTION_MOVE, -2000f, dy)
            touch(grip, MotionEvent.ACTION_UP, -2000f, dy)
            again = launch().visible()
            idle()
            val restored = again.get().findViewById<View>(R.id.nav_bar)
            assertEquals(width, restored.layoutParams.width)
            assertEquals(0f, restored.x)
            assertEquals(bar.y, restored.y, 1f)
            assertTrue(restored.y + restored.height <= again.get().findViewById<View>(R.id.root).height)
        }

        // Uses the latest launch, the one still in the foreground.
        onLayoutScreen(again) { layout ->
            find<RadioButton>(layout.window.decorView, layout.getString(R.string.layout_position_top)).performClick()
        }
        val fresh = launch().visible()
        idle()
        // Back in the top position, the resumed screen's bar is as tall as on a fresh launch, so
        // the floating height is not carried over.
        assertEquals(fresh.get().findViewById<View>(R.id.nav_bar).height, again.get().findViewById<View>(R.id.nav_bar).height)
    }

    @Test
    fun splitViewDrawerListsFiltersAndOpensApps() {
        installApp("com.example.maps", "Maps")
        installApp("com.example.mail", "Mail")
        val main = startMain()
        navButton(main, R.string.split_view_title).performClick()
        val drawer = Robolectric.buildActivity(AppDrawerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = drawer.findViewById<ListView>(R.id.apps_list)
        // Entries are sorted by label, and this app's own launcher entry is listed as well.
        assertEquals(listOf("Mail", "Maps", "SUHS Browser"), (0 until list.adapter.count).map {
            (list.adapter.getItem(it) as AppDrawerActivity.AppEntry).label
        })
        // The query is trimmed and matched without regard to case: " MAP" leaves only Maps.
        drawer.findViewById<EditText>(R.id.drawer_search).setText(" MAP")
        assertEquals(1, list.adapter.count)
        drawer.findViewById<EditText>(R.id.drawer_search).setText("zzz")
        // A query that matches nothing shows the empty text.
        assertEquals(View.VISIBLE, drawer.findViewById<View>(R.id.apps_empty).visibility)
        drawer.findViewById<EditText>(R.id.drawer_search).setText("maps")
        // Tapping the only match launches that package and finishes the drawer.
        list.performItemClick(null, 0, 0)
        assertEquals("com.example.maps", shadowOf(drawer).nextStartedActivity.component!!.packageName)
        assertTrue(drawer.isFinishing)
    }
}
