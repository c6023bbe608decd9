/*
 * Drives a permission ask from tap to result: PermissionPrompts gathers live grant and rationale
 * state for PermissionPromptPolicy, which picks PROCEED, EXPLAIN or OPEN_SETTINGS.
 * rememberPermissionsAsk launches the system request at once on PROCEED. Otherwise it stores the
 * permissions and step in composition state, which composes PermissionExplainer over the screen.
 * The explainer's buttons update PermissionPromptStore before acting, and the asked flag they set
 * is what later routes a permanent denial to Settings. Results reach the caller's newest onResult
 * as a permission-to-granted map, or as one Boolean via rememberPermissionAsk.
 */
package com.renvotro.midnightmessenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R

/**
 * Runtime permission checks and the decision of what a permission ask does next.
 */
object PermissionPrompts {
    /**
     * True only when the system reports PERMISSION_GRANTED right now; nothing is cached, so each
     * call reflects changes made in Settings.
     */
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Called on the tap: decides the next step, querying the grant state fresh
     * from the system each time.
     */
    fun step(context: Context, kind: PermissionKind, permissions: Array<String>): PermissionStep {
        // Null when no Activity wraps this context; then no rationale can be queried and
        // systemWillAsk stays false.
        val activity: Activity? = context.permissionActivity()
        // One entry per requested permission in array order; an empty array gives an empty list,
        // which the policy treats as not granted.
        val grants = permissions.map { isGranted(context, it) }
        // Only assume "the system would still show its dialog" if there's an
        // activity to ask with and the permission hasn't been permanently
        // denied (shouldShowRequestPermissionRationale is false after "Don't
        // ask again" or before first-ever asks).
        val systemWillAsk = activity != null && permissions
            .filter { !isGranted(context, it) }
            .any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        // askedBefore checks only permissions still missing. Example: CAMERA_MIC with camera
        // granted and mic asked before but now without rationale gives granted false, askedBefore
        // true, systemWillAsk false, so OPEN_SETTINGS; a first-ever ask has askedBefore false and
        // gets EXPLAIN.
        return PermissionPromptPolicy.step(
            granted = PermissionPromptPolicy.granted(kind, grants),
            askedBefore = PermissionPromptStore.askedBefore(context, permissions.filter { !isGranted(context, it) }.toTypedArray()),
            systemWillAsk = systemWillAsk,
        )
    }

    /**
     * Opens this app's details page in system Settings via a package: URI built from the context's
     * package name.
     */
    fun openAppSettings(context: Context) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such
            // as the application context.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

/** The activity behind this context, unwrapped from any `ContextWrapper`,
 *  or null if there is none. */
internal fun Context.permissionActivity(): Activity? {
    // Walks down the wrapper chain; an Activity is itself a ContextWrapper, so the check inside
    // the loop catches it.
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Multi-permission prompt gate for [kind]. Returns a [PermissionAsk] that either
 * launches the system permission request directly or first shows the
 * explainer, depending on [PermissionPrompts.step].
 *
 * [onResult] receives a permission → granted map for the requested permissions.
 */
@Composable
fun rememberPermissionsAsk(
    kind: PermissionKind,
    onResult: (Map<String, Boolean>) -> Unit,
): PermissionAsk {
    val context = LocalContext.current
    // Lets the launcher callback and dialog lambdas, which outlive one recomposition, call the
    // newest onResult without re-registering the launcher.
    val currentOnResult by rememberUpdatedState(onResult)
    // Hoisted: the pair of (permissions to request, explainer step) currently on
    // screen, or null. Hoisting lets this same composition render the dialog.
    var request by remember { mutableStateOf<Pair<Array<String>, PermissionStep>?>(null) }

    // Its callback receives the permission-to-granted map from the system request.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants -> currentOnResult(grants) }

    // Rebuilt only when kind, launcher or context change; step() runs inside the lambda, so each
    // tap sees fresh grant state.
    val ask = remember(kind, launcher, context) {
        PermissionAsk { permissions ->
            when (val step = PermissionPrompts.step(context, kind, permissions)) {
                // No explainer here; results still arrive through the launcher callback, and no
                // asked flag is written on this path.
                PermissionStep.PROCEED -> launcher.launch(permissions)
                else -> request = permissions to step
            }
        }
    }

    // The explainer prompt, shown on top of the screen.
    request?.let { (req, step) ->
        PermissionExplainer(
            kind = kind,
            step = step,
            onPrimary = {
                request = null
                PermissionPromptStore.markShown(context, kind)
                if (step == PermissionStep.OPEN_SETTINGS) {
                    // The map sent next reflects grants at the moment of the tap, before the user
                    // has changed anything in Settings.
                    PermissionPrompts.openAppSettings(context)
                    // Report the current grant status right away.
                    currentOnResult(req.associateWith { PermissionPrompts.isGranted(context, it) })
                } else {
                    // Written before launching so the next step() sees askedBefore true; together
                    // with a false rationale, that routes a permanent denial to OPEN_SETTINGS.
                    PermissionPromptStore.markAsked(context, req)
                    launcher.launch(req)
                }
            },
            onNotNow = {
                request = null
                PermissionPromptStore.markNotNow(context, kind)
                currentOnResult(req.associateWith { PermissionPrompts.isGranted(context, it) })
            },
        )
    }

    // The dialog is emitted by this composable itself when request is set; callers only hold the
    // returned PermissionAsk.
    return ask
}

/**
 * Single-result variant of [rememberPermissionsAsk]: reports one overall
 * [Boolean], as decided by [PermissionPromptPolicy.granted].
 */
@Composable
fun rememberPermissionAsk(
    kind: PermissionKind,
    onResult: (Boolean) -> Unit,
): PermissionAsk {
    // Tracks the newest Boolean callback so the lambda passed to rememberPermissionsAsk never
    // calls a stale one.
    val currentOnResult by rememberUpdatedState(onResult)
    // Same rule as step(): LOCATION needs one true value, other kinds need all, and an empty map
    // yields false. Example: {a=false, b=true} gives true only for LOCATION.
    return rememberPermissionsAsk(kind) { grants ->
        currentOnResult(PermissionPromptPolicy.granted(kind, grants.values.toList()))
    }
}

/**
 * Full-screen explainer dialog; texts, icon and primary label come from kind and step, and both
 * buttons only forward to the callbacks the caller supplies.
 */
@Composable
fun PermissionExplainer(
    kind: PermissionKind,
    step: PermissionStep,
    name: String? = null,
    onPrimary: () -> Unit,
    onNotNow: () -> Unit,
) {
    val colors = CherAmi.colors

    // Switches the primary label to the Settings text and adds the declined paragraph below the
    // body.
    val openSettings = step == PermissionStep.OPEN_SETTINGS

    val title = when (kind) {
        // name is used only here; null or blank falls back to the generic title, and
        // rememberPermissionsAsk never passes one.
        PermissionKind.NOTIFICATIONS -> if (!name.isNullOrBlank()) {
            stringResource(R.string.perm_notif_title, name)
        } else {
            stringResource(R.string.perm_notif_title_any)
        }
        PermissionKind.CAMERA_MIC -> stringResource(R.string.perm_camera_title)
        PermissionKind.CALL_MIC -> stringResource(R.string.perm_call_mic_title)
        PermissionKind.CALL_VIDEO -> stringResource(R.string.perm_call_video_title)
        PermissionKind.CONTACTS -> stringResource(R.string.perm_contacts_title)
        PermissionKind.LOCATION -> stringResource(R.string.perm_location_title)
    }
    val body = when (kind) {
        PermissionKind.NOTIFICATIONS -> stringResource(R.string.perm_notif_body)
        PermissionKind.CAMERA_MIC -> stringResource(R.string.perm_camera_body)
        PermissionKind.CALL_MIC, PermissionKind.CALL_VIDEO ->
            stringResource(R.string.perm_call_body)
        PermissionKind.CONTACTS -> stringResource(R.string.perm_contacts_body)
        PermissionKind.LOCATION -> stringResource(R.string.perm_location_body)
    }
    // On OPEN_SETTINGS every kind gets the same label; otherwise only NOTIFICATIONS, CONTACTS and
    // CALL_MIC have their own, and the rest use the continue text.
    val primaryLabel = if (openSettings) {
        stringResource(R.string.perm_open_settings)
    } else when (kind) {
        PermissionKind.NOTIFICATIONS -> stringResource(R.string.perm_notif_turn_on)
        PermissionKind.CONTACTS -> stringResource(R.string.perm_contacts_allow)
        PermissionKind.CALL_MIC -> stringResource(R.string.perm_call_allow_mic)
        else -> stringResource(R.string.perm_continue)
    }

    val icon = when (kind) {
        PermissionKind.NOTIFICATIONS -> "🔔"
        PermissionKind.CAMERA_MIC, PermissionKind.CALL_MIC -> "🎙"
        PermissionKind.CALL_VIDEO -> "📹"
        PermissionKind.CONTACTS -> "👥"
        PermissionKind.LOCATION -> "📍"
    }

    // The content draws edge to edge, and the status and navigation bar paddings below keep it
    // clear of the system bars.
    val dialogProperties = DialogProperties(
        securePolicy = appSecurePolicy(),
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    )
    // Back or an outside tap dismisses through onNotNow, so it is recorded the same as pressing
    // Not now.
    Dialog(
        onDismissRequest = onNotNow,
        properties = dialogProperties,
    ) {
        ProtectDialogWindow()
            // In light mode the backdrop is a fixed color equal to PaperPalette.PAPER; in dark
            // mode it follows the theme background.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (colors.light) Color(0xFFF7F6F3) else colors.background)
            ) {
                // Content - top-anchored.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Weighted to take the leftover height, so the text scrolls while the button
                    // column below stays pinned at the bottom.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(top = 48.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Icon tile - a raised circle bearing the permission's emoji.
                        Box(
                            modifier = Modifier
                                .size(96.dp)
                                .background(colors.raised, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(icon, style = MaterialTheme.typography.displaySmall)
                        }
                        // The spacer is itself spaced by 16dp on each side, so the icon tile and
                        // the title end up 16 + 8 + 16 = 40dp apart.
                        Spacer(Modifier.height(8.dp))
                        // Marked as a heading for accessibility services so the title is announced
                        // as one.
                        Text(
                            title,
                            style = MaterialTheme.typography.headlineLarge,
                            fontWeight = FontWeight.Bold,
                            color = colors.text,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.semantics { heading() },
                        )
                        Text(
                            body,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.muted,
                            textAlign = TextAlign.Center,
                        )
                        if (openSettings) {
                            Text(
                                stringResource(R.string.perm_declined_body),
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.muted,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    // Not scrolled and outside the weighted column, so both buttons stay visible
                    // however long the text is.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Whether this opens Settings or launches the request is decided entirely
                        // by the onPrimary the caller passes.
                        Button(
                            onClick = onPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.primary,
                                contentColor = colors.onPrimary,
                            ),
                        ) {
                            Text(
                                primaryLabel,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        OutlinedButton(
                            onClick = onNotNow,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = colors.text,
                            ),
                        ) {
                            Text(stringResource(R.string.perm_not_now))
                        }
                    }
                }
            }
    }
}
