/*
 * Keeps FLAG_SECURE on app windows in line with one global screenshot setting plus a per-window
 * override. Windows register through attach, dialogs usually via ProtectDialogWindow in
 * AppAlertDialog's title slot, and update reapplies the flag to every registered window when the
 * global setting changes. detach drops a dialog's window when it leaves composition.
 * appSecurePolicy derives the matching SecureFlagPolicy from LocalAppProtection.
 */
package com.renvotro.midnightmessenger.ui

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy

/** Applies the screenshot policy to every attached window. */
object AppProtectedWindows {
    /**
     * Maps each registered window to its alwaysSecure override; weak keys let a window be
     * collected even if detach is never called.
     */
    private val reported = WeakHashMap<Window, Boolean>()
    /**
     * Starts true, so windows attached before the first update are protected.
     */
    private var secure = true

    fun update(value: Boolean) {
        secure = value
        // Loops over a snapshot of the keys, since apply's lookups can let the weak map purge
        // stale entries mid-iteration.
        reported.keys.toList().forEach { apply(it) }
    }

    fun attach(window: Window, alwaysSecure: Boolean = false) {
        reported[window] = alwaysSecure
        apply(window)
    }

    fun detach(window: Window) {
        reported.remove(window)
    }

    private fun apply(window: Window) {
        val local = reported[window]
        // Either the global setting or the window's own override secures it; after update(false),
        // a window attached with alwaysSecure = true keeps FLAG_SECURE while the others clear it.
        if (secure || local == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

/**
 * Call from a Compose [AlertDialog] `title` (or the dialog body) to find and
 * protect that dialog's window. Prefer [AppAlertDialog] instead.
 */
@Composable
fun ProtectDialogWindow(alwaysSecure: Boolean = false) {
    val view = LocalView.current
    // Only a view hosted directly by a dialog yields a window; elsewhere this is null and nothing
    // is attached.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // Keyed on window and override, so a changed override detaches and reattaches with the new
    // value.
    DisposableEffect(dialogWindow, alwaysSecure) {
        if (dialogWindow != null) {
            AppProtectedWindows.attach(dialogWindow, alwaysSecure)
        }
        onDispose {
            if (dialogWindow != null) {
                AppProtectedWindows.detach(dialogWindow)
            }
        }
    }
    // The dialog resizes when the keyboard opens, so its fields stay in view.
    DialogResizesForKeyboard()
}

@Composable
fun appSecurePolicy(alwaysProtectWhenLockEnabled: Boolean = false): SecureFlagPolicy {
    val protection = LocalAppProtection.current
    // With alwaysProtectWhenLockEnabled, an enabled lock forces SecureOn even when secureWindow is
    // false.
    val shouldSecure = protection.secureWindow ||
        (alwaysProtectWhenLockEnabled && protection.settings.enabled)
    return if (shouldSecure) SecureFlagPolicy.SecureOn else SecureFlagPolicy.SecureOff
}

/**
 * Themed [AlertDialog] that pops in and tags its window for FLAG_SECURE.
 */
@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = AlertDialogDefaults.containerColor,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    titleContentColor: Color = AlertDialogDefaults.titleContentColor,
    textContentColor: Color = AlertDialogDefaults.textContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    alwaysSecure: Boolean = false
) {
    // DialogProperties fixes the policy when the dialog is created, while ProtectDialogWindow in
    // the title slot registers the window so it follows later update calls.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.dialogPopIn(),
        dismissButton = dismissButton,
        icon = icon,
        title = {
            ProtectDialogWindow(alwaysSecure = alwaysSecure)
            title?.invoke()
        },
        text = text,
        shape = shape,
        containerColor = containerColor,
        iconContentColor = iconContentColor,
        titleContentColor = titleContentColor,
        textContentColor = textContentColor,
        tonalElevation = tonalElevation,
        properties = DialogProperties(
            securePolicy = if (alwaysSecure) {
                SecureFlagPolicy.SecureOn
            } else {
                appSecurePolicy()
            }
        )
    )
}
