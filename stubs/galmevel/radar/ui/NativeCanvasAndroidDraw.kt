// Stand-in for android.graphics.Canvas.drawText/drawBitmap as called on Compose for Android's
// nativeCanvas: on the desktop jars nativeCanvas is a Skia canvas, so these draw the project's
// android.graphics.Paint and Bitmap with Skia (colour with alpha, size, monospace/serif/sans, bold,
// alignment; bitmap filtering and alpha). Fonts are DejaVu, as seen by fontconfig; as Android's own
// text drawing does, a character that the paint's font lacks (an emoji, say) falls back to a font
// that fontconfig finds for it, marks and joiners staying with the character before them.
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

/** [text] in runs, each in a typeface that has its characters: the paint's, else a fallback per character. */
private fun Paint.skiaLines(text: String): List<TextLine> {
    val font = skiaFont()
    val primary = font.typeface!!
    val runs = mutableListOf<Pair<Typeface, StringBuilder>>()
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        val last = runs.lastOrNull()?.first
        val joins = Character.getType(cp) in intArrayOf(Character.NON_SPACING_MARK.toInt(), Character.FORMAT.toInt())
        val face = when {
            last != null && joins && last.getUTF32Glyph(cp) != 0.toShort() -> last
            primary.getUTF32Glyph(cp) != 0.toShort() -> primary
            else -> skiaTypefaces.getOrPut("$cp/${primary.fontStyle}") {
                FontMgr.default.matchFamilyStyleCharacter(null, primary.fontStyle, null, cp) ?: primary
            }
        }
        if (face === last) runs.last().second.appendCodePoint(cp) else runs += face to StringBuilder().appendCodePoint(cp)
        i += Character.charCount(cp)
    }
    return runs.map { (face, run) -> TextLine.make(run.toString(), Font(face, textSize)) }
}

fun Canvas.drawText(text: String, x: Float, y: Float, paint: Paint) {
    val lines = paint.skiaLines(text)
    val width = lines.sumOf { it.width.toDouble() }.toFloat()
    var left = x - when (paint.textAlign) {
        Paint.Align.CENTER -> width / 2
        Paint.Align.RIGHT -> width
        else -> 0f
    }
    val skia = paint.skiaPaint()
    lines.forEach { line ->
        drawTextLine(line, left, y, skia)
        left += line.width
        line.close()
    }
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
