/*
 * Renders this device's Cell's role in the decentralized network as a card. readCutoverStatus
 * fetches the owner relay's cutover status off the main thread. DecentralizationStatusCard reads a
 * nullable status together with a failed flag and draws one of four bodies: checking, failed, not
 * part of the network, or a progress ring with three text lines from Decentralization.summary.
 * DecentralizationMilestone stores when the standby state was first seen and drives
 * MilestoneBanner, which can fill the card's milestone slot above the status body.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.CellFailover
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stored as a composable lambda value, so it can be passed directly wherever an icon slot is
 * expected. The onPrimaryContainer tint matches primaryContainer backgrounds.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.action_close),
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/**
 * Your Cell's role in the decentralized network: renders the owner relay's
 * cutover status as a progress ring plus usage lines, and a milestone
 * banner once the standby state has been observed.
 */

/** Reads the owner relay's cutover status on the IO dispatcher; errors come back as a failed Result. */
internal suspend fun readCutoverStatus(): Result<CellFailover.CutoverStatus> =
    withContext(Dispatchers.IO) {
        // SignalMessaging.homeUrl() is read on every call, so each read targets the current home
        // relay. A null cutoverStatus() throws at !!, and runCatching turns that, or any exception
        // from the client, into Result.failure.
        runCatching { RelayClient(SignalMessaging.homeUrl()).cutoverStatus()!! }
    }

@Composable
@Suppress("LongMethod") // one visual unit: ring + usage + milestone text, kept whole
internal fun DecentralizationStatusCard(
    status: CellFailover.CutoverStatus?,
    failed: Boolean,
    modifier: Modifier = Modifier,
    milestone: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // The border is primary at 25% alpha, so the card has a faint accent outline over the plain
    // surface colour.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.surface,
        border = androidx.compose.foundation.BorderStroke(
            1.dp, colors.primary.copy(alpha = 0.25f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.cell_dec_title),
                fontWeight = FontWeight.SemiBold,
                fontSize = AppType.bodyLarge,
            )
            // The milestone slot is drawn before the when below, so the banner appears in every
            // state, including while checking and after a failure.
            milestone?.invoke()
            // Branch order matters. A non-null status is shown even when failed is true, and
            // failed is only checked when status is null. So null and not failed means still
            // checking, and null and failed means the read failed.
            when {
                status == null && !failed -> Text(
                    text = stringResource(R.string.cell_dec_checking),
                    color = colors.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
                status == null -> Text(
                    text = stringResource(R.string.cell_dec_failed),
                    color = colors.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
                // Both null cases are handled above, so status is smart-cast to non-null here. A
                // status that reports not available gets the "not part" text instead of the ring.
                !status.available -> Text(
                    text = stringResource(R.string.cell_net_not_part),
                    color = colors.onSurfaceVariant,
                    fontSize = AppType.bodySmall,
                )
                else -> {
                    // Read outside remember because its lambda is not composable. Together with
                    // status it keys the memo, so the summary strings are rebuilt only when either
                    // one changes.
                    val context = LocalContext.current
                    // One source of truth for the progress strings.
                    val summary = remember(status, context) {
                        Decentralization.summary(status, context)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ProgressRing(
                            progress = summary.progress,
                            label = summary.ringLabel,
                            // Assistive tech reads the full progress line
                            // instead of the bare number.
                            modifier = Modifier.semantics(mergeDescendants = false) {
                                contentDescription = summary.cellsLine
                            },
                        )
                        // The 14dp gap plus the 64dp ring is the fixed width to the left. The
                        // weighted column below takes all the remaining row width.
                        Spacer(Modifier.width(14.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = summary.cellsLine,
                                fontWeight = FontWeight.Medium,
                                fontSize = AppType.bodyMedium,
                            )
                            Text(
                                text = summary.usersLine,
                                color = colors.onSurfaceVariant,
                                fontSize = AppType.labelMedium,
                            )
                            // The shield line switches to the primary colour only when the summary
                            // reports standby. Otherwise it is muted like the users line.
                            Text(
                                text = summary.shieldLine,
                                color = if (summary.standby) {
                                    colors.primary
                                } else {
                                    colors.onSurfaceVariant
                                },
                                fontSize = AppType.labelMedium,
                            )
                        }
                    }
                }
            }
            // The explainer and rollout lines sit outside the when, so they appear under every
            // status body.
            Text(
                text = stringResource(R.string.cell_dec_explainer),
                fontSize = AppType.bodySmall,
            )
            Text(
                text = stringResource(R.string.cell_dec_rollout),
                color = colors.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}

/** Circular progress with the percentage centered. */
@Composable
private fun ProgressRing(progress: Float, label: String, modifier: Modifier = Modifier) {
    // Reduced motion: snap the fill to its target instead of
    // sweeping it in; the track + percent label read identically.
    val sweep by animateFloatAsState(
        targetValue = progress,
        animationSpec = if (rememberReducedMotion()) snap() else tween(durationMillis = 900),
        label = "decentralization-ring",
    )
    // Both indicators are stacked in one 64dp box. The first draws the track, the second draws the
    // animated arc, and the label sits centred on top.
    Box(
        modifier = modifier.size(64.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A constant progress of 1 draws a full circle at 15% primary alpha, which acts as the
        // ring's track.
        CircularProgressIndicator(
            progress = { 1f },
            modifier = Modifier.size(64.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
            strokeWidth = 6.dp,
        )
        // The track is transparent, so the faint full circle underneath stays visible. sweep moves
        // toward progress over 900 ms, or jumps to it at once with reduced motion.
        CircularProgressIndicator(
            progress = { sweep },
            modifier = Modifier.size(64.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 6.dp,
            trackColor = Color.Transparent,
        )
        Text(
            text = label,
            fontSize = AppType.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Records the observed standby state in the first-seen prefs and shows the
 * milestone banner until the user dismisses it.
 */
@Composable
internal fun DecentralizationMilestone(
    status: CellFailover.CutoverStatus?,
    now: Long = System.currentTimeMillis(),
) {
    val context = LocalContext.current
    // A null status never equals STANDBY, so standby stays false until a status with that state
    // arrives.
    val standby = status?.dropletState ==
        CellFailover.DropletState.STANDBY
    // Both prefs are read only on first composition. After that, firstSeen changes only through
    // record in the effect below, and dismissed only through the close callback.
    val firstSeen = remember { mutableStateOf(DecentralizationPrefs.firstSeen(context)) }
    val dismissed = remember { mutableStateOf(DecentralizationPrefs.dismissed(context)) }
    // Keyed by standby, so record runs once on entry and again whenever standby flips. It uses the
    // now captured when the effect launched, and its return value replaces firstSeen.
    androidx.compose.runtime.LaunchedEffect(standby) {
        firstSeen.value = DecentralizationPrefs.record(context, standby, now)
    }
    // The show decision is delegated entirely to Decentralization.showBanner, which gets the three
    // current values.
    val show = Decentralization.showBanner(standby, firstSeen.value, dismissed.value)
    // onClose saves the dismissal first, then flips the local flag, so the banner hides in the
    // same recomposition without reading prefs again.
    MilestoneBanner(
        visible = show,
        firstSeen = firstSeen.value,
        now = now,
        onClose = {
            DecentralizationPrefs.dismiss(context)
            dismissed.value = true
        },
    )
}

/** Milestone banner, shown while visible and `firstSeen` is known. */
@Composable
internal fun MilestoneBanner(
    visible: Boolean,
    firstSeen: Long?,
    now: Long,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The banner stays hidden while firstSeen is null, even when visible is true.
    AnimatedVisibility(visible = visible && firstSeen != null) {
        // During the exit animation the content stays composed, so firstSeen may already be null.
        // The now fallback keeps the call well-typed then. The memo is keyed on both values, so
        // the text follows a new now.
        val text = remember(firstSeen, now) {
            // The first-seen timestamp is formatted with the device's medium date format for the
            // current context.
            Decentralization.bannerText(firstSeen ?: now, now, context) { ms ->
                DateFormat.getMediumDateFormat(context).format(java.util.Date(ms))
            }
        }
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "\u2726",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = AppType.bodyLarge,
                )
                Spacer(Modifier.width(8.dp))
                // The weighted text fills the space between the leading glyph and the close
                // button, and wraps there instead of pushing the button off.
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = AppType.bodySmall,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 10.dp),
                )
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = stringResource(R.string.cell_dec_banner_close),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
    }
}
