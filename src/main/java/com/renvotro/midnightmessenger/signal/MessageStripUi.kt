/*
 * Shows a popup strip of reaction emoji and message actions over a chat bubble, and runs the
 * chosen action either on a tap or when a sliding finger lifts. MessageStripPopup builds its slot
 * list from MessageStrip and records each cell's screen rect into a shared list.
 * MessageStrip.slotAt reads that list to find the slot under the finger carried by StripSlide. The
 * strip stays at offset zero and invisible until the popup origin, popup size and strip size are
 * all measured; it is then placed beside the bubble and faded in. copyableText decides whether a
 * copy slot exists, and screenRect supplies the rects that the hit testing uses.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.MessageStrip
import com.renvotro.midnightmessenger.ui.MessageStrip.Slot
import kotlin.math.roundToInt
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection

/** The row's body text when it can be copied, else null. */
fun copyableText(entry: ChatEntry): String? {
    // A timed letter counts as sealed only while it is unopened, and sealed text is never offered
    // for copying.
    val sealed = entry.sealedUntil != null && !entry.letterOpened
    val text = entry.text
    // takeIf gives null as soon as any condition fails, so a blank text, a view-once message or
    // one carrying a sticker, poll or payment yields null even when text is set.
    return text?.takeIf {
        it.isNotBlank() && entry.isMessage && !entry.isViewOnce && !sealed &&
            entry.sticker == null && entry.poll == null && entry.payment == null
    }
}

/** This node's bounds in screen coordinates, or null when they can't be read. */
fun LayoutCoordinates.screenRect(): Rect? = try {
    // Any throwable from the conversion becomes null, and callers then treat the node as not yet
    // measured.
    val p = localToScreen(Offset.Zero)
    Rect(p, Size(size.width.toFloat(), size.height.toFloat()))
} catch (e: Throwable) {
    null
}

/** The action strip for one message: reactions and actions, driven by [slide]. */
@Composable
fun MessageStripPopup(
    entry: ChatEntry,
    bubble: Rect?,
    slide: StripSlide,
    notSent: Boolean,
    onReply: (() -> Unit)?,
    onReact: (String?) -> Unit,
    onResend: () -> Unit,
    onDelete: () -> Unit,
    onMore: () -> Unit,
    onClose: () -> Unit,
) {
    val c = CherAmi.colors
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val haptic = rememberAppHaptic()
    // mine is the emoji this user has already placed on the message. It is null when there is no
    // id or no reaction, and it decides whether a reaction slot adds or removes.
    val myId = SignalMessaging.myId()
    val mine = myId?.let { entry.reactions[it] }

    // Remembered without keys, so the emoji order stays fixed for the popup's lifetime even after
    // QuickReactions.remember records a new choice. The index of each REACT slot points into this
    // list.
    val emoji = remember {
        MessageStrip.reactions(
            QuickReactions.lastUsed(ctx),
            QuickReactions.recent(ctx),
            ChatPayload.BASE_REACTIONS,
        )
    }
    val copyText = copyableText(entry)
    // Only these three booleans are keys. Other entry fields read inside, such as isViewOnce and
    // canSendAgain, are re-read only when one of the keys changes.
    val slots = remember(copyText != null, notSent, onReply != null) {
        MessageStrip.slots(
            onReply != null && !entry.isViewOnce,
            copyText != null,
            notSent,
            notSent && SignalMessaging.canSendAgain(entry),
        )
    }
    // The width is in dp, so MessageStrip.rows decides the row count from dp and not from pixels.
    val width = LocalConfiguration.current.screenWidthDp
    // How many rows the strip needs at this screen width.
    val rows = MessageStrip.rows(slots.size, width)

    // Slot geometry in screen coordinates, measured as the cells lay out.
    val boxes = remember(slots) { mutableStateListOf<MessageStrip.Box?>().apply { repeat(slots.size) { add(null) } } }
    var popupOrigin by remember { mutableStateOf<Offset?>(null) }
    var popupSize by remember { mutableStateOf(IntSize.Zero) }
    var stripSize by remember { mutableStateOf(IntSize.Zero) }

    // Fades the scrim and the strip in.
    val entrance = remember { Animatable(0f) }

    // Read here because stringResource can only run during composition; the effect and the click
    // lambdas use this value.
    val copied = stringResource(R.string.action_copied)

    // Tick when the finger moves onto a slot, and note that it has crossed one.
    val lit = slide.finger?.let { MessageStrip.slotAt(it.x, it.y, boxes.map { b -> b ?: Unmeasured }) }
    var wasOver by remember { mutableStateOf(false) }
    // Keyed on lit, so the haptic fires once per move onto a new slot and not on every finger
    // movement.
    LaunchedEffect(lit) {
        if (lit != null) {
            wasOver = true
            haptic(AppHaptic.SELECT)
        }
    }

    // When the finger lifts, fire the slot under it; off the strip, close only
    // if the finger had crossed onto a slot before.
    LaunchedEffect(slide.released) {
        // The effect reruns whenever released changes; a value of zero means there is no release
        // to handle, as on first composition.
        if (slide.released == 0) return@LaunchedEffect
        // The slot is found before slide.reset() is called, using the last finger position.
        val at = slide.finger?.let { MessageStrip.slotAt(it.x, it.y, boxes.map { b -> b ?: Unmeasured }) }
        slide.reset()
        if (at == null) {
            if (wasOver) onClose()
            return@LaunchedEffect
        }
        // Each slot is a pair of its kind and an index; for REACT the index selects the emoji.
        val (slot, index) = slots[at]
        when (slot) {
            Slot.REPLY -> onReply?.invoke()
            Slot.REACT -> emoji.getOrNull(index)?.let { code ->
                haptic(AppHaptic.SELECT)
                // Picking the emoji already placed sends null, which removes it, and does not
                // record it as used; any other emoji is recorded and then sent.
                if (code != mine) QuickReactions.remember(ctx, code)
                onReact(if (code == mine) null else code)
            }
            Slot.COPY -> copyText?.let { text ->
                ctx.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(copied, text))
                Toast.makeText(ctx, copied, Toast.LENGTH_SHORT).show()
            }
            Slot.RESEND -> onResend()
            Slot.DELETE -> onDelete()
            // MORE closes first and then calls onMore, returning so that onClose below does not
            // run a second time.
            Slot.MORE -> { onClose(); onMore(); return@LaunchedEffect }
        }
        onClose()
    }

    // FullWindow pins the popup to the window origin. A click outside or a back press reaches
    // onClose.
    Popup(
        popupPositionProvider = FullWindow,
        onDismissRequest = onClose,
        properties = PopupProperties(
            focusable = true,
            dismissOnClickOutside = true,
            securePolicy = appSecurePolicy(),
        ),
    ) {
        val measured = popupOrigin
        // Until all three sizes are known the offset stays zero and the strip alpha stays zero, so
        // the strip never shows at the top-left corner.
        val ready = measured != null && stripSize != IntSize.Zero && popupSize != IntSize.Zero

        val gap = with(density) { 12.dp.toPx() }
        // The navigation bar height in pixels is added to the gap to form the bottom margin passed
        // to MessageStrip.top.
        val bottom = WindowInsets.navigationBars.getBottom(density)

        // Place the strip against the bubble, in popup coordinates; without a
        // bubble, against a line at 60% of the popup height.
        val offset = if (ready) {
            // The bubble comes in screen coordinates, and subtracting the popup origin moves it
            // into popup coordinates: a bubble top at 500 with an origin y of 24 becomes 476. With
            // no bubble, the fallback is a zero-height line; for a 2000 px popup it sits at y
            // 1200.
            val anchoring = bubble?.translate(-measured!!.x, -measured.y)
                ?: Rect(0f, popupSize.height * 0.6f, popupSize.width.toFloat(), popupSize.height * 0.6f)
            IntOffset(
                MessageStrip.left(
                    anchoring.left, anchoring.right, entry.outgoing,
                    stripSize.width.toFloat(), popupSize.width.toFloat(), gap,
                ).roundToInt(),
                MessageStrip.top(
                    anchoring.top, anchoring.bottom,
                    stripSize.height.toFloat(), popupSize.height.toFloat(),
                    with(density) { 8.dp.toPx() }, bottom + gap,
                ).roundToInt(),
            )
        } else IntOffset.Zero

        // Fades to 1 once ready. If a measurement drops back to unset, the alpha snaps to 0 and
        // the fade runs again next time.
        LaunchedEffect(ready) {
            if (ready) entrance.animateTo(1f) else entrance.snapTo(0f)
        }

        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // A failed conversion leaves the origin null, which keeps ready false.
                    popupOrigin = runCatching { it.localToScreen(Offset.Zero) }.getOrNull()
                    popupSize = it.size
                }
                // A dimming scrim; a tap off the strip closes it.
                .background(Color.Black.copy(alpha = entrance.value * 0.25f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onClose() },
                ),
        ) {
                Surface(
                    Modifier
                        .offset { offset }
                        .graphicsLayer { alpha = if (ready) entrance.value else 0f }
                        .onGloballyPositioned { stripSize = it.size },
                    shape = RoundedCornerShape(28.dp),
                    color = c.surface,
                    shadowElevation = 6.dp,
                ) {
                    @Composable
                    fun cell(index: Int) {
                        val (slot, n) = slots[index]
                        val (label, glyph) = when (slot) {
                            Slot.REPLY -> stringResource(R.string.chat_actions_reply) to null
                            Slot.REACT -> {
                                val code = emoji.getOrNull(n)
                                // Placed is true when this emoji is the user's current reaction,
                                // which chooses the remove label.
                                val placed = code == mine
                                (if (code == null) ""
                                 else if (placed) stringResource(R.string.chat_react_remove, code)
                                 else stringResource(R.string.chat_react_with, code)) to code
                            }
                            Slot.COPY -> stringResource(R.string.action_copy) to null
                            Slot.RESEND -> stringResource(R.string.retry_send_again) to null
                            Slot.DELETE -> stringResource(R.string.retry_delete_for_me) to null
                            Slot.MORE -> stringResource(R.string.action_more) to null
                        }
                        val active = lit == index
                        Box(
                            Modifier
                                .size(width = 48.dp, height = 56.dp)
                                .onGloballyPositioned {
                                    // Every layout pass rewrites this slot's rect for slotAt. A
                                    // failed read keeps whatever rect was recorded before.
                                    it.screenRect()?.let { r ->
                                        boxes[index] = MessageStrip.Box(r.left, r.top, r.right, r.bottom)
                                    }
                                }
                                .graphicsLayer {
                                    var s = 1f
                                    // The lit cell grows by 18%. This layer comes after
                                    // onGloballyPositioned, so the rect recorded above is the
                                    // unscaled one.
                                    if (active) s = 1.18f   // the finger is on it
                                    scaleX = s; scaleY = s
                                }
                                .background(
                                    when {
                                        active -> c.raised
                                        // The user's current reaction stays highlighted even when
                                        // the finger is elsewhere.
                                        slot == Slot.REACT && emoji.getOrNull(n) == mine -> c.raised
                                        else -> Color.Transparent
                                    },
                                    RoundedCornerShape(24.dp),
                                )
                                .clickable(
                                    onClickLabel = label,
                                    role = Role.Button,
                                ) {
                                    // This tap path repeats the release handling in the effect
                                    // above, so a change to one needs the same change in the
                                    // other.
                                    when (slot) {
                                        Slot.REPLY -> onReply?.invoke()
                                        Slot.REACT -> emoji.getOrNull(n)?.let { code ->
                                            haptic(AppHaptic.SELECT)
                                            if (code != mine) QuickReactions.remember(ctx, code)
                                            onReact(if (code == mine) null else code)
                                        }
                                        Slot.COPY -> copyText?.let { text ->
                                            ctx.getSystemService(ClipboardManager::class.java)
                                                ?.setPrimaryClip(ClipData.newPlainText(copied, text))
                                            Toast.makeText(ctx, copied, Toast.LENGTH_SHORT).show()
                                        }
                                        Slot.RESEND -> onResend()
                                        Slot.DELETE -> onDelete()
                                        // The same early return keeps onClose from running twice
                                        // for MORE.
                                        Slot.MORE -> { onClose(); onMore(); return@clickable }
                                    }
                                    onClose()
                                }
                                .semantics { contentDescription = label },
                            contentAlignment = Alignment.Center,
                        ) {
                            // A reaction slot whose index falls past the emoji list draws an empty
                            // cell with an empty label.
                            if (slot == Slot.REACT) {
                                if (glyph != null) {
                                    ReactionGlyph(glyph)
                                }
                            } else {
                                Icon(
                                    when (slot) {
                                        Slot.REPLY -> Icons.AutoMirrored.Filled.Reply
                                        Slot.COPY -> Icons.Filled.ContentCopy
                                        Slot.RESEND -> Icons.Filled.Refresh
                                        Slot.DELETE -> Icons.Filled.Delete
                                        else -> Icons.Filled.MoreHoriz
                                    },
                                    contentDescription = null,
                                    tint = if (slot == Slot.DELETE) c.error else c.text,
                                )
                            }
                        }
                    }

                    // Uses one row when MessageStrip.rows asks for one, or when there are no
                    // reaction slots to split off.
                    if (rows == 1 || slots.indexOfFirst { it.first == Slot.REACT } < 0) {
                        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            slots.indices.forEach { cell(it) }
                        }
                    } else {
                        // Two rows: reactions on top, actions beneath.
                        Column(
                            Modifier.padding(horizontal = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Filtering keeps each cell's original index in slots, so boxes
                                // and lit stay aligned in the two-row layout.
                                slots.indices.filter { slots[it].first == Slot.REACT }.forEach { cell(it) }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                slots.indices.filter { slots[it].first != Slot.REACT }.forEach { cell(it) }
                            }
                        }
                    }
                }
            }
    }
}

/** A slot not measured yet: it lies outside every window, so no finger is ever over it. */
private val Unmeasured = MessageStrip.Box(-1f, -1f, -1f, -1f)

/** Places the popup over the whole window, so the scrim covers it and offsets are window-based. */
private object FullWindow : PopupPositionProvider {
    // Ignores the anchor and the content size and always returns zero. The measured popupOrigin is
    // still subtracted instead of being assumed to be zero.
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
