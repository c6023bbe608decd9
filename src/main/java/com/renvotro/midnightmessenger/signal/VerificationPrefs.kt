package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The cached verification verdict, read synchronously by the UI layer. */
object VerificationPrefs {
    private const val PREFS = "verification"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun verifiedAdult(context: Context): Boolean =
        prefs(context).getBoolean("verifiedAdult", false)

    /** The `verifiedAt` last published against. 0 = nothing published yet. */
    fun publishedFor(context: Context): Long =
        prefs(context).getLong("publishedFor", 0L)

    fun remember(context: Context, record: VerificationRecord) {
        val editor = prefs(context).edit().putBoolean("verifiedAdult", record.isVerifiedAdult)
        // Losing the verdict clears the published marker, so a later verification reads 0 and is
        // published again.
        if (!record.isVerifiedAdult) editor.remove("publishedFor")
        editor.apply()
        // Keeps the mirror in step with the stored verdict.
        verifiedAdultFlow.value = record.isVerifiedAdult
    }

    /** Forgets the verdict and what was published for it, as after the record is removed. */
    fun forget(context: Context) {
        prefs(context).edit().remove("verifiedAdult").remove("publishedFor").apply()
        verifiedAdultFlow.value = false
    }

    /** Drops only the published marker, so the next verification is published again. */
    fun clearPublishedFlag(context: Context) {
        prefs(context).edit().remove("publishedFor").apply()
    }

    fun setPublishedFor(context: Context, verifiedAt: Long) {
        prefs(context).edit().putLong("publishedFor", verifiedAt).apply()
    }

    // A reactive mirror of the verdict, so observers see it change without
    // re-reading the preferences.
    private val verifiedAdultFlow = MutableStateFlow(false)

    fun verifiedAdultState(context: Context): StateFlow<Boolean> {
        // Only refreshes from storage while the mirror still reads false; once true, later changes
        // arrive through remember.
        if (!verifiedAdultFlow.value) verifiedAdultFlow.value = verifiedAdult(context)
        return verifiedAdultFlow
    }
}
