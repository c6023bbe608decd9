package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Device-local community onboarding state: the chosen interests and whether onboarding is pending.
 */
object CommunityOnboardingPrefs {

    private const val PREFS = "community_onboarding"

    /**
     * Live mirror of [pending]: null until [pendingState] seeds it from the prefs, then updated on
     * every [setPending].
     */
    private val pendingFlow = MutableStateFlow<Boolean?>(null)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Kept as a string set, so order and duplicate ids are lost.
     */
    fun interests(context: Context): List<String> =
        Interests.valid(prefs(context).getStringSet("interests", emptySet()) ?: emptySet())

    fun setInterests(context: Context, ids: Collection<String>) {
        prefs(context).edit().putStringSet("interests", Interests.valid(ids).toSet()).apply()
    }

    fun pending(context: Context): Boolean = prefs(context).getBoolean("pending", false)

    fun setPending(context: Context, value: Boolean) {
        // apply() writes to disk later, but pending() already returns the new value, so the flow
        // never runs ahead of the prefs.
        prefs(context).edit().putBoolean("pending", value).apply()
        // Written after the prefs.
        pendingFlow.value = value
    }

    /** Live [pending], seeded from the prefs on the first call. */
    fun pendingState(context: Context): StateFlow<Boolean?> {
        // compareAndSet keeps a value that setPending wrote after the null check from being
        // overwritten by the stored one.
        if (pendingFlow.value == null) pendingFlow.compareAndSet(null, pending(context))
        return pendingFlow
    }

    fun forgetCached() {
        // Resets to false rather than null, so pendingState does not reseed from the prefs. The
        // stored value is left as it is.
        pendingFlow.value = false
    }
}
