/*
 * Builds the You tab's settings screens in Compose: a root list of categories, one page per
 * category, and a search index that points at the same destinations. YouPages holds the current
 * SignalState and the navigation callbacks, and every page reads the derived `ready` flag to
 * decide which rows appear. Navigation goes through string keys passed to `openHub` or `openPage`;
 * the same keys recur in the pages and in `entries()`, so renaming a destination means changing it
 * in both. The two private toggles at the end keep a local copy of a stored preference and write
 * changes through to it.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.LanguageSettingsDialog
import com.renvotro.midnightmessenger.i18n.languageSummary
import com.renvotro.midnightmessenger.mesh.OfflineMeshRow
import com.renvotro.midnightmessenger.signal.CarrierWordsToggle
import com.renvotro.midnightmessenger.signal.CherAmiRow
import com.renvotro.midnightmessenger.signal.DeleteAccountRow
import com.renvotro.midnightmessenger.signal.InstantAlertsSection
import com.renvotro.midnightmessenger.signal.KeepsakesRow
import com.renvotro.midnightmessenger.signal.LoftCheckupToggle
import com.renvotro.midnightmessenger.signal.OutboxDiagnosticsLine
import com.renvotro.midnightmessenger.signal.PersonalAiRow
import com.renvotro.midnightmessenger.signal.PrivateAiRow
import com.renvotro.midnightmessenger.signal.PrivateChatsSwitch
import com.renvotro.midnightmessenger.signal.RingWhenClosedToggle
import com.renvotro.midnightmessenger.signal.SealedSenderRow
import com.renvotro.midnightmessenger.signal.SignalNetworkCard
import com.renvotro.midnightmessenger.signal.SignalState
import com.renvotro.midnightmessenger.signal.TierCard
import com.renvotro.midnightmessenger.signal.TranslationPacksDialog
import com.renvotro.midnightmessenger.signal.notificationsSummary

/**
 * Holds the state and callbacks shared by every page; nothing here navigates on its own, each row
 * just calls one of these lambdas. `openHub` takes a nullable key, and `entries()` passes null for
 * rows that live on the hub's root page. `onOpenWallet` is optional: when it is null, both the
 * wallet row and its search entry are left out. `plannedPreviews` has a ColumnScope receiver, so
 * it can only be invoked inside a column-style content block, as the technical details section
 * does.
 */
internal class YouPages(
    val state: SignalState,
    val onOpenMessages: () -> Unit,
    val openHub: (String?) -> Unit,
    val openPage: (String) -> Unit,
    val openPrivacyCenter: () -> Unit,
    val onOpenAppearance: () -> Unit,
    val onOpenFounder: () -> Unit,
    val onOpenNetwork: () -> Unit,
    val onOpenPrivacyPolicy: () -> Unit,
    val onEditProfile: () -> Unit,
    val onRunCell: () -> Unit,
    val onOpenCells: () -> Unit,
    val onOpenWallet: (() -> Unit)?,
    val plannedPreviews: @Composable ColumnScope.() -> Unit,
) {
    /**
     * Computed on each read, and true only for the SignalState.Ready type; NeedsSetup and any
     * other state count as not ready. Because `state` is a val, a given YouPages instance keeps
     * the same answer, so a state change needs a new instance to show or hide the gated rows.
     */
    val ready: Boolean
        get() = state is SignalState.Ready

    /** The categories page shown by the You tab's root. */
    @Composable
    fun MainGroups() {
        // Read here so the privacy row's summary follows the app-protection setting on each
        // recomposition.
        val protection = LocalAppProtection.current
        // Supplies the current color mode, which becomes the appearance row's summary text.
        val preferences = LocalAppearancePreferences.current
        // The everyday group links to the three category hubs, each with a short live summary.
        SettingsGroup(stringResource(R.string.yous_group_everyday)) {
            SettingRow(
                Icons.Default.NotificationsNone,
                stringResource(R.string.yous_notifications),
                notificationsSummary(),
                onClick = { openHub("notifications") },
            )
            // The summary says on only when protection is ready and its settings are enabled;
            // ready but disabled, or not ready at all, both show off.
            SettingRow(
                Icons.Default.Shield,
                stringResource(R.string.yous_privacy),
                stringResource(R.string.yous_privacy_detail, stringResource(if (protection.ready && protection.settings.enabled) R.string.state_on else R.string.state_off)),
                onClick = { openHub("privacy") },
            )
            SettingRow(
                Icons.Default.Palette,
                stringResource(R.string.you_group_appearance),
                stringResource(R.string.yous_appearance_detail, colorModeName(preferences.colorMode)),
                onClick = { openHub("appearance") },
            )
        }
        // Rows in this group appear in the order written, and several are conditional, so the
        // visible list can differ between setup states.
        SettingsGroup(stringResource(R.string.yous_group_more)) {
            // The wallet row leads the group only when a wallet callback was supplied, and that
            // callback becomes the click handler as is.
            onOpenWallet?.let { open ->
                SettingRow(Icons.Default.AccountBalanceWallet, stringResource(R.string.yous_wallet_title), stringResource(R.string.yous_wallet_detail), onClick = open)
            }
            SettingRow(Icons.Default.Person, stringResource(R.string.you_group_account), stringResource(R.string.yous_account_detail), onClick = { openHub("account") })
            // Verification is offered only once ready; before that the row is left out entirely
            // rather than shown disabled.
            if (ready) {
                SettingRow(Icons.Default.VerifiedUser, stringResource(R.string.ver_c_title), stringResource(R.string.ver_c_row_detail), onClick = { openPage("verification") })
            }
            SettingRow(
                Icons.Default.QrCode,
                stringResource(R.string.you_your_cells_title),
                stringResource(R.string.you_your_cells_detail),
                onClick = onOpenCells,
            )
            // Only the summary changes with readiness; the click goes to `onRunCell` in both
            // cases.
            SettingRow(
                Icons.Default.Hub,
                stringResource(R.string.you_run_cell_title),
                if (ready) stringResource(R.string.you_run_cell_detail_ready) else stringResource(R.string.you_run_cell_detail),
                onClick = onRunCell,
            )
            // The seals page is likewise reachable from here only when ready.
            if (ready) SettingRow(Icons.Default.Verified, stringResource(R.string.seal_row_title), stringResource(R.string.seal_row_detail), onClick = { openPage("seals") })
            PersonalAiRow()
            CherAmiRow()
            KeepsakesRow()
            PrivateAiRow()
            WritingHelpRow()
            // The language and translation rows open dialogs in place.
            var languageOpen by remember { mutableStateOf(false) }
            // Tapping only sets the flag; the dialog itself is composed on the next recomposition
            // by the line below.
            SettingRow(Icons.Default.Language, stringResource(R.string.language_row_title), languageSummary(), onClick = { languageOpen = true })
            // The flag is held with `remember`, not `rememberSaveable`, so an open dialog closes
            // after a configuration change; dismissing clears the flag and removes the dialog.
            if (languageOpen) LanguageSettingsDialog(onDismiss = { languageOpen = false })
            var translationOpen by remember { mutableStateOf(false) }
            SettingRow(Icons.Default.Translate, stringResource(R.string.chat_tr_packs_title), stringResource(R.string.chat_tr_packs_detail), onClick = { translationOpen = true })
            // Works the same way as the language dialog, with its own independent flag, so both
            // could in principle be open at once.
            if (translationOpen) TranslationPacksDialog(onDismiss = { translationOpen = false })
            // Storage opens a page directly instead of a hub.
            SettingRow(Icons.Default.Storage, stringResource(R.string.stor_title), stringResource(R.string.stor_row_detail), onClick = { openPage("storage") })
            // Help goes to its hub, which renders the Help page below.
            SettingRow(Icons.Default.Info, stringResource(R.string.you_group_help), stringResource(R.string.yous_help_detail), onClick = { openHub("help") })
        }
    }

    /** The You tab's Notifications category page. */
    @Composable
    fun Notifications() {
        // An untitled group; every row up to haptics appears whatever the setup state.
        SettingsGroup(null) {
            NotificationsRow()
            TextAlertsRow()
            DoNotDisturbRow()
            QuietHoursRow()
            RemindersRow()
            // Defined at the end of this file; it keeps its own stored vibration setting.
            HapticsToggle()
            // The ring-when-closed toggle, instant alerts and call settings are shown only once ready.
            if (ready) {
                RingWhenClosedToggle()
                InstantAlertsSection()
                IconSlot(Icons.Default.Call) { AppFullStages.Call() }
                // This toggle draws nothing at all on phones where the telecom helper reports no
                // support, so the group may end with the call row.
                TelecomToggle()
            }
        }
    }

    /** The You tab's Privacy category page. */
    @Composable
    fun Privacy() {
        // Before setup, the account summary leads to Messages to finish setting up.
        PrivacyAtAGlance(
            state = state,
            onAccountMatters = { if (state == SignalState.NeedsSetup) onOpenMessages() else openHub("account") },
            onBackupMatters = { openHub("backup") },
            onReadAboutSignal = onOpenNetwork,
        )
        // The first, untitled group mixes rows shown in every state with a block of rows that need
        // readiness.
        SettingsGroup(null) {
            SettingRow(Icons.Default.Shield, stringResource(R.string.you_privacy_center_title), stringResource(R.string.you_privacy_center_detail), onClick = openPrivacyCenter)
            // Shown before setup as well as after, unlike the rows in the next block.
            IconSlot(Icons.Default.Shield) { LoftCheckupToggle() }
            if (ready) {
                IconSlot(Icons.Default.Visibility) { AppFullStages.ReadReceipts() }
                IconSlot(Icons.Default.Visibility) { AppFullStages.LastSeen() }
                IconSlot(Icons.Default.ChatBubble) { AppFullStages.TypingRow() }
                IconSlot(Icons.Default.Link) { AppFullStages.LinksRow() }
                IconSlot(Icons.Default.ChatBubble) { AppFullStages.CaptionlessRow() }
                IconSlot(Icons.Default.Timer) { AppFullStages.DisappearingRow() }
                IconSlot(Icons.Default.AccountBalanceWallet) { AppFullStages.MoneyRow() }
            }
            HideMyIpRow()
            // When ready the mesh entry is the richer OfflineMeshRow; otherwise a plain row with
            // the same title strings is used, and both open the "mesh" page.
            if (ready) OfflineMeshRow(onClick = { openPage("mesh") })
            else SettingRow(Icons.Default.Hub, stringResource(R.string.you_mesh_title), stringResource(R.string.you_mesh_detail), onClick = { openPage("mesh") })
            AppLockRow()
            IncognitoKeyboardRow()
            // Shown in every state, unlike the ready-gated block above.
            IconSlot(Icons.Default.Shield) { AppFullStages.MeshAuto() }
            if (ready) SettingRow(Icons.Default.LocationOn, stringResource(R.string.loc_settings_title), stringResource(R.string.loc_row_detail), onClick = { openPage("location") })
            SettingRow(Icons.Default.Visibility, stringResource(R.string.you_prove_reveal_title), stringResource(R.string.you_prove_reveal_detail), onClick = { openPage("prove") })
            SettingRow(Icons.Default.Shield, stringResource(R.string.you_safety_title), stringResource(R.string.you_safety_detail), onClick = { openPage("safety") })
            if (ready) SettingRow(Icons.Default.Block, stringResource(R.string.you_blocked_title), stringResource(R.string.you_blocked_detail), onClick = { openPage("blocked") })
        }
        // Each of the first three rows is gated on its own, while the explainer row is not, so
        // this group is never empty even before setup.
        SettingsGroup(stringResource(R.string.you_advanced_title)) {
            if (ready) LoftHopRow()
            if (ready) SealedSenderRow()
            if (ready) SettingRow(Icons.Default.Shield, stringResource(R.string.ptr_row_title), stringResource(R.string.ptr_row_detail), onClick = { openPage("privacy-tricks") })
            SettingRow(Icons.Default.Shield, stringResource(R.string.loft_hop_explainer_title), stringResource(R.string.loft_hop_explainer_detail), onClick = { openPage("loft-privacy") })
        }
        // The section starts collapsed and keeps its state across configuration changes.
        DetailSection(stringResource(R.string.yous_technical_details), stringResource(R.string.you_advanced_intro)) {
            // Headings split the collapsed section into chats, troubleshooting, testing and
            // planned parts, separated by dividers.
            AdvancedHeading(stringResource(R.string.you_adv_chats_title), stringResource(R.string.you_adv_chats_detail))
            PrivateChatsSwitch()
            // Gets the same `onOpenNetwork` callback that the glance card uses for reading about
            // the network.
            if (ready) SignalNetworkCard(onOpenNetwork)
            if (ready) {
                // The troubleshooting heading and the outbox line appear together, so the heading
                // never shows without its content.
                AdvancedHeading(stringResource(R.string.you_adv_trouble_title), stringResource(R.string.you_adv_trouble_detail))
                OutboxDiagnosticsLine()
            }
            // A second route to the mesh page, shown in every state inside the technical details.
            SettingRow(Icons.Default.Hub, stringResource(R.string.you_mesh_title), stringResource(R.string.you_mesh_detail), onClick = { openPage("mesh") })
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
            AdvancedHeading(stringResource(R.string.you_build_testing), stringResource(R.string.you_adv_testing_detail))
            ProjectProgressCard()
            // The founder dashboard is reached through its own callback rather than a page key.
            SettingRow(Icons.Default.Business, stringResource(R.string.you_founder_dashboard_title), stringResource(R.string.you_founder_dashboard_detail), onClick = onOpenFounder)
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
            AdvancedHeading(stringResource(R.string.you_planned_title), stringResource(R.string.you_planned_intro))
            // Invoked with the section's column scope as receiver, so the previews lay out as
            // further children of that section.
            plannedPreviews()
        }
        // Kept in its own untitled group after the technical details.
        SettingsGroup(null) { AppFullStages.Status() }
    }

    /** The You tab's Appearance category page. */
    @Composable
    fun Appearance() {
        // Quick controls show only when something can apply the change.
        val changeAppearance = LocalAppearanceChange.current
        // A null changer means no quick controls at all; the full appearance page stays reachable
        // through the row below.
        if (changeAppearance != null) {
            // Passes both the current preferences and the function that applies a change, so the
            // controls can show and alter the same settings.
            AppearanceQuickControls(LocalAppearancePreferences.current, changeAppearance)
        }
        // Wallpaper packs get their own titled group at the top.
        SettingsGroup(stringResource(R.string.appx_wallpaper)) { AppFullStages.WallpaperPacks() }
        SettingsGroup(null) {
            // Opens the full look-and-feel screen through its callback rather than a hub key.
            SettingRow(Icons.Default.Palette, stringResource(R.string.you_look_feel_title), stringResource(R.string.you_look_feel_detail), onClick = onOpenAppearance)
            if (ready) IconSlot(Icons.Default.ChatBubble) { AppFullStages.ChatSkin() }
            if (ready) IconSlot(Icons.Default.ChatBubble) { CarrierWordsToggle() }
            HomeWidgetsRow()
        }
        // The camera pack group reuses a compose-sheet string as its title.
        SettingsGroup(stringResource(R.string.compose_sheet_camera)) { AppFullStages.CameraPack() }
    }

    /** The You tab's Account category page. */
    @Composable
    fun Account() {
        // The tier card links to both the leaderboard and the verification page, and appears only
        // once ready.
        if (ready) TierCard(onOpenLeaderboard = { openPage("leaderboard") }, onOpenCenter = { openPage("verification") })
        SettingsGroup(null) {
            // AccountGroup gets the same state and callbacks here as on the Backup page before
            // setup.
            IncognitoKeyboardScope { AccountGroup(state, onOpenMessages, onEditProfile) }
            // This recovery row also appears on the Backup page, with the same destination.
            SettingRow(Icons.Default.Backup, stringResource(R.string.you_recoverable_title), stringResource(R.string.you_recoverable_detail), onClick = { openPage("recovery") })
        }
        // Account deletion sits last, set apart by a divider.
        if (ready) {
            // Horizontal padding matches the row below so the divider lines up with it.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // The icon is laid out outside DeleteAccountRow and tinted with the theme's error
            // color to set it apart.
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A null content description leaves the icon out of accessibility; the row's own
                // text carries the meaning.
                Icon(Icons.Default.DeleteForever, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(6.dp))
                DeleteAccountRow()
            }
        }
    }

    /** The You tab's Backup & recover page. */
    @Composable
    fun Backup() {
        SettingsGroup(null) {
            // Ready users see the phrase and credential rows; before setup the account group takes
            // their place, so the page still has content.
            if (ready) {
                IconSlot(Icons.Default.Backup) { AppFullStages.PhraseRow() }
                IconSlot(Icons.Default.VpnKey) { AppFullStages.CredentialRow() }
            } else {
                AccountGroup(state, onOpenMessages, onEditProfile)
            }
            // Shown in both states, after whichever branch ran above.
            SettingRow(Icons.Default.Backup, stringResource(R.string.you_recoverable_title), stringResource(R.string.you_recoverable_detail), onClick = { openPage("recovery") })
        }
    }

    /** The You tab's Help category page. */
    @Composable
    fun Help() {
        SettingsGroup(null) {
            // The brand name appears as small muted text above the rows rather than as a row.
            Text(stringResource(R.string.brand_name), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The summary is a fixed string literal, and a null click handler makes this row
            // display only.
            SettingRow(Icons.Default.Info, stringResource(R.string.you_version), "0.383.0", onClick = null)
            // The tour is opened directly through WelcomeTourLauncher, not through any of the
            // class callbacks.
            SettingRow(Icons.Default.Explore, stringResource(R.string.you_tour_title), stringResource(R.string.you_tour_detail), onClick = { WelcomeTourLauncher.open() })
            ReportProblemRow()
            SettingRow(Icons.Default.Shield, stringResource(R.string.loft_hop_explainer_title), stringResource(R.string.loft_hop_explainer_detail), onClick = { openPage("loft-privacy") })
            SettingRow(Icons.Default.Hub, stringResource(R.string.yous_test_wallet_works), stringResource(R.string.mid_row_detail), onClick = { openPage("midnight") })
            // The founding row is the only ready-gated row on this page.
            if (ready) FoundingRow()
            SettingRow(Icons.Default.Policy, stringResource(R.string.you_privacy_policy_title), stringResource(R.string.you_privacy_policy_detail), onClick = onOpenPrivacyPolicy)
            SettingRow(Icons.Default.Person, stringResource(R.string.you_about_dev_title), stringResource(R.string.you_about_dev_detail_tip), onClick = { openPage("developer") })
        }
        // After the group come two titled sections, then a closing line of small muted text.
        SectionTitle(stringResource(R.string.you_why_different_title))
        WhyDifferentCard()
        SectionTitle(stringResource(R.string.you_learn_how_title))
        HowItWorksCarousel()
        Text(
            stringResource(R.string.you_learn_more_signal),
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /** Settings search index: each row's title, the section it lives in, and where it opens. */
    @Composable
    fun entries(): List<SettingsEntry> {
        // Section labels are resolved once up front and reused by every entry below. Because
        // `stringResource` needs a composition, this function must be called from composable code,
        // and it builds a new list on each call.
        val notifications = stringResource(R.string.yous_notifications)
        val privacy = stringResource(R.string.yous_privacy)
        // Joins two labels with a right-pointing angle quotation mark; if they resolved to
        // "Privacy" and "Advanced", the label would be "Privacy › Advanced".
        val privacyAdvanced = "$privacy \u203a ${stringResource(R.string.you_advanced_title)}"
        val appearance = stringResource(R.string.you_group_appearance)
        val account = stringResource(R.string.you_group_account)
        val backup = stringResource(R.string.yous_backup_recover)
        val more = stringResource(R.string.yous_group_more)
        val help = stringResource(R.string.you_group_help)
        // Entries appear in the order they are added, grouped by section label.
        return buildList {
            add(SettingsEntry(stringResource(R.string.you_notifications_title), notifications, onClick = { openHub("notifications") }))
            add(SettingsEntry(stringResource(R.string.you_text_alerts_title), notifications, onClick = { openHub("notifications") }))
            add(SettingsEntry(stringResource(R.string.you_quiet_hours_title), notifications, onClick = { openHub("notifications") }))
            add(SettingsEntry(stringResource(R.string.vib_title), notifications, onClick = { openHub("notifications") }))
            add(SettingsEntry(stringResource(R.string.you_reminders_title), notifications, onClick = { openHub("notifications") }))
            add(SettingsEntry(stringResource(R.string.you_privacy_center_title), privacy, onClick = openPrivacyCenter))
            add(SettingsEntry(stringResource(R.string.chat_settings_read_receipts), privacy, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.chat_settings_typing), privacy, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.chat_timer_dialog_title), privacy, onClick = { openHub("privacy") }))
            // Added only when ready, like the money row on the Privacy page.
            if (ready) add(SettingsEntry(stringResource(R.string.chat_money_default_title), privacy, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.you_hideip_label), privacy, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.you_mesh_title), privacy, onClick = { openPage("mesh") }))
            add(SettingsEntry(stringResource(R.string.you_tile_app_lock), privacy, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.loc_settings_title), privacy, onClick = { openPage("location") }))
            add(SettingsEntry(stringResource(R.string.you_prove_reveal_title), privacy, onClick = { openPage("prove") }))
            add(SettingsEntry(stringResource(R.string.you_safety_title), privacy, onClick = { openPage("safety") }))
            // Added only when ready, like the blocked row on the Privacy page.
            if (ready) add(SettingsEntry(stringResource(R.string.you_blocked_title), privacy, onClick = { openPage("blocked") }))
            add(SettingsEntry(stringResource(R.string.erase_row_title), privacy, onClick = { openHub("privacy") }))
            // This entry opens the privacy hub itself rather than a page of its own.
            add(SettingsEntry(stringResource(R.string.loft_hop_title), privacyAdvanced, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.ptr_row_title), privacyAdvanced, onClick = { openPage("privacy-tricks") }))
            add(SettingsEntry(stringResource(R.string.loft_hop_explainer_title), privacyAdvanced, onClick = { openPage("loft-privacy") }))
            add(SettingsEntry(stringResource(R.string.yous_technical_details), privacyAdvanced, onClick = { openHub("privacy") }))
            add(SettingsEntry(stringResource(R.string.you_look_feel_title), appearance, onClick = onOpenAppearance))
            add(SettingsEntry(stringResource(R.string.compose_skies_title), appearance, onClick = { openHub("appearance") }))
            add(SettingsEntry(stringResource(R.string.you_widgets_title), appearance, onClick = { openHub("appearance") }))
            // Uses the same null check as the wallet row, so the entry exists exactly when the row
            // does.
            onOpenWallet?.let { openWallet -> add(SettingsEntry(stringResource(R.string.yous_wallet_title), more, onClick = openWallet)) }
            add(SettingsEntry(stringResource(R.string.you_profile_title), account, onClick = { openHub("account") }))
            add(SettingsEntry(stringResource(R.string.you_my_qr_title), account, onClick = { openHub("account") }))
            add(SettingsEntry(stringResource(R.string.login_methods_title), account, onClick = { openHub("account") }))
            add(SettingsEntry(stringResource(R.string.prof_linked_devices), account, onClick = { openHub("account") }))
            add(SettingsEntry(stringResource(R.string.prof_sign_out), account, onClick = { openHub("account") }))
            add(SettingsEntry(stringResource(R.string.main_delete_account), account, onClick = { openHub("account") }))
            // The backup section label reuses the page title string, so this entry and its section
            // share the same text.
            add(SettingsEntry(stringResource(R.string.yous_backup_recover), backup, onClick = { openHub("backup") }))
            add(SettingsEntry(stringResource(R.string.chat_recovery_code), backup, onClick = { openHub("backup") }))
            // Ready-only, matching the verification row on the root page.
            if (ready) add(SettingsEntry(stringResource(R.string.ver_c_title), more, onClick = { openPage("verification") }))
            add(SettingsEntry(stringResource(R.string.you_your_cells_title), more, onClick = onOpenCells))
            add(SettingsEntry(stringResource(R.string.you_run_cell_title), more, onClick = onRunCell))
            // These rows live on the hub's root page.
            add(SettingsEntry(stringResource(R.string.pai_title), more, onClick = { openHub(null) }))
            add(SettingsEntry(stringResource(R.string.keep_title), more, onClick = { openHub(null) }))
            add(SettingsEntry(stringResource(R.string.you_writing_help_title), more, onClick = { openHub(null) }))
            add(SettingsEntry(stringResource(R.string.language_row_title), more, onClick = { openHub(null) }))
            add(SettingsEntry(stringResource(R.string.chat_tr_packs_title), more, onClick = { openHub(null) }))
            // Storage goes straight to its page, as the root-page row does.
            add(SettingsEntry(stringResource(R.string.stor_title), more, onClick = { openPage("storage") }))
            add(SettingsEntry(stringResource(R.string.you_tour_title), help, onClick = { WelcomeTourLauncher.open() }))
            // The bug report entry opens the help hub, where the report-a-problem row sits.
            add(SettingsEntry(stringResource(R.string.you_bug_title), help, onClick = { openHub("help") }))
            add(SettingsEntry(stringResource(R.string.yous_test_wallet_works), help, onClick = { openPage("midnight") }))
            add(SettingsEntry(stringResource(R.string.you_privacy_policy_title), help, onClick = onOpenPrivacyPolicy))
            add(SettingsEntry(stringResource(R.string.you_about_dev_title), help, onClick = { openPage("developer") }))
            // The version entry opens the help hub, since its row has no click action of its own.
            add(SettingsEntry(stringResource(R.string.you_version), help, onClick = { openHub("help") }))
        }
    }
}

/** Vibration: the light haptic taps on sends, arrivals and long presses. */
@Composable
private fun HapticsToggle() {
    // The context is needed both to read and to write the stored haptics setting.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The stored value is read once when the toggle enters composition; a change made elsewhere
    // shows up only after it leaves and re-enters.
    var on by remember { mutableStateOf(AppHaptics.load(context)) }
    // Writes the new value to storage first, then updates the local state so the switch redraws
    // with it.
    PreferenceToggle(stringResource(R.string.vib_title), stringResource(R.string.vib_detail), on, { next ->
        AppHaptics.setOn(context, next)
        on = next
    })
}

/** Private calls through Android's own call handling (Telecom), where the phone has it. */
@Composable
private fun TelecomToggle() {
    // The same context is passed to every telecom call below.
    val context = androidx.compose.ui.platform.LocalContext.current
    val telecom = com.renvotro.midnightmessenger.calling.PrivateTelecom
    // The early return comes before `remember`, so on unsupported phones no state is created and
    // nothing is drawn.
    if (!telecom.supported(context)) return
    // Starts from whatever the telecom helper currently reports as enabled.
    var on by remember { mutableStateOf(telecom.isEnabled(context)) }
    // After asking for the change, the switch reads the enabled flag back instead of trusting
    // `next`, so if the setting does not take effect the switch keeps showing the stored value.
    PreferenceToggle(stringResource(R.string.you_telecom_title), stringResource(R.string.you_telecom_detail), on, { next ->
        telecom.setEnabled(context, next)
        on = telecom.isEnabled(context)
    })
}
