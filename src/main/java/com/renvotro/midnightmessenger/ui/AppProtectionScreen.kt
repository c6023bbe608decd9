/*
 * Gates the app behind the lock state published by AppProtectionController. While the state allows
 * content, the wrapped content is drawn, with an optional settings overlay on top. Otherwise a
 * lock screen is drawn with a status notice and unlock, retry, reset or disable actions. The gate
 * provides the live state plus "open settings" and "lock now" callbacks through composition
 * locals, so the card and summary below can read them without parameters. Every unlock or settings
 * change leaves through onAuthenticate: null means a plain unlock, and a settings value means
 * "verify, then apply these".
 */
@file:JvmName("AppProtectionScreenFile")

package com.renvotro.midnightmessenger.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.AppProtectionController
import com.renvotro.midnightmessenger.privacy.AppProtectionSettings
import com.renvotro.midnightmessenger.privacy.AppProtectionState
import com.renvotro.midnightmessenger.privacy.AutoLockDelay

/**
 * Readers outside AppProtectionGate get a default AppProtectionState(). Because this is a static
 * local, each new state the gate provides recomposes everything under the provider, not only the
 * readers.
 */
val LocalAppProtection = staticCompositionLocalOf { AppProtectionState() }
/**
 * The defaults are no-op lambdas, so the buttons that use these locals do nothing when placed
 * outside AppProtectionGate.
 */
val LocalOpenAppProtection = staticCompositionLocalOf<() -> Unit> { {} }
val LocalLockApp = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun autoLockDelayLabel(delay: AutoLockDelay): String {
    // The when is used as an expression over the enum, so adding an AutoLockDelay entry fails to
    // compile until a label branch is added here.
    return when (delay) {
        AutoLockDelay.IMMEDIATE -> stringResource(R.string.you_lock_delay_immediate)
        AutoLockDelay.THIRTY_SECONDS -> stringResource(R.string.you_lock_delay_30s)
        AutoLockDelay.ONE_MINUTE -> stringResource(R.string.you_lock_delay_1m)
        AutoLockDelay.FIVE_MINUTES -> stringResource(R.string.you_lock_delay_5m)
        AutoLockDelay.TEN_MINUTES -> stringResource(R.string.you_lock_delay_10m)
        AutoLockDelay.FIFTEEN_MINUTES -> stringResource(R.string.you_lock_delay_15m)
        AutoLockDelay.THIRTY_MINUTES -> stringResource(R.string.you_lock_delay_30m)
    }
}

@Composable
fun AppProtectionGate(
    controller: AppProtectionController,
    loadAppearance: () -> AppearancePreferences,
    onAuthenticate: (AppProtectionSettings?) -> Unit,
    onCancelAuthentication: () -> Unit,
    onPhoneSettings: () -> Unit,
    onLeave: () -> Unit,
    content: @Composable () -> Unit,
) {
    val state by controller.state.collectAsState()
    var showSettings by remember { mutableStateOf(false) }
    // Appearance is reloaded only when showContent or showSettings changes. Locking, unlocking or
    // opening the settings overlay therefore picks up appearance changes made since the last load.
    val preferences = remember(state.showContent, showSettings) { loadAppearance() }
    // Locking closes the settings overlay, so it does not reappear by itself after the next
    // unlock.
    LaunchedEffect(state.showContent) { if (!state.showContent) showSettings = false }
    // Limits the automatic prompt to one per locked period; it resets only once content is shown
    // again.
    var autoAsked by remember { mutableStateOf(false) }
    // Reruns whenever one of these flags changes. The prompt fires only when the lock screen is
    // idle: loaded, not failed, not saving or authenticating, in the foreground, and protection
    // enabled. For example, returning to the foreground while locked flips foreground to true and
    // calls onAuthenticate(null). If the user cancels, autoAsked stays true, so no new prompt is
    // raised; the unlock button is the way back in.
    LaunchedEffect(state.showContent, state.ready, state.loadFailed, state.saving, state.authenticating, state.foreground) {
        if (state.showContent) { autoAsked = false }
        else if (!autoAsked && state.ready && !state.loadFailed && !state.saving && !state.authenticating && state.foreground && state.settings.enabled) { autoAsked = true; onAuthenticate(null) }
    }
    // The lock callback closes the overlay, cancels any authentication in progress, and only then
    // asks the controller to lock.
    CompositionLocalProvider(LocalAppProtection provides state, LocalOpenAppProtection provides { showSettings = true }, LocalLockApp provides { showSettings = false; onCancelAuthentication(); controller.lockNow() }) {
        if (state.showContent) {
            content()
            // Close requests are ignored while authenticating or saving, so the overlay stays up
            // until that operation ends.
            if (showSettings) MidnightTheme(preferences) { AppProtectionSettingsScreen(state = state, onApply = onAuthenticate, onPhoneSettings = onPhoneSettings, onClose = { if (!state.authenticating && !state.saving) showSettings = false }) }
            // Skips the lock-screen UI below while content is visible.
            return@CompositionLocalProvider
        }
        MidnightTheme(preferences) {
            // While locked, back goes to onLeave and never reaches the hidden content.
            BackHandler(onBack = onLeave)
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 12.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                    Spacer(Modifier.weight(1f))
                    BrandLogo(Modifier.size(88.dp).semantics { contentDescription = "CarrierMSG" })
                    // A notice from the controller takes priority. Otherwise the first matching
                    // status wins, in the order load failure, still opening, saving, unlocking.
                    // For example, ready with authenticating true and saving false shows the
                    // unlocking text; ready and idle shows nothing.
                    val notice = state.notice ?: when { state.loadFailed -> stringResource(R.string.you_lock_load_failed); !state.ready -> stringResource(R.string.you_lock_opening); state.saving -> stringResource(R.string.you_lock_saving); state.authenticating -> stringResource(R.string.you_lock_unlocking); else -> null }
                    notice?.let { Text(it, Modifier.padding(top = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }
                    // && binds tighter than ||, so the spinner shows while still loading (not
                    // ready and not failed) or while saving.
                    if (!state.ready && !state.loadFailed || state.saving) CircularProgressIndicator(Modifier.padding(top = 16.dp).size(24.dp))
                    Spacer(Modifier.weight(1f))
                    // On load failure, retry is disabled during authentication. The second button
                    // either cancels authentication or offers a reset that submits default
                    // AppProtectionSettings(). When ready and not saving, the user can cancel,
                    // unlock with null, or submit the current settings with enabled set to false.
                    // Neither branch matches while loading or saving, so no action buttons appear
                    // then.
                    when {
                        state.loadFailed -> { MidnightButton({ controller.retryLoad() }, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !state.authenticating) { Text(stringResource(R.string.you_lock_retry)) }; if (state.authenticating) TextButton(onCancelAuthentication, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.you_lock_cancel)) } else TextButton({ onAuthenticate(AppProtectionSettings()) }, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.you_lock_reset_protection)) } }
                        state.ready && !state.saving -> { if (state.authenticating) TextButton(onCancelAuthentication, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.you_lock_cancel)) } else { MidnightButton({ onAuthenticate(null) }, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text(stringResource(R.string.you_lock_confirm_and_unlock)) }; TextButton({ onAuthenticate(state.settings.copy(enabled = false)) }, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.you_lock_disable_verified)) } } }
                    }
                }
            }
        }
    }
}

@Composable
private fun AppProtectionSettingsScreen(state: AppProtectionState, onApply: (AppProtectionSettings) -> Unit, onPhoneSettings: () -> Unit, onClose: () -> Unit) {
    // Keyed on the saved settings, so each saved change resets the draft and discards any unsaved
    // edits.
    var draft by remember(state.settings) { mutableStateOf(state.settings) }
    // Every input and the apply button are disabled while authenticating or saving.
    val busy = state.authenticating || state.saving
    MessageCollectionFrame(stringResource(R.string.you_lock_protection_title), onClose) { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp), Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.you_lock_private_entrance), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.you_lock_confirm_with_phone), color = MaterialTheme.colorScheme.onSurfaceVariant)
        PreferenceToggle(stringResource(R.string.you_lock_toggle_title), stringResource(R.string.you_lock_toggle_detail), draft.enabled, {
            // Turning the lock on forces protectScreens to true, while turning it off leaves
            // protectScreens as it was. For example, from protectScreens false, enabling sets it
            // to true, and disabling afterwards keeps it true.
            draft = draft.copy(enabled = it, protectScreens = if (it) true else draft.protectScreens)
        }, enabled = !busy)
        if (draft.enabled) {
            Text(stringResource(R.string.you_lock_after_leaving), style = MaterialTheme.typography.titleMedium)
            // Each delay gets a full-width selectable row with the radio-button role. The
            // RadioButton's own click handler is null, so a tap is handled once, by the row.
            AutoLockDelay.entries.forEach { delay ->
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(selected = draft.delay == delay, enabled = !busy, role = Role.RadioButton) { draft = draft.copy(delay = delay) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(draft.delay == delay, null, enabled = !busy); Spacer(Modifier.width(10.dp)); Text(autoLockDelayLabel(delay), Modifier.weight(1f))
                }
            }
            Text(stringResource(R.string.you_lock_screen_off_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // This extra note appears only on API level 30 (Build.VERSION_CODES.R) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Text(stringResource(R.string.lock_key_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        PreferenceToggle(stringResource(R.string.you_lock_protect_screens_title), stringResource(R.string.you_lock_protect_screens_detail), draft.protectScreens, { draft = draft.copy(protectScreens = it) }, enabled = !busy)
        Text(stringResource(R.string.you_lock_screens_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Apply stays enabled only when idle and the draft differs from the saved settings. The
        // draft goes to onApply, which the gate wires to onAuthenticate. The label tracks
        // progress: saving first, then confirm-on-phone, otherwise apply.
        MidnightButton({ onApply(draft) }, Modifier.fillMaxWidth(), enabled = !busy && draft != state.settings) { Text(stringResource(when { state.saving -> R.string.you_saving; state.authenticating -> R.string.you_lock_confirm_on_phone; else -> R.string.you_lock_apply })) }
        state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        TextButton(onPhoneSettings, enabled = !busy) { Text(stringResource(R.string.you_lock_settings_button)) }
        Text(stringResource(R.string.you_lock_limits_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } }
}

@Composable
fun AppProtectionCard() {
    // Outside AppProtectionGate this reads the default state, so the card shows protection as off.
    val state = LocalAppProtection.current
    Surface(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.you_lock_protection_title), style = MaterialTheme.typography.titleMedium)
            // The delay label is lowercased before it is inserted into the "on" sentence.
            Text(if (state.settings.enabled) stringResource(R.string.you_lock_card_on, autoLockDelayLabel(state.settings.delay).lowercase()) else stringResource(R.string.you_lock_card_off), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(LocalOpenAppProtection.current, Modifier.fillMaxWidth()) { Text(stringResource(R.string.you_lock_manage)) }
            // "Lock now" appears only when protection is enabled, and it runs the gate's lock
            // callback.
            if (state.settings.enabled) MidnightButton(LocalLockApp.current, Modifier.fillMaxWidth()) { Text(stringResource(R.string.you_lock_now)) }
        }
    }
}

@Composable
fun AppPrivacySummary() {
    val state = LocalAppProtection.current
    Surface(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.you_lock_privacy_on_phone), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.you_lock_summary_lock, stringResource(if (state.settings.enabled) R.string.state_on else R.string.state_off)))
            // When screen protection is off, this shows a dedicated "off while unlocked" text
            // rather than the plain off state.
            Text(stringResource(R.string.you_lock_summary_screens, stringResource(if (state.settings.protectScreens) R.string.state_on else R.string.you_lock_off_while_unlocked)))
            Text(stringResource(R.string.you_lock_summary_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            TextButton(LocalOpenAppProtection.current) { Text(stringResource(R.string.you_lock_open_settings)) }
        }
    }
}
