/*
 * Holds a fixed set of composable lambdas, each drawing one localized label, icon or card, so that
 * screens can pass a ready-made slot instead of writing a new lambda inline. Every entry is a val
 * on an object, so each lambda is created once and the same instance is handed out on every use.
 * Text is looked up with stringResource inside the lambda, at composition time, so labels follow
 * the current locale and configuration rather than a value cached here. Entries typed (RowScope)
 * -> Unit fit row-based content slots such as button bodies, and the no-argument ones fit slots
 * such as dialog titles, text field labels and menu item text. No entry captures any variable, so
 * none holds or shares state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.renvotro.midnightmessenger.R

/** Shared, stateless composable lambdas used by the Signal UI screens and dialogs. */
internal object ComposableSingletonsSignalUiKt {
    /**
     * The RowScope argument is ignored; it is only there so the lambda matches slots typed
     * RowScope.() -> Unit, which Kotlin treats as interchangeable with (RowScope) -> Unit.
     */
    internal val actionCancel189: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }
    /**
     * Takes no argument, so it fits title or label slots rather than button content; passing it
     * where a RowScope lambda is expected will not type-check.
     */
    internal val chatSettingsDefaultTimerTitle178: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_settings_default_timer_title)) }
    /**
     * Same body as actionCancel189 but a separate instance, so editing one Cancel label here
     * leaves the others unchanged; each caller must point at the entry it actually uses.
     */
    internal val actionCancel281: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }
    internal val chatMuteTitle270: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_mute_title)) }
    /**
     * The mute options from here to chatUnmute278 differ only in their string resource; any mute
     * duration is handled by the caller, not here.
     */
    internal val chatMute1Hour274: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_mute_1_hour)) }
    internal val chatMute8Hours275: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_mute_8_hours)) }
    internal val chatMute1Week276: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_mute_1_week)) }
    internal val chatMuteAlways277: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_mute_always)) }
    internal val chatUnmute278: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_unmute)) }
    /**
     * The stopwatch symbol and space are joined in code outside the resource, so every locale
     * shows them and translators never see them.
     */
    internal val chatTimerButton323: @Composable (RowScope) -> Unit =
        { Text("⏱ " + stringResource(R.string.chat_timer_button)) }
    internal val actionClose355: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_close)) }
    internal val chatTimerDialogTitle337: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_timer_dialog_title)) }
    internal val actionAccept370: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_accept)) }
    /**
     * The error colour is read from MaterialTheme when composed, so it follows the surrounding
     * theme and sets this destructive choice apart from the neutral labels next to it.
     */
    internal val actionBlock371: @Composable (RowScope) -> Unit =
        {
            Text(stringResource(R.string.action_block), color = MaterialTheme.colorScheme.error)
        }
    /**
     * Same error styling as actionBlock371; keep the two in step if the colour of destructive
     * actions changes.
     */
    internal val actionReport372: @Composable (RowScope) -> Unit =
        {
            Text(stringResource(R.string.action_report), color = MaterialTheme.colorScheme.error)
        }
    internal val chatServersOpenNetwork410: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_servers_open_network)) }
    /**
     * Wraps a whole card composable called with no arguments, so any data the card shows must come
     * from inside PrivateChatsOffCard itself.
     */
    internal val privateChatsOffCard436: @Composable () -> Unit =
        { PrivateChatsOffCard() }
    internal val signalSetupCard437: @Composable () -> Unit =
        { SignalSetupCard() }
    internal val actionTurnOn505: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_turn_on)) }
    internal val chatEntryCreate532: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_entry_create)) }
    /**
     * The only label here drawn in SemiBold, which sets it apart from the neighbouring Create
     * label.
     */
    internal val chatEntrySignIn534: @Composable (RowScope) -> Unit =
        {
            Text(stringResource(R.string.chat_entry_sign_in), fontWeight = FontWeight.SemiBold)
        }
    internal val chatRecoverUsername571: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_recover_username)) }
    internal val chatRecoveryCode572: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_recovery_code)) }
    internal val chatRecoverCodeHint575: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_recover_code_hint)) }
    internal val actionBack578: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_back)) }
    internal val chatRecoveryWriteTitle605: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_recovery_write_title)) }
    internal val chatRecoveryWhat616: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_recovery_what)) }
    internal val loginCodeViewButton646: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.login_code_view_button)) }
    internal val actionContinue656: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_continue)) }
    internal val actionCancel657: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }
    internal val actionAccept693: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_accept)) }
    internal val actionDecline694: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_decline)) }
    internal val chatStartInvite810: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.chat_start_invite)) }
    internal val watchHere952: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.watch_here)) }
    internal val actionOpen958: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_open)) }
    internal val actionCancel961: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }
    internal val chatLinkTitle937: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_link_title)) }
    internal val actionClose1090: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_close)) }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and it reuses the action_back string
     * as its content description so accessibility services announce it like the text Back button.
     */
    internal val arrowBackIcon1313: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back)) }
    /**
     * The menu icon needs its own content description, because an icon-only control otherwise
     * gives screen readers nothing to read.
     */
    internal val moreVertIcon1353: @Composable () -> Unit =
        { Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.chat_menu_options)) }
    /**
     * The menu item texts from here to actionBlock1420 take no RowScope, which matches text slots
     * that take a no-argument composable.
     */
    internal val grpAddPeople1362: @Composable () -> Unit =
        { Text(stringResource(R.string.grp_add_people)) }
    internal val chatMenuPrivacyReceipt1363: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_privacy_receipt)) }
    internal val chatMenuVerify1364: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_verify)) }
    internal val chatMenuHelpWrite1366: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_help_write)) }
    internal val chatTimerDialogTitle1368: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_timer_dialog_title)) }
    internal val chatMenuMeetup1371: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_meetup)) }
    internal val locMenuShare1374: @Composable () -> Unit =
        { Text(stringResource(R.string.loc_menu_share)) }
    internal val chatMenuSound1389: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_sound)) }
    internal val chatMenuRemind1390: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_remind)) }
    /**
     * The globe symbol and space are joined in code, as with the timer button, so they are not
     * part of the translatable string.
     */
    internal val chatTrTitle1391: @Composable () -> Unit =
        { Text("🌐 " + stringResource(R.string.chat_tr_title)) }
    internal val chatMenuSky1393: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_sky)) }
    internal val chatMenuWrapped1395: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_wrapped)) }
    internal val mediaMenu1397: @Composable () -> Unit =
        { Text(stringResource(R.string.media_menu)) }
    internal val chatMenuRequestPayment1400: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_request_payment)) }
    internal val chatMenuVouch1403: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_vouch)) }
    internal val chatMenuSendTokens1406: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_menu_send_tokens)) }
    /**
     * Same text and error colour as actionReport372, but as a no-argument lambda, because it is
     * meant for a different kind of slot.
     */
    internal val actionReport1415: @Composable () -> Unit =
        {
            Text(stringResource(R.string.action_report), color = MaterialTheme.colorScheme.error)
        }
    internal val actionUnblock1418: @Composable () -> Unit =
        { Text(stringResource(R.string.action_unblock)) }
    internal val actionBlock1420: @Composable () -> Unit =
        {
            Text(stringResource(R.string.action_block), color = MaterialTheme.colorScheme.error)
        }
    /**
     * actionCancel1644 and actionCancel1651 are identical and kept as separate entries, like the
     * other Cancel labels in this object.
     */
    internal val actionCancel1644: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }
    internal val actionCancel1651: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }

    /**
     * Continue and Not now are a pair of button labels; neither chooses an action, the caller
     * decides what each press does.
     */
    internal val actionContinue2295: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_continue)) }

    internal val actionNotNow2296: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_not_now)) }

    internal val chatInviteBeforeTitle2288: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_invite_before_title)) }

    internal val actionCancel2316: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }

    /**
     * Share label for a button slot; the sharing itself is done by whoever owns the button.
     */
    internal val actionShare2317: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_share)) }

    internal val chatStartInviteFriend2302: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_start_invite_friend)) }

    /**
     * No-argument form, so it fits a text field's label slot rather than a button.
     */
    internal val chatInviteUsernameLabel2307: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_invite_username_label)) }

    internal val actionCancel2355: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }

    internal val chatPayRequestTitle2335: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_pay_request_title)) }

    /**
     * Only the amount label is supplied here; parsing or checking the entered amount happens
     * elsewhere.
     */
    internal val chatPayRequestAmount2341: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_pay_request_amount)) }

    internal val actionCancel2451: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_cancel)) }

    internal val chatForwardTitle2417: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_forward_title)) }

    /**
     * A label for a search field, sitting beside the forward dialog title in the same no-argument
     * form.
     */
    internal val chatForwardSearch2443: @Composable () -> Unit =
        { Text(stringResource(R.string.chat_forward_search)) }

    /**
     * The last entry, another Close button label, identical to actionClose355 and actionClose1090
     * but a separate instance.
     */
    internal val actionClose2557: @Composable (RowScope) -> Unit =
        { Text(stringResource(R.string.action_close)) }
}
