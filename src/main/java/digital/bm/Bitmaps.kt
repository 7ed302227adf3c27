/*
 * Loads drawables by resource name and draws a centred white label with a black shadow on a
 * writable copy of a bitmap; the two helpers share no state.
 */
package digital.bm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Hands [callback] the app's drawable named [name]; a name with no image hands nothing on. */
fun getBundledImage(context: Context, name: String, callback: (Bitmap) -> Unit) {
    // getIdentifier gives 0 for an unknown name, so the callback never runs then, nor when
    // decoding gives null.
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    if (id != 0) {
        BitmapFactory.decodeResource(context.resources, id)?.let(callback)
    }
}

/** A copy of [bitmap] with [text] at its centre. */
fun drawLabelOnBitmap(context: Context, text: String, bitmap: Bitmap): Bitmap {
    val copy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14 * context.resources.displayMetrics.density
        textAlign = Paint.Align.CENTER
        setShadowLayer(2f, 0f, 0f, Color.BLACK)
    }
    // Ascent is negative, so (height - ascent - descent) / 2 puts the baseline where the text's
    // middle meets the bitmap's middle.
    Canvas(copy).drawText(text, copy.width / 2f, (copy.height - paint.ascent() - paint.descent()) / 2, paint)
    return copy
}
