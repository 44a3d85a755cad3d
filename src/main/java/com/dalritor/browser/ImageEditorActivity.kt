/*
 * Lets the user rotate, zoom and crop an image file passed in by path, then saves the crop as a
 * button icon and returns the saved file to the caller. onCreate loads the bitmap into
 * workingBitmap and hands it to cropView. Each rotation replaces workingBitmap with a rotated copy
 * and pushes it back into cropView, while the zoom bar and cropView stay in step through a two-way
 * mapping. save() reads the crop rectangle from cropView, cuts it out of workingBitmap, shrinks it
 * to at most ICON_MAX_PX on its longest side and writes it through LayoutStore. Both the button
 * key and the image path extras are required, or the activity closes at once.
 */
package com.dalritor.browser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.math.roundToInt

class ImageEditorActivity : Activity() {

    private lateinit var cropView: CropView
    private lateinit var rotateBar: SeekBar
    private lateinit var rotateLabel: TextView
    private lateinit var zoomBar: SeekBar
    /**
     * Only holder of the decoded image: each rotation swaps in a new bitmap and recycles the old
     * one, and onDestroy recycles whatever is left.
     */
    private var workingBitmap: Bitmap? = null
    private var buttonKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_editor)
        title = getString(R.string.image_editor_title)

        // A missing key becomes the empty string, so the check below treats absent and empty keys
        // alike and closes without setting a result.
        buttonKey = intent.getStringExtra(EXTRA_BUTTON_KEY).orEmpty()
        val path = intent.getStringExtra(EXTRA_IMAGE_PATH)
        val sourceFile = path?.let { File(it) }
        if (buttonKey.isEmpty() || sourceFile == null) {
            finish()
            return
        }

        // A failed decode ends the activity with a toast before any view is looked up, so the
        // lateinit views are never touched in that case.
        val loaded = LayoutStore.decodeImageFile(sourceFile)
        if (loaded == null) {
            Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        workingBitmap = loaded

        cropView = findViewById(R.id.editor_crop_view)
        rotateBar = findViewById(R.id.editor_rotate_bar)
        rotateLabel = findViewById(R.id.editor_rotate_label)
        zoomBar = findViewById(R.id.editor_zoom_bar)

        // Mirror the crop view's zoom factor onto the zoom bar.
        cropView.setOnZoomChanged { factor ->
            zoomBar.progress = ((factor - CropView.MIN_ZOOM) * 100).roundToInt()
                .coerceIn(0, zoomBar.max)
        }
        // The zoom callback is registered before the bitmap is set, so the bar is already wired
        // for any zoom change cropView reports from here on.
        cropView.setBitmap(loaded)

        // The rotate bar is centred at 45 (0°); the rotation is applied on release.
        rotateBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                rotateLabel.text = "${progress - 45}°"
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {
                // Releasing at progress 60 rotates by 15°. The bar then snaps back to 45, so each
                // drag adds a fresh relative rotation on top of the earlier ones.
                val degrees = (rotateBar.progress - 45).toFloat()
                rotateBar.progress = 45
                rotateLabel.text = "0°"
                if (degrees != 0f) rotateWorking(degrees)
            }
        })

        zoomBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // This is the inverse of the mapping in the zoom callback: progress 50 gives
                // factor 1.0, and progress 0 gives 0.5. Only user drags are forwarded, so progress
                // set by the callback does not loop back into cropView.
                if (fromUser) cropView.setZoomFactor(CropView.MIN_ZOOM + progress / 100f)
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })

        findViewById<Button>(R.id.editor_rotate_button).setOnClickListener {
            rotateWorking(90f)
        }
        findViewById<Button>(R.id.editor_fit_button).setOnClickListener {
            cropView.fitToView()
        }
        findViewById<Button>(R.id.editor_save_button).setOnClickListener { save() }
        findViewById<Button>(R.id.editor_cancel_button).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onDestroy() {
        try {
            workingBitmap?.let { if (!it.isRecycled) it.recycle() }
        } catch (_: Exception) {
        }
        workingBitmap = null
        super.onDestroy()
    }

    /**
     * Rotates the whole working bitmap with a filtered matrix transform. On any failure, including
     * running out of memory, the current bitmap stays in place and only a toast is shown.
     */
    private fun rotateWorking(degrees: Float) {
        val source = workingBitmap ?: return
        try {
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(
                source, 0, 0, source.width, source.height, matrix, true
            )
            // createBitmap can return the source itself, so the source is recycled only when a
            // distinct copy was made.
            if (rotated != source) source.recycle()
            workingBitmap = rotated
            cropView.setBitmap(rotated)
        } catch (_: OutOfMemoryError) {
            Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun save() {
        val source = workingBitmap ?: return
        try {
            val rect = cropView.getCropRect()
            // The crop rectangle is treated as source-bitmap pixel coordinates. Left and top are
            // truncated and clamped to leave room for at least one pixel, so a left of -3.2
            // becomes 0.
            val left = rect.left.toInt().coerceIn(0, source.width - 1)
            val top = rect.top.toInt().coerceIn(0, source.height - 1)
            // Round the far edges and keep at least one pixel, since
            // Bitmap.createBitmap rejects width/height <= 0.
            val right = (rect.right + 0.5f).toInt().coerceIn(left + 1, source.width)
            val bottom = (rect.bottom + 0.5f).toInt().coerceIn(top + 1, source.height)

            var cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top)

            val largestSide = maxOf(cropped.width, cropped.height)
            // Downscales while keeping the aspect ratio. For example, a 512×256 crop gives a ratio
            // of 0.25 and a 128×64 icon, while crops already within 128 px keep their size.
            if (largestSide > ICON_MAX_PX) {
                val ratio = ICON_MAX_PX.toFloat() / largestSide
                val scaled = Bitmap.createScaledBitmap(
                    cropped,
                    (cropped.width * ratio).roundToInt().coerceAtLeast(1),
                    (cropped.height * ratio).roundToInt().coerceAtLeast(1),
                    true
                )
                if (scaled != cropped && cropped != source) cropped.recycle()
                cropped = scaled
            }

            val savedFile = LayoutStore.saveEditedIcon(this, buttonKey, cropped)
            // The icon bitmap is recycled once saveEditedIcon returns, whether or not a file came
            // back, unless it is the working bitmap that the crop view still draws.
            if (cropped != source) cropped.recycle()
            if (savedFile != null) {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_SAVED_FILE, savedFile))
            } else {
                setResult(RESULT_CANCELED)
                Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
            }
        } catch (_: OutOfMemoryError) {
            setResult(RESULT_CANCELED)
            Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            setResult(RESULT_CANCELED)
            Toast.makeText(this, R.string.layout_icon_failed, Toast.LENGTH_LONG).show()
        }
        // Every path through save ends the activity, with RESULT_OK only when a saved file was
        // returned.
        finish()
    }

    companion object {
        const val EXTRA_BUTTON_KEY = "button_key"
        const val EXTRA_IMAGE_PATH = "image_path"
        const val EXTRA_SAVED_FILE = "saved_file"

        /**
         * Longest side, in pixels, of a saved icon.
         */
        const val ICON_MAX_PX = 128
    }
}
