/*
 * Builds the privacy-tricks settings screen. A stateful entry point reads the toggles from
 * PrivacyTricksStore and passes them, with write-back callbacks, into a stateless content
 * composable that lays out four explanatory cards. Each card draws a looping Canvas scene driven
 * by one progress value t in [0,1]. That value comes from an infinite transition or, when motion
 * is reduced, from a fixed frame in STILL. Cover-traffic values are re-read whenever
 * PrivacyTricksStore.changed emits, while delay-sends and undo-send keep local state that the
 * switches update directly.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CoverTraffic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.CherAmiColors
import com.renvotro.midnightmessenger.ui.SealColors
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import com.renvotro.midnightmessenger.ui.settingHelpHold
import com.renvotro.midnightmessenger.ui.SettingHelpButton
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.foundation.layout.RowScope
import android.content.Context

/**
 * This overload draws no UI; it only starts SignalMessaging.load, and the effect runs again only
 * if the LocalContext instance changes.
 */
@Composable
fun PrivacyTricksScreen() {
    val context = LocalContext.current

    LaunchedEffect(context) {
        // Prefer the application context so the account outlives this screen.
        SignalMessaging.load(context.applicationContext ?: context)
    }
}

/**
 * Stateful wrapper that owns every store read and write, so PrivacyTricksContent receives plain
 * values and callbacks and can be composed without the store.
 */
@Composable
fun PrivacyTricksScreen(onBack: () -> Unit, onOpenMesh: () -> Unit, modifier: Modifier = Modifier, focus: String? = null) {
    // System back calls the same onBack as the top-bar arrow, so both exits behave alike.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // rev serves only as a remember key: each new value from changed makes the three cover reads
    // below run again.
    val rev by PrivacyTricksStore.changed.collectAsState()
    // Not keyed on rev, so it is read once when this state is first remembered and afterwards
    // changes only through this screen's own onDelay.
    var delay by remember { mutableStateOf(PrivacyTricksStore.delaySends(context)) }
    // onCover writes only to the store and keeps no local state, so any change shown in the cover
    // switch must arrive through a new rev.
    val cover = remember(rev) { PrivacyTricksStore.cover(context) }
    val coverMobile = remember(rev) { PrivacyTricksStore.coverMobileData(context) }
    val coverUnsupported = remember(rev) { PrivacyTricksStore.coverUnsupported(context) }
    // onDelay first sets local state so the switch flips at once, then persists the value, then
    // launches syncDelaySends on SignalMessaging.background rather than a composition scope;
    // persisting comes before the launch so the sync sees the new setting.
    PrivacyTricksContent(
        delayOn = delay,
        coverOn = cover,
        coverMobile = coverMobile,
        coverUnsupported = coverUnsupported,
        onDelay = { on -> delay = on; PrivacyTricksStore.setDelaySends(context, on); SignalMessaging.background.launch { syncDelaySends(context) } },
        onCover = { on -> PrivacyTricksStore.setCover(context, on) },
        onCoverMobile = { on -> PrivacyTricksStore.setCoverMobileData(context, on) },
        onBack = onBack, onOpenMesh = onOpenMesh, modifier = modifier, focus = focus,
    )
}

/**
 * Stateless layout. A null reducedMotion falls back to rememberReducedMotion(); passing true makes
 * every card hold its STILL frame.
 */
@Composable
fun PrivacyTricksContent(
    delayOn: Boolean, coverOn: Boolean, coverMobile: Boolean, coverUnsupported: Boolean,
    onDelay: (Boolean) -> Unit, onCover: (Boolean) -> Unit, onCoverMobile: (Boolean) -> Unit,
    onBack: () -> Unit, onOpenMesh: () -> Unit,
    modifier: Modifier = Modifier, focus: String? = null, reducedMotion: Boolean? = null,
) {
    val cs = MaterialTheme.colorScheme
    val reduced = reducedMotion ?: rememberReducedMotion()
    // Only the cover and mesh cards get a requester; the padding and jitter cards cannot be
    // focused.
    val meshBring = remember { BringIntoViewRequester() }
    val coverBring = remember { BringIntoViewRequester() }
    // Keyed on focus, so it runs on first composition and again whenever focus changes; null or
    // any string other than "mesh" or "cover" does nothing, and bringIntoView asks the scrolling
    // column to reveal the card.
    LaunchedEffect(focus) {
        if (focus == "mesh") meshBring.bringIntoView() else if (focus == "cover") coverBring.bringIntoView()
    }
    // The title row sits outside the scrolling column, so the back button stays visible while the
    // cards scroll.
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { backIcon() }
            Text(stringResource(R.string.ptr_title), Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        }
        // verticalScroll comes before the padding modifiers, so the 16dp sides and the 32dp bottom
        // gap sit inside the scrolled content.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(stringResource(R.string.ptr_intro), color = cs.onSurfaceVariant, fontSize = AppType.bodyMedium)

            // No extra block is given here, so this card has no switch.
            TrickCard(TrickArt.PADDING, reduced,
                title = stringResource(R.string.ptr_pad_title), badge = stringResource(R.string.ptr_always_on),
                body = stringResource(R.string.ptr_pad_body),
                protects = stringResource(R.string.ptr_pad_protects), doesnt = stringResource(R.string.ptr_pad_doesnt))

            TrickCard(TrickArt.JITTER, reduced,
                title = stringResource(R.string.ptr_jit_title), badge = stringResource(R.string.ptr_on_by_default),
                body = stringResource(R.string.ptr_jit_body),
                protects = stringResource(R.string.ptr_jit_protects), doesnt = stringResource(R.string.ptr_jit_doesnt)) {
                // The switch reuses the card title as its label; helpKey links this row to the
                // help button and the long-press help.
                SwitchRow(stringResource(R.string.ptr_jit_title), delayOn, helpKey = "delay_sends", onChange = onDelay)
                Text(stringResource(R.string.ptr_jit_note), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
                Text(stringResource(R.string.ptr_jit_copies), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
                // UndoSendSwitch reads and writes its own store value, so this card needs no extra
                // parameters for it.
                UndoSendSwitch()
            }

            TrickCard(TrickArt.COVER, reduced,
                title = stringResource(R.string.ptr_cov_title), badge = stringResource(R.string.ptr_off_by_default),
                body = stringResource(R.string.ptr_cov_body),
                protects = stringResource(R.string.ptr_cov_protects), doesnt = stringResource(R.string.ptr_cov_doesnt),
                modifier = Modifier.bringIntoViewRequester(coverBring)) {
                SwitchRow(stringResource(R.string.ptr_cov_title), coverOn, helpKey = "cover_traffic", onChange = onCover)
                // The mobile-data row appears only while cover is on; hiding it writes nothing, so
                // its stored value is left as it was.
                if (coverOn) SwitchRow(stringResource(R.string.ptr_cov_mobile), coverMobile, onChange = onCoverMobile)
                // Both figures are formatted with one decimal in the default locale, so 12.34
                // shows as "12.3" or "12,3"; they fill the two format arguments of ptr_cov_data in
                // this order.
                val dailyMb = String.format(Locale.getDefault(), "%.1f", CoverTraffic.monthlyMegabytes(1.0))
                val monthlyMb = String.format(Locale.getDefault(), "%.1f", CoverTraffic.maxMonthlyMegabytes())
                Text(stringResource(R.string.ptr_cov_data, dailyMb, monthlyMb), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
                Text(stringResource(R.string.ptr_cov_sealed), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
                // The warning needs both conditions, so an unsupported device with cover off shows
                // nothing.
                if (coverOn && coverUnsupported) Text(stringResource(R.string.ptr_cov_unsupported), color = CherAmi.colors.warning, fontSize = AppType.labelMedium)
            }

            TrickCard(TrickArt.MESH, reduced,
                title = stringResource(R.string.ptr_mesh_title), badge = stringResource(R.string.ptr_mesh_badge),
                body = stringResource(R.string.ptr_mesh_body),
                protects = stringResource(R.string.ptr_mesh_protects), doesnt = stringResource(R.string.ptr_mesh_doesnt),
                modifier = Modifier.bringIntoViewRequester(meshBring)) {
                // This card has no toggle; the button only hands navigation back to the caller.
                OutlinedButton(onClick = onOpenMesh, modifier = Modifier.fillMaxWidth()) { meshButtonLabel() }
            }

            Text(stringResource(R.string.ptr_footer), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
        }
    }
}

@Composable
private fun SwitchRow(label: String, on: Boolean, helpKey: String? = null, onChange: (Boolean) -> Unit) {
    // Resolved from resources so the spoken on/off state is localised.
    val state = stringResource(if (on) R.string.state_on else R.string.state_off)
    // The Switch announces the row's label and a spoken on/off state.
    val a11y = if (helpKey != null) Modifier.settingHelpHold(helpKey).fillMaxWidth() else Modifier.fillMaxWidth()
    // A minimum height of 48dp keeps the whole row a usable touch target even with a one-line
    // label.
    Row(a11y.heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the free width, pushing the help button and the switch to
        // the end.
        Text(label, Modifier.weight(1f), fontWeight = FontWeight.Medium)
        if (helpKey != null) SettingHelpButton(helpKey)
        Switch(on, onCheckedChange = onChange, modifier = Modifier.semantics {
            contentDescription = label
            stateDescription = state
        })
    }
}

/** The undo-send toggle, kept in [PrivacyTricksStore]. */
@Composable
private fun UndoSendSwitch() {
    val context = LocalContext.current
    // Read once and then updated together with the store write, so the switch flips immediately
    // without waiting for any store notification.
    var on by remember { mutableStateOf(PrivacyTricksStore.undoSend(context)) }
    // Separates undo-send from the delay-sends text that comes before it in the same card.
    HorizontalDivider()
    SwitchRow(stringResource(R.string.undo_send_title), on, helpKey = "undo_send") { next ->
        on = next
        PrivacyTricksStore.setUndoSend(context, next)
    }
    Text(stringResource(R.string.undo_send_detail), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
}

/** One trick: looping animation + title + chip + body + Protects/Doesn't. Always-on cards have no switch. */
@Composable
private fun TrickCard(
    art: TrickArt, reduced: Boolean, title: String, badge: String, body: String, protects: String, doesnt: String,
    modifier: Modifier = Modifier, extra: @Composable () -> Unit = {},
) {
    val c = CherAmi.colors
    val cs = MaterialTheme.colorScheme
    // The card colour comes from CherAmi.colors.surface, while the text colours mix those palette
    // colours with MaterialTheme ones.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = c.surface, shadowElevation = 1.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TrickAnimation(art, reduced, c)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                // RoundedCornerShape(50) means 50 percent corners, which turns the badge into a
                // pill.
                Surface(shape = RoundedCornerShape(50), color = c.raised) {
                    Text(badge, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = c.muted, fontSize = AppType.labelMedium)
                }
            }
            Text(body, fontSize = AppType.bodyMedium)
            Text(stringResource(R.string.ptr_protects), color = c.success, fontSize = AppType.labelMedium, fontWeight = FontWeight.SemiBold)
            Text(protects, color = cs.onSurfaceVariant, fontSize = AppType.bodySmall)
            // What the trick does not protect against.
            Text(stringResource(R.string.ptr_doesnt), color = c.wax, fontSize = AppType.labelMedium, fontWeight = FontWeight.SemiBold)
            Text(doesnt, color = cs.onSurfaceVariant, fontSize = AppType.bodySmall)
            // Placed after the Protects and Doesn't text; the default empty lambda leaves
            // switchless cards ending there.
            extra()
        }
    }
}

/** The frame each scene holds when motion is reduced. */
private val STILL = mapOf(TrickArt.PADDING to 0.8f, TrickArt.JITTER to 0.6f, TrickArt.COVER to 0.55f, TrickArt.MESH to 0.7f)

/**
 * The four scenes on one clock with a full cycle of [LOOP_MS].  Mirrored horizontally in RTL.
 */
@Composable
private fun TrickAnimation(art: TrickArt, reduced: Boolean, c: com.renvotro.midnightmessenger.ui.CherAmiColors) {
    // Read here in composition because the Canvas draw block needs it to pick the mirror scale.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // getValue throws for a missing key, but STILL holds all four TrickArt values used below; on
    // the reduced path no transition is created at all.
    val progress = if (reduced) STILL.getValue(art) else {
        val inf = rememberInfiniteTransition(label = "privacy-trick")
        // Runs linearly from 0 to 1 over LOOP_MS (4000 ms) and Restart jumps straight back to 0,
        // so at 1000 ms t is 0.25.
        inf.animateFloat(0f, 1f,
            infiniteRepeatable(tween(LOOP_MS, easing = LinearEasing), RepeatMode.Restart), label = "privacy-trick-t").value
    }
    // clearAndSetSemantics with an empty block hides the drawing from accessibility services; the
    // card text carries the meaning.
    Canvas(Modifier.fillMaxWidth().height(96.dp).clearAndSetSemantics { }) {
        // scaleX of -1 about the centre mirrors each scene, so in RTL the sender sits on the right
        // and letters travel leftwards.
        withTransform({ scale(scaleX = if (rtl) -1f else 1f, scaleY = 1f, pivot = center) }) {
            when (art) {
                TrickArt.PADDING -> drawPadding(progress, c)
                TrickArt.JITTER -> drawJitter(progress, c)
                TrickArt.COVER -> drawCover(progress, c)
                TrickArt.MESH -> drawMesh(progress, c)
            }
        }
    }
}

// ── The scenes.  Each takes the loop position t ∈ [0,1] and draws one complete story. ──────────────

private fun ease(t: Float): Float { val x = t.coerceIn(0f, 1f); return x * x * (3f - 2f * x) }  // smooth-step

/** An envelope centred on [c]. */
private fun DrawScope.envelope(c: Offset, w: Float, h: Float, fill: Color, stroke: Color, alpha: Float = 1f) {
    // Converts the centre to a top-left corner, so callers position envelopes by their middle.
    val topLeft = Offset(c.x - w / 2, c.y - h / 2)
    // Alpha is applied by copying each colour, so one value fades the fill and both flap lines
    // together.
    drawRoundRect(fill.copy(alpha = alpha), topLeft, Size(w, h), CornerRadius(4.dp.toPx(), 4.dp.toPx()))
    // The flap: two lines from the top corners meeting just below the centre.
    drawLine(stroke.copy(alpha = alpha), topLeft, Offset(c.x, c.y + h * 0.05f), 1.2f.dp.toPx())
    // Mirror of the first flap line, from the top-right corner to the same point below the centre.
    drawLine(stroke.copy(alpha = alpha), Offset(topLeft.x + w, topLeft.y), Offset(c.x, c.y + h * 0.05f), 1.2f.dp.toPx())
}

/** Messages of different real sizes are padded up to one common size, then sealed. */
private fun DrawScope.drawPadding(t: Float, c: com.renvotro.midnightmessenger.ui.CherAmiColors) {
    val w = size.width; val h = size.height
    // Real message widths as fractions of maxW; the three rows show short, medium and long
    // messages.
    val real = listOf(0.12f, 0.45f, 0.80f)
    // Before 0.30 the clamp inside ease gives 0; at t = 0.40 the input is 0.25 and ease gives
    // 0.0625 × 2.5 ≈ 0.156.
    val grow = ease((t - 0.30f) / 0.40f)                 // padding grows between 0.30 and 0.70
    // Reaches 1 at t = 0.95, leaving the last 5 percent of the loop fully sealed.
    val sealed = ease((t - 0.75f) / 0.20f)               // the seal lands at the end
    val maxW = w * 0.80f
    real.forEachIndexed { i, r ->
        val yc = h * (0.22f + i * 0.28f)
        val x0 = w * 0.10f; val bh = h * 0.16f
        // With w = 300 px, maxW is 240 and the shortest bar is 28.8 px wide.
        val realW = maxW * r
        drawRoundRect(c.primary, Offset(x0, yc - bh / 2), Size(realW, bh), CornerRadius(bh / 2, bh / 2))
        // When fully grown, the padding fills the rest of maxW: 240 − 28.8 = 211.2 px, so all bars
        // end at the same x.
        val padW = (maxW - realW) * grow
        // Skips the dashed outline until it is over one pixel wide, so nothing is drawn while grow
        // is near 0.
        if (padW > 1f) {
            drawRoundRect(c.brass.copy(alpha = 0.6f), Offset(x0 + realW, yc - bh / 2), Size(padW, bh),
                CornerRadius(bh / 2, bh / 2), style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))))
        }
        // The shield extends 3dp beyond the full padded bar on every side; the seal dot sits on
        // its right edge.
        if (sealed > 0f) {
            drawRoundRect(SealColors.shieldTop.copy(alpha = 0.85f * sealed),
                Offset(x0 - 3.dp.toPx(), yc - bh / 2 - 3.dp.toPx()), Size(maxW + 6.dp.toPx(), bh + 6.dp.toPx()),
                CornerRadius(bh, bh))
            drawCircle(SealColors.seal.copy(alpha = sealed), radius = bh * 0.42f, center = Offset(x0 + maxW + 6.dp.toPx(), yc))
        }
    }
}

/** A send is held back at the sender for a while before it travels to the recipient. */
private fun DrawScope.drawJitter(t: Float, c: com.renvotro.midnightmessenger.ui.CherAmiColors) {
    val w = size.width; val h = size.height
    // Sender and loft share this line, and the envelope travels along it.
    val trackY = h * 0.55f
    val senderX = w * 0.14f; val recipientX = w * 0.86f
    // A 28 × 48 dp outline centred on senderX.
    drawRoundRect(c.primary, Offset(senderX - 14.dp.toPx(), trackY - 24.dp.toPx()), Size(28.dp.toPx(), 48.dp.toPx()),
        CornerRadius(6.dp.toPx()), style = Stroke(2.dp.toPx()))        // the sender
    drawLoft(Offset(recipientX, trackY), c)
    drawLine(c.hairline, Offset(w * 0.10f, h * 0.90f), Offset(w * 0.90f, h * 0.90f), 1.dp.toPx())
    // Phases of the loop: nothing moves before 0.10, the send is held from 0.10 to 0.38, and it
    // travels after 0.38.
    if (t > 0.10f) drawCircle(c.primary, 3.dp.toPx(), Offset(w * 0.18f, h * 0.90f))     // tick 1 on the timeline
    // 0.404w lies 0.224w after the first tick, marking how late the delayed send lands.
    if (t > 0.38f) drawCircle(c.brass, 3.dp.toPx(), Offset(w * 0.404f, h * 0.90f))     // the delayed send lands later
    // Hold the send, pulsing, then release it.
    if (t > 0.10f && t <= 0.38f) {
        // sin runs through 0.28 × 40 = 11.2 radians over the hold, about 1.8 pulses, and the
        // result stays in [0, 1].
        val pulse = 0.5f + 0.5f * kotlin.math.sin((t - 0.10f) * 40f)
        envelope(Offset(senderX, trackY), 20.dp.toPx(), 14.dp.toPx(), c.surface, c.primary)
        drawCircle(c.brass.copy(alpha = 0.25f * pulse), radius = 18.dp.toPx(), center = Offset(senderX, trackY))
        // Returning early keeps the travelling envelope from also being drawn during the hold.
        return
    }
    if (t > 0.38f) {
        // Travel completes at t = 0.83, since (0.83 − 0.38) / 0.45 = 1.
        val travel = ease((t - 0.38f) / 0.45f)
        val x = senderX + (recipientX - senderX) * travel
        // Negative because y grows downward, so the envelope lifts; the peak is 0.25h at travel
        // 0.5.
        val arc = -h * 0.25f * kotlin.math.sin(Math.PI.toFloat() * travel)
        // After arrival, the clamp inside ease keeps alpha at 1 until t = 0.85, then the envelope
        // fades to 0 at t = 1.
        envelope(Offset(x, trackY + arc), 20.dp.toPx(), 14.dp.toPx(), c.surface, c.primary,
            alpha = if (travel >= 1f) 1f - ease((t - 0.85f) / 0.15f) else 1f)
    }
}

/** The recipient glyph: a loft body, two roof lines and a dot. */
private fun DrawScope.drawLoft(c: Offset, cs: com.renvotro.midnightmessenger.ui.CherAmiColors) {
    // The body spans c.y − 0.6r to c.y + 0.8r; the roof peak is 1.2r above centre, and the eaves
    // overhang by 0.15r on each side.
    val r = 22.dp.toPx()
    drawRoundRect(cs.brass.copy(alpha = 0.20f), Offset(c.x - r, c.y - r * 0.6f), Size(r * 2, r * 1.4f), CornerRadius(4.dp.toPx()))
    drawLine(cs.brass, Offset(c.x - r * 1.15f, c.y - r * 0.6f), Offset(c.x, c.y - r * 1.2f), 2.dp.toPx())  // two roof lines
    drawLine(cs.brass, Offset(c.x + r * 1.15f, c.y - r * 0.6f), Offset(c.x, c.y - r * 1.2f), 2.dp.toPx())
    drawCircle(cs.primary, r * 0.28f, Offset(c.x, c.y + r * 0.1f))
}

/** Real letters and identical-looking decoys stream towards the loft. */
private fun DrawScope.drawCover(t: Float, c: com.renvotro.midnightmessenger.ui.CherAmiColors) {
    val w = size.width; val h = size.height
    // The loft sits at the end of the track, and envelopes stop 26dp short of it.
    val trackY = h * 0.60f
    val start = w * 0.08f; val end = w * 0.90f
    drawLoft(Offset(end, trackY), c)
    // An outlined oval with a filled dot at its centre, drawn above the track at 18 percent of the
    // height.
    drawOval(c.muted, Offset(w * 0.5f - 14.dp.toPx(), h * 0.18f - 7.dp.toPx()), Size(28.dp.toPx(), 14.dp.toPx()), style = Stroke(1.5.dp.toPx()))
    drawCircle(c.muted, radius = 3.5.dp.toPx(), center = Offset(w * 0.5f, h * 0.18f))
    // The true/false flags change only when each envelope fades; all five are drawn alike.
    listOf(false, true, true, false, true).forEachIndexed { i, isReal ->
        val phase = (t + i * 0.2f) % 1f
        val x = start + (end - start - 26.dp.toPx()) * phase
        // Real letters fade out on reaching the loft; decoys fade a little later.
        val alpha = when {
            // Real letters fade from phase 0.85; at 0.925 alpha is 0.5.
            isReal && phase > 0.85f -> 1f - (phase - 0.85f) / 0.15f
            // Decoys and late real letters land here; decoys start fading at 0.92, so at 0.96
            // alpha is 0.5.
            phase > 0.92f -> 1f - (phase - 0.92f) / 0.08f
            else -> 1f
        }
        // Coerced because the fade formulas can leave [0, 1] at the very ends of phase.
        envelope(Offset(x, trackY), 18.dp.toPx(), 12.dp.toPx(), c.surface, c.primary, alpha = alpha.coerceIn(0f, 1f))
    }
}

/** One letter hops stop to stop along a chain of devices. */
private fun DrawScope.drawMesh(t: Float, c: com.renvotro.midnightmessenger.ui.CherAmiColors) {
    val w = size.width; val h = size.height
    val routeY = h * 0.62f
    // Four stops give three hops, one per third of the loop.
    val stops = listOf(0.10f, 0.37f, 0.63f, 0.90f).map { it * w }
    // A cloud, struck through.
    drawCircle(c.muted.copy(alpha = 0.5f), radius = 8.dp.toPx(), center = Offset(w * 0.5f - 8.dp.toPx(), h * 0.16f))
    // Three overlapping muted circles form the cloud, and a diagonal wax-coloured line is drawn
    // across them.
    drawCircle(c.muted.copy(alpha = 0.5f), radius = 10.dp.toPx(), center = Offset(w * 0.5f, h * 0.16f))
    drawCircle(c.muted.copy(alpha = 0.5f), radius = 7.dp.toPx(), center = Offset(w * 0.5f + 10.dp.toPx(), h * 0.16f + 2.dp.toPx()))
    drawLine(c.wax, Offset(w * 0.5f - 22.dp.toPx(), h * 0.16f + 10.dp.toPx()), Offset(w * 0.5f + 22.dp.toPx(), h * 0.16f - 10.dp.toPx()), 2.dp.toPx())
    // The stops as outlines; the two ends in the primary colour.
    stops.forEachIndexed { i, x ->
        val rooted = i == 0 || i == stops.lastIndex
        // rooted marks the first and last stops, which use the primary colour.
        drawRoundRect(if (rooted) c.primary else c.muted, Offset(x - 10.dp.toPx(), routeY - 17.dp.toPx()),
            Size(20.dp.toPx(), 34.dp.toPx()), CornerRadius(4.dp.toPx()), style = Stroke(2.dp.toPx()))
    }
    for (i in 0 until stops.lastIndex) {
        val mx = (stops[i] + stops[i + 1]) / 2
        // With angles measured clockwise from three o'clock, a start of 200° and a sweep of 140°
        // give the upper arc; one arc is drawn per neighbouring pair, three in all.
        drawArc(c.airmail.copy(alpha = 0.35f), 200f, 140f, useCenter = false,
            topLeft = Offset(mx - 14.dp.toPx(), routeY - 30.dp.toPx()), size = Size(28.dp.toPx(), 28.dp.toPx()),
            style = Stroke(1.5.dp.toPx()))   // a faint arc between neighbouring stops
    }
    // The travelling letter, arcing stop to stop.
    val f = (t * 3f).coerceAtMost(2.999f)
    // At t = 0.5, f = 1.5, seg = 1 and within = ease(0.5) = 0.5, so the letter is midway between
    // stops 1 and 2.
    val seg = f.toInt(); val within = ease(f - seg)
    val x = stops[seg] + (stops[seg + 1] - stops[seg]) * within
    // The letter rides 24dp above the route and rises a further 0.18h at the middle of each hop.
    val y = routeY - 24.dp.toPx() - h * 0.18f * kotlin.math.sin(Math.PI.toFloat() * within)
    envelope(Offset(x, y), 16.dp.toPx(), 11.dp.toPx(), c.surface, c.primary)
    // The seal dot is drawn on the envelope's centre, so it moves with it.
    drawCircle(SealColors.seal, 2.5.dp.toPx(), Offset(x, y))
}

/** Length of one animation loop in milliseconds. */
private const val LOOP_MS = 4000

/** The mesh card's button label. */
private val meshButtonLabel: @Composable RowScope.() -> Unit = ComposableSingletons_PrivacyTricksUiKt.`lambda_2023380329`

/** Hands the delay-sends switch to the open account: every locked call takes the current setting. */
private suspend fun syncDelaySends(context: Context) {
    // The block is empty, so the call runs only for what locked itself does before and after its
    // block.
    SignalMessaging.locked(context) { }
}
