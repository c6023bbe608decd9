/*
 * Provides the reusable composable pieces of the contact edit screen: button labels, dialog
 * titles, icons and list section headers. Each piece is a val in one object, so it is built once
 * and every caller gets the same lambda instance. Each lambda reads its text through
 * stringResource when it composes, so the text follows the current locale. The receiver types show
 * where each piece fits: RowScope lambdas fill button content, LazyItemScope lambdas become
 * lazy-list items that draw a SectionTitle, and plain lambdas fill title, label, placeholder and
 * icon slots.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

// Shared composable lambdas for the contact edit screen; getter names are fixed for existing callers.
object ComposableSingletonsContactEditScreenKt {
    /**
     * Draws the label in the theme's error color so the discard choice stands out from
     * keepEditingLabel. The RowScope receiver lets it go straight into a button's content slot.
     */
    @get:JvmName("getLambda\$_26972847\$app_fullRelease")
    val discardTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contact_discard), color = MaterialTheme.colorScheme.error)
    }

    @get:JvmName("getLambda\$_1340802733\$app_fullRelease")
    val keepEditingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contact_keep_editing))
    }

    @get:JvmName("getLambda\$_1924086824\$app_fullRelease")
    val discardTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_discard_title))
    }

    /**
     * The content description reuses the cancel action string, so screen readers announce this
     * icon with the same word as cancelTextButtonLabel.
     */
    @get:JvmName("getLambda\$1725116799\$app_fullRelease")
    val cancelIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_cancel))
    }

    @get:JvmName("getLambda\$1950667346\$app_fullRelease")
    val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_save))
    }

    @get:JvmName("getLambda\$_2092601211\$app_fullRelease")
    val removePhotoLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contact_remove_photo))
    }

    @get:JvmName("getLambda\$_1940143580\$app_fullRelease")
    val nameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_name))
    }

    /**
     * This and the next three section lambdas take a LazyItemScope receiver, so they can be passed
     * as item content of a lazy list. Each draws a SectionTitle with its own resource string.
     */
    @get:JvmName("getLambda\$1755793163\$app_fullRelease")
    val phoneNumbersSectionItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.call_contact_phone_numbers))
    }

    @get:JvmName("getLambda\$1448247053\$app_fullRelease")
    val emailsSectionItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.call_contact_emails))
    }

    @get:JvmName("getLambda\$1140700943\$app_fullRelease")
    val addressesSectionItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.call_contact_addresses_optional))
    }

    @get:JvmName("getLambda\$833154833\$app_fullRelease")
    val notesSectionItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.call_contact_notes))
    }

    @get:JvmName("getLambda\$_586033205\$app_fullRelease")
    val notesPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_notes_placeholder))
    }

    /**
     * Unlike the other section titles, this text is a literal rather than a string resource, so it
     * is not translated.
     */
    @get:JvmName("getLambda\$518461516\$app_fullRelease")
    val carrierMsgSectionItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("CarrierMSG")
    }

    /**
     * Gives the dropdown arrow an accessible name from the change-label string. Removing it would
     * leave the icon unnamed for screen readers.
     */
    @get:JvmName("getLambda\$1380874779\$app_fullRelease")
    val changeLabelIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowDropDown, contentDescription = stringResource(R.string.call_contact_change_label))
    }

    @get:JvmName("getLambda\$_1616734391\$app_fullRelease")
    val customLabelText: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_label_custom))
    }

    @get:JvmName("getLambda\$_1437881353\$app_fullRelease")
    val useLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contact_use))
    }

    /**
     * Uses the same action_cancel string that cancelIcon uses for its description, here as visible
     * button text.
     */
    @get:JvmName("getLambda\$_1982753927\$app_fullRelease")
    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    @get:JvmName("getLambda\$_1668898114\$app_fullRelease")
    val customLabelTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_custom_label_title))
    }

    @get:JvmName("getLambda\$_999034312\$app_fullRelease")
    val customLabelHint: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_custom_label_hint))
    }

    @get:JvmName("getLambda\$924367249\$app_fullRelease")
    val unlinkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contact_unlink))
    }

    @get:JvmName("getLambda\$_1912354368\$app_fullRelease")
    val theirUsernameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contact_their_username))
    }

    /**
     * Passes the theirUsernameLabel lambda into AppDirection. The property is read when this
     * lambda runs, not when the object is built, so declaration order does not matter here. Any
     * change to theirUsernameLabel also shows up through this lambda.
     */
    @get:JvmName("getLambda\$_241307755\$app_fullRelease")
    val theirUsernameWithDirection: @Composable () -> Unit = {
        AppDirection(theirUsernameLabel)
    }

    /**
     * A literal "@" drawn without a string resource, so it looks the same in every locale.
     */
    @get:JvmName("getLambda\$503279142\$app_fullRelease")
    val atSign: @Composable () -> Unit = {
        Text("@")
    }
}
