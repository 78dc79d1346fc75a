package com.taldeno.venues.utilities

import android.content.Context
import java.io.File
import java.util.UUID

object Installation {
    /**
     * Writes a new random installation id to the app's files dir and returns it.
     */
    fun generateNewId(context: Context): String =
        UUID.randomUUID().toString().also { File(context.filesDir, "INSTALLATION").writeText(it) }
}
