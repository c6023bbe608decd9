/*
 * Holds fixed composable slot contents for a contacts screen: icons with accessibility
 * descriptions and text labels for buttons, menu items and dialogs. Each is created once as a
 * value on a singleton object, so the same lambda instance can be passed every time instead of
 * being rebuilt on each recomposition. Every string comes from stringResource when the lambda is
 * composed, so labels follow the current locale and configuration. Entries typed with a RowScope
 * receiver fit slots whose content runs inside a row, and the others fit plain composable slots.
 * No state is shared and no call order is required.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

/**
 * The object is initialized on first access, and its values never change afterwards, so reading
 * any entry from any composition returns the same instance.
 */
internal object ComposableSingletonsContactsHomeScreenKt {
    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts, so it still points
     * toward the previous screen.
     */
    val `lambda$1575024798`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }
    val `lambda$_986641067`: @Composable () -> Unit = {
        Icon(Icons.Default.PersonAdd, contentDescription = stringResource(R.string.call_contact_new))
    }
    val `lambda$_838608519`: @Composable () -> Unit = {
        Icon(Icons.Default.GroupAdd, contentDescription = stringResource(R.string.call_contacts_invite_friends))
    }
    val `lambda$_1667523740`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.call_contacts_options))
    }
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     * Its meaning must come from nearby text.
     */
    val `lambda$1386682489`: @Composable () -> Unit = {
        Icon(Icons.Default.Sync, contentDescription = null)
    }
    val `lambda$_316662459`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_add_in_phone_app))
    }
    val `lambda$864922785`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_remove_all_menu))
    }
    /**
     * Decorative like the sync icon: a screen reader does not announce it.
     */
    val `lambda$_129526026`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }
    /**
     * Unlike the search icon, this one has a description, because it is the only cue for the clear
     * action.
     */
    val `lambda$759825629`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.call_clear_search))
    }
    /**
     * The RowScope receiver is not used in the body. It exists only so the lambda matches
     * row-scoped slots.
     */
    val `lambda$_1382703039`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_add_new))
    }
    val `lambda$1688897385`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_invite_friends))
    }
    val `lambda$_2107513109`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_maybe_later))
    }
    /**
     * The tint is read from the theme at composition time, so the icon follows theme changes such
     * as dark mode.
     */
    val `lambda$23392879`: @Composable () -> Unit = {
        Icon(
            Icons.Default.VerifiedUser,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    val `lambda$272671280`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_thanks_title))
    }
    /**
     * spacedBy puts 10.dp only between neighbours. With three texts that gives two gaps, 20.dp in
     * total, and no space above the first or below the last.
     */
    val `lambda$521949681`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.call_contacts_thanks_encrypted))
            Text(stringResource(R.string.call_contacts_thanks_grow), fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(R.string.call_contacts_thanks_you_choose),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    /**
     * The error colour marks this confirmation as destructive, unlike the plain cancel label
     * beside it.
     */
    val `lambda$1416461098`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_remove_all), color = MaterialTheme.colorScheme.error)
    }
    val `lambda$1915017900`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }
    val `lambda$234993`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_remove_all_title))
    }
    val `lambda$249513394`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_remove_all_body))
    }
    val `lambda$_214579191`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_add_by_hand))
    }
    val `lambda$625382`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_open_app_settings))
    }
    /**
     * Error-coloured like the remove-all confirmation, so both destructive actions look the same.
     */
    val `lambda$601338256`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_remove), color = MaterialTheme.colorScheme.error)
    }
    val `lambda$366064718`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }
    val `lambda$350105946`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }
    val `lambda$_1244897246`: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.call_edit_contact))
    }
    /**
     * Same icon as the earlier options button, but announced with a different description.
     */
    val `lambda$_2006287020`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.action_more))
    }
    val `lambda$_13702985`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_save_to_phone))
    }
    val `lambda$2136894720`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_open_in_phone))
    }
    val `lambda$_98763209`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_save_copy_to_phone))
    }
    val `lambda$_1359571336`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_share_vcard))
    }
    /**
     * The destructive menu entry uses the error colour, while the other entries in this group use
     * the default text colour.
     */
    val `lambda$83318876`: @Composable () -> Unit = {
        Text(stringResource(R.string.call_contacts_remove_from_app), color = MaterialTheme.colorScheme.error)
    }

    // Empty trailing content for detail rows.
    val `lambda$1032176298`: @Composable RowScope.() -> Unit = {}
    val `lambda$_1596917303`: @Composable RowScope.() -> Unit = {}

    /**
     * A text-only label whose receiver is unused, like the other row-scoped entries.
     */
    val `lambda$_185929988`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contact_unlink))
    }
    /**
     * The last row-scoped label. Its text is resolved from resources when it is composed.
     */
    val `lambda$_969307250`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.call_contacts_link_username))
    }
}
