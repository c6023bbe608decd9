/*
 * Turns a relay failure into a localized Loft activation message, using the context stored by
 * useContext; checks run in order, the first match wins, and null or unmatched errors give null.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.signalpilot.RelayException

object CellActivationErrors {
    @Volatile private var wordsContext: Context? = null
    /**
     * Until this is called, message passes a null context to cellText.
     */
    fun useContext(context: Context) {
        wordsContext = context.applicationContext ?: context
    }
    fun message(error: RelayException?): String? {
        val context = wordsContext?.let { AppLanguage.localized(it) }
        if (error == null) return null
        // This must come before the bare 404 check, or an expired code would read as unsupported.
        if (error.status == 404 && error.code == "code_invalid") return cellText(context, R.string.cell_act_err_code_invalid, "This code expired or was already used. Refresh the code on your Loft and scan again.")
        if (error.status == 404) return cellText(context, R.string.cell_act_err_unsupported, "Your home Loft doesn't support Loft activation yet. Use the typed link code below, or try again after it updates.")
        if (error.code == "cell_linked_elsewhere") return cellText(context, R.string.cell_act_err_linked_elsewhere, "This Loft is already linked to another account. Log off on the Loft first, then show a new code.")
        if (error.code == "too_many_cells") return cellText(context, R.string.cell_act_err_too_many, "You already have 5 Lofts linked, the most one account can have. Unlink one to add this one.")
        // Coming after the two code checks, a 400 carrying one of those codes gets that code's
        // message.
        if (error.status == 400) return cellText(context, R.string.cell_act_err_invalid, "That code isn't a valid Loft activation code.")
        if (error.status == 429) return cellText(context, R.string.cell_act_err_too_many_tries, "Too many tries. Wait a little and scan again.")
        return null
    }
}
