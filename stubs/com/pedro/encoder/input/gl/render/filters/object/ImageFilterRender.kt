// Stand-in for the RootEncoder streaming library (not served here): a filter that lays an image over
// each frame, scaled to a share (in %) of the frame and placed by setPosition.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.pedro.encoder.utils.gl.TranslateTo

class ImageFilterRender {
    @Volatile private var image: Bitmap? = null
    private var echelleX = 100f
    private var echelleY = 100f
    private var position = TranslateTo.CENTER

    fun setImage(bitmap: Bitmap) { image = bitmap }
    fun setScale(x: Float, y: Float) { echelleX = x; echelleY = y }
    fun setPosition(p: TranslateTo) { position = p }

    /**
     * Draws the image centred whatever setPosition stored, while the library places it at the
     * chosen position.
     */
    internal fun dessiner(c: Canvas) {
        val img = image ?: return
        val l = c.width * echelleX / 100f
        val h = c.height * echelleY / 100f
        // TranslateTo.CENTER: centred on the frame.
        val x = (c.width - l) / 2f
        val y = (c.height - h) / 2f
        c.drawBitmap(img, null, RectF(x, y, x + l, y + h), null)
    }
}
