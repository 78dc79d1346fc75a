/*
 * Draws the source through a clamped BitmapShader as one rounded rectangle into an ARGB_8888
 * bitmap of the same size, so the pixels outside the corners stay transparent.
 */
package com.taldeno.venues.utilities

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the image's corners by radiusPx.
 */
class RoundedTransformation(private val radiusPx: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        Canvas(output).drawRoundRect(rect, radiusPx.toFloat(), radiusPx.toFloat(), paint)
        // Picasso requires a transformation that returns a new bitmap to recycle the source.
        source.recycle()
        return output
    }

    /**
     * Picasso caches by this key, so each radius, such as rounded-12, gets its own cache entry.
     */
    override fun key() = "rounded-$radiusPx"
}
