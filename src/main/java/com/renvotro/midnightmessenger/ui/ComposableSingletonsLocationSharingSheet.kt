/*
 * Holds prebuilt composable lambdas for the buttons and dialog slots of the location sharing
 * sheet, each made once when the object loads and reused afterwards. The RowScope lambdas fill
 * button content slots, and the plain ones fill title and body slots. Each reads its text from
 * string resources only when composed, so it follows the current locale.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsLocationSharingSheet {
    @JvmField
    val backSetupButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_loc_back_setup)) }
    @JvmField
    val restoreButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_loc_restore)) }
    @JvmField
    val choosePeopleButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_loc_choose_people)) }
    @JvmField
    val providerButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_loc_provider)) }
    @JvmField
    val doneButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_done)) }
    @JvmField
    val gotItButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_got_it)) }
    @JvmField
    val peopleTitle: @Composable () -> Unit = { Text(stringResource(R.string.compose_loc_people_title)) }
    @JvmField
    val peopleBody: @Composable () -> Unit = { Text(stringResource(R.string.compose_loc_people_body)) }
    /**
     * Same text as gotItButtonContent, but kept as a separate lambda object.
     */
    @JvmField
    val gotItSecondButtonContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_got_it)) }
    @JvmField
    val stillOffTitle: @Composable () -> Unit = { Text(stringResource(R.string.compose_loc_still_off)) }
    @JvmField
    val stillOffBody: @Composable () -> Unit = { Text(stringResource(R.string.compose_loc_still_off_body)) }
    /**
     * Same string as doneButtonContent, held in its own field.
     */
    @JvmField
    val doneButtonBottomContent: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_done)) }
}
