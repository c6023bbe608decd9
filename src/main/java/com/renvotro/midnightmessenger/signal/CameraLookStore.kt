/*
 * Stores the chosen camera look as its id string in a private SharedPreferences file. look returns
 * whatever CameraLooks.fromId makes of the stored id, or of null when nothing was saved. setLook
 * writes the id with apply.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

object CameraLookStore {
    fun look(context: Context): CameraLooks.Look? =
        CameraLooks.fromId(
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null),
        )

    fun setLook(
        context: Context,
        look: CameraLooks.Look,
    ) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, look.id)
            .apply()
    }

    private const val PREFS = "camera_look_v1"

    private const val KEY = "look"
}
