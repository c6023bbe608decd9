/*
 * Stand-in for MapLibre Android 13.6.0 (see maps/MapView.kt): the library's log gate.
 */
package org.maplibre.android.log

import android.util.Log

object Logger {
    /** Messages below this android.util.Log level are dropped; 99 silences the map. */
    @Volatile private var verbosity = Log.INFO

    @JvmStatic
    fun setVerbosity(level: Int) {
        verbosity = level
    }

    internal fun info(tag: String, message: String) {
        if (Log.INFO >= verbosity) Log.i(tag, message)
    }
}
