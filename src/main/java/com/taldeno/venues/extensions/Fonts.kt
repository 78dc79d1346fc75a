/*
 * Loads each font from assets once and caches the Typeface in a file-level map, so later setFont
 * calls for the same font reuse it.
 */
package com.taldeno.venues.extensions

import android.graphics.Typeface
import android.widget.TextView

/**
 * The app's fonts, each loaded from assets/fonts/<fileName>.ttf.
 */
enum class Fonts(val fileName: String) {
    LATO_REGULAR("Lato-Regular"),
    ARIMO_BOLD("Arimo-Bold"),
    OPEN_SANS_REGULAR("OpenSans-Regular"),
    NUNITO_BOLD("Nunito-Bold")
}

private val typefaces = HashMap<Fonts, Typeface>()

fun TextView.setFont(font: Fonts) {
    typeface = typefaces.getOrPut(font) { Typeface.createFromAsset(context.assets, "fonts/${font.fileName}.ttf") }
}
