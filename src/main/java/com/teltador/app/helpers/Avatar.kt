package com.teltador.app.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.Locale

/**
 * Generated avatar for a person without a picture: their initials in white on a colour picked
 * from the email, so one address always gets the same colour.
 */
class Avatar(private val email: String?, private val name: String?) {

    companion object {
        private const val SIZE = 128
        private val COLORS = intArrayOf(
            0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(), 0xFF8E24AA.toInt(),
            0xFFFB8C00.toInt(), 0xFF00897B.toInt(), 0xFF3949AB.toInt(), 0xFF6D4C41.toInt()
        )
    }

    /**
     * First letters of the first two words of the name, else the first letter of the email, else
     * "?". "John Smith" gives "JS".
     */
    val initials: String
        get() = (name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }?.take(2)
            ?.joinToString("") { it.take(1) }?.takeIf { it.isNotEmpty() }
            ?: email?.trim()?.take(1)?.takeIf { it.isNotEmpty() } ?: "?").uppercase(Locale.getDefault())

    fun build(): Bitmap {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLORS[Math.floorMod((email ?: name ?: "").lowercase(Locale.ROOT).hashCode(), COLORS.size)]
        }
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, background)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = SIZE * 0.4f
            textAlign = Paint.Align.CENTER
        }
        // Centres the text vertically on the baseline.
        canvas.drawText(initials, SIZE / 2f, SIZE / 2f - (text.descent() + text.ascent()) / 2, text)
        return bitmap
    }
}
