/*
 * Shares the dial suggestions view's button labels and contact photo slot as lambdas created once.
 * The labels come from string resources, so they follow the app's current language.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.PhoneContact

internal object ComposableSingletonsDialSuggestionsView {
    @JvmField
    val lambda_135107716: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.call_show_matching_contacts)) }
    @JvmField
    val lambda_812441293: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.call_retry_contact_search)) }
    /**
     * The contact arrives as a parameter, so this one instance can serve every suggestion row.
     */
    @JvmField
    val lambda_1252472367: @Composable (PhoneContact) -> Unit = { contact -> ContactPhoto(contact) }
}
