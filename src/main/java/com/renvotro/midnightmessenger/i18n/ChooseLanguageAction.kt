/*
 * Binds the preview flag, context, target language and continue callback into a no-argument action
 * that forwards them to chooseLanguage.
 */
package com.renvotro.midnightmessenger.i18n

import android.content.Context

internal class ChooseLanguageAction(
    private val preview: Boolean,
    private val context: Context,
    private val target: AppLanguage.Language,
    private val onContinue: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        chooseLanguage(preview, context, target, onContinue)
    }
}
