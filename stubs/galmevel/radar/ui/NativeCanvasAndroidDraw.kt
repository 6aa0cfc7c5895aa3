// Stand-in for android.graphics.Canvas.drawText/drawBitmap as called on Compose for Android's
// nativeCanvas: on the desktop jars nativeCanvas is a Skia canvas, so these draw the project's
// android.graphics.Paint and Bitmap with Skia (colour with alpha, size, monospace/serif/sans, bold,
// alignment; bitmap filtering and alpha). Fonts are DejaVu, as seen by fontconfig.
package galmevel.radar.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.TextLine
import org.jetbrains.skia.Typeface

private val skiaTypefaces = HashMap<String, Typeface>()

private fun Paint.skiaFont(): Font {
    val family = when (typeface) {
        android.graphics.Typeface.MONOSPACE -> "DejaVu Sans Mono"
        android.graphics.Typeface.SERIF -> "DejaVu Serif"
        else -> "DejaVu Sans"
    }
    val bold = isFakeBoldText || typeface?.isBold == true
    val face = skiaTypefaces.getOrPut("$family/$bold") {
        val style = if (bold) FontStyle.BOLD else FontStyle.NORMAL
        FontMgr.default.matchFamilyStyle(family, style) ?: FontMgr.default.legacyMakeTypeface("", style)!!
    }
    return Font(face, textSize)
}

private fun Paint?.skiaPaint() = org.jetbrains.skia.Paint().also {
    it.color = this?.color ?: android.graphics.Color.BLACK
    it.isAntiAlias = this?.isAntiAlias ?: true
}

fun Canvas.drawText(text: String, x: Float, y: Float, paint: Paint) {
    val line = TextLine.make(text, paint.skiaFont())
    val shift = when (paint.textAlign) {
        Paint.Align.CENTER -> line.width / 2
        Paint.Align.RIGHT -> line.width
        else -> 0f
    }
    drawTextLine(line, x - shift, y, paint.skiaPaint())
    line.close()
}

fun Canvas.drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
    val image = Image.makeFromBitmap(bitmap.asImageBitmap().asSkiaBitmap())
    val from = src ?: Rect(0, 0, bitmap.width, bitmap.height)
    drawImageRect(
        image,
        org.jetbrains.skia.Rect.makeLTRB(from.left.toFloat(), from.top.toFloat(), from.right.toFloat(), from.bottom.toFloat()),
        org.jetbrains.skia.Rect.makeLTRB(dst.left, dst.top, dst.right, dst.bottom),
        if (paint?.isFilterBitmap == true) SamplingMode.LINEAR else SamplingMode.DEFAULT,
        paint.skiaPaint().also { it.color = android.graphics.Color.argb(paint?.alpha ?: 255, 0, 0, 0) },
        true,
    )
    image.close()
}
