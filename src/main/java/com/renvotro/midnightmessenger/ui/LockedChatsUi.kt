/*
 * Builds the Compose surfaces for locked chats: a lock/unlock button for one conversation, a
 * shortcut row, a folder header and status text helpers. The composables read one shared store
 * from AndroidLockedChats.get on the application context and collect its state flow into Compose
 * state. A recomposition follows every emission, so locked ids, ready and failed flags reach
 * labels, icons and enablement without extra wiring. LockChatAction writes through setLocked and
 * awaits the result. LockedChatsRow replays an animation whenever LockedChatsMotion.lockedPulse
 * changes. A reducedMotion flag swaps travel and rotation for plain fades or snaps.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidLockedChats
import com.renvotro.midnightmessenger.data.LockedChatsState
import kotlinx.coroutines.launch

/** The one handle Android screens use for the locked-chats set. */
@Composable
fun rememberLockedChats(): LockedChatsState {
    // The remember key is the application context, so the store lookup is not redone when the
    // local Context differs but the application stays the same.
    val context = LocalContext.current.applicationContext
    val store = remember(context) { AndroidLockedChats.get(context) }
    // Reading value inside the composable subscribes the caller, so each new state recomposes it
    // with the latest snapshot.
    return store.state.collectAsState().value
}

/** User-facing status line for the locked-chats card. */
fun lockedChatsStatus(count: Int): String = when (count) {
    0 -> "None · long-press a chat to lock it"
    1 -> "1 chat hidden behind device unlock"
    else -> "$count chats hidden behind device unlock"
}

/** Context-aware variant for Compose surfaces. */
fun lockedChatsStatus(context: Context, count: Int): String = if (count == 0) {
    context.getString(R.string.chat_locked_status_none)
} else {
    context.resources.getQuantityString(com.renvotro.midnightmessenger.R.plurals.chat_locked_status, count, count)
}

/**
 * The lock/unlock action for a chat. Label and icon follow the chat's current
 * state; the row is disabled while a change is in flight or the set hasn't
 * loaded yet, and a failed change is reported below it.
 */
@Composable
fun LockChatAction(
    conversationId: String,
    enabled: Boolean = true,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val store = remember(appContext) { AndroidLockedChats.get(appContext) }
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on conversationId, so showing a different conversation resets the busy and failure
    // flags instead of carrying them over.
    var busy by remember(conversationId) { mutableStateOf(false) }
    // Set when the last change didn't take; surfaced below the choice so the
    // user never assumes a change that didn't happen.
    var lastChangeFailed by remember(conversationId) { mutableStateOf(false) }
    // Recomputed on each emission of the store state, so the label and icon flip once setLocked is
    // reflected there.
    val isLocked = conversationId in state.ids

    // busy is set before the coroutine starts, so the button disables in the same frame as the tap
    // and repeated taps cannot queue a second change.
    TextButton(
        onClick = {
            busy = true
            lastChangeFailed = false
            scope.launch {
                // The store applies the change to whatever is stored at tap time. isLocked, however,
                // is the value captured when this lambda was created.
                val changed = if (isLocked) {
                    // await suspends until the store reports a Boolean result; setLocked runs with
                    // the store's own timing, not on this frame.
                    store.setLocked(conversationId, false).await()
                } else {
                    store.setLocked(conversationId, true).await()
                }
                // busy is cleared before branching, so the button re-enables whether setLocked
                // reports a change or not.
                busy = false
                // onDone runs only on a reported change, so a caller that closes a sheet in onDone
                // leaves it open on failure and the error text stays visible.
                if (changed) {
                    onDone()
                } else {
                    lastChangeFailed = true
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && !busy && state.ready,
    ) {
        // The icon shows the action, not the state, so a locked chat displays the open padlock
        // next to the unlock label.
        Icon(
            if (isLocked) Icons.Filled.LockOpen else Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(if (isLocked) R.string.chat_locked_unlock_action else R.string.chat_locked_lock_action),
            modifier = Modifier.weight(1f),
        )
    }
    // The lock hint appears only while the chat is unlocked, alongside the lock label.
    if (!isLocked) {
        Text(
            stringResource(R.string.chat_locked_lock_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
    // failed is store-wide and comes from the shared state, unlike lastChangeFailed, which covers
    // only the last tap in this composable.
    if (state.failed) {
        Text(
            stringResource(R.string.chat_locked_store_failed),
            color = MaterialTheme.colorScheme.error,
            fontSize = AppType.labelMedium,
        )
    }
    if (lastChangeFailed) {
        Text(
            stringResource(R.string.chat_locked_change_failed),
            color = MaterialTheme.colorScheme.error,
            fontSize = AppType.labelMedium,
        )
    }
}

/**
 * The locked-chats shortcut row. When a chat is marked locked, the padlock
 * visibly flies up and lands inside the row.
 */
@Composable
fun LockedChatsRow(count: Int, reducedMotion: Boolean, onOpen: () -> Unit) {
    val pulse by LockedChatsMotion.lockedPulse.collectAsState()
    // seen starts at the current pulse, so the first composition does not animate; only a later
    // change to pulse plays the effect.
    var seen by remember { mutableIntStateOf(pulse) }
    val flight = remember { Animatable(1f) } // 0 → start of fly, 1 → landed
    val pop = remember { Animatable(1f) }
    val calm = remember { Animatable(1f) }
    // The effect restarts for each new pulse value, cancelling any animation still running; the
    // guard below skips the initial launch, where pulse equals seen.
    LaunchedEffect(pulse) {
        if (pulse == seen) return@LaunchedEffect
        seen = pulse
        if (reducedMotion) {
            // Readable degradation: plain opacity pulse, no travel or elastic pop.
            calm.snapTo(0.4f); calm.animateTo(1f, tween(300))
        } else {
            // animateTo suspends, so the flight runs its full 520 ms before the pop starts; the
            // padlock lands, then the resting circle bounces.
            flight.snapTo(0f); flight.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
            // A damping ratio of 0.5 lets the scale overshoot below 1 and settle, starting from
            // 1.35.
            pop.snapTo(1.35f); pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
        }
    }
    // Together with mergeDescendants below, screen readers announce the row as a single node with
    // this count-aware description; the icons carry no descriptions of their own.
    val locked = stringResource(com.renvotro.midnightmessenger.R.string.chat_locked_row_description, count)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = calm.value }
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) { contentDescription = locked },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32 dp box sets the layout size; the flying icon's scale and translation are
        // drawn in graphicsLayer, so the row does not resize during the flight.
        Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            // The flying padlock, riding above the resting one.
            if (flight.value < 1f) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier
                        .size(28.dp)
                        .graphicsLayer {
                            // For example, flight 0 gives an offset of 140 px down and 60 px
                            // right, scale 1.8 and full alpha; at 0.5 it is 70 px, 30 px, scale
                            // 1.3 and alpha 0.8; these graphicsLayer translations are in pixels.
                            val flying = 1f - flight.value
                            translationY = 140f * flying          // from below, up into the row
                            translationX = 60f * flying
                            scaleX = 1.8f - flight.value          // shrinks as it lands
                            scaleY = 1.8f - flight.value
                            alpha = 1f - flight.value * 0.6f
                        },
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            stringResource(R.string.chat_locked_title),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
        )
        Text(
            "$count",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
    }
}

/**
 * The locked-chats folder, opening as a sealed padlock card.
 */
@Composable
fun LockedChatsFolderHeader(
    count: Int,
    hideRow: Boolean,
    reducedMotion: Boolean,
    onHideRow: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Under reduced motion the padlock starts fully open, so no unfurl is shown.
    val open = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Keyed on Unit, this runs once when the header enters composition; a later change to
    // reducedMotion does not restart it.
    LaunchedEffect(Unit) {
        if (!reducedMotion) open.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
    }
    // Without reduced motion, visibility starts false and the effect below flips it after the
    // first composition, giving AnimatedVisibility a false-to-true change to animate; under
    // reduced motion it starts visible.
    var settingsShown by remember { mutableStateOf(reducedMotion) }
    LaunchedEffect(Unit) { settingsShown = true }

    AnimatedVisibility(
        visible = settingsShown,
        enter = if (reducedMotion) fadeIn(tween(200)) else fadeIn(tween(300)) + expandVertically(tween(400)),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                    // The padlock itself: switches to open halfway through the unfurl.
                    Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        // t drives icon choice, tilt and lift together; at t = 0.5 the icon
                        // switches to LockOpen with a tilt of -9 degrees and a lift of 3 px,
                        // ending at -18 degrees and 6 px.
                        val t = open.value
                        Icon(
                            if (t < 0.5f) Icons.Filled.Lock else Icons.Filled.LockOpen,
                            contentDescription = null,
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer {
                                    // Only the rotation is dropped under reduced motion; the lift
                                    // still applies, and with t fixed at 1 the icon sits 6 px
                                    // higher.
                                    rotationZ = if (reducedMotion) 0f else -18f * t
                                    translationY = -6f * t
                                },
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.chat_locked_title), fontWeight = FontWeight.SemiBold)
                        Text(
                            if (count == 0) {
                                stringResource(R.string.chat_locked_nothing)
                            } else {
                                pluralStringResource(R.plurals.chat_locked_hidden_count, count, count)
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.labelMedium,
                        )
                    }
                }
                Text(
                    stringResource(R.string.chat_locked_folder_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
                // Toggle for hiding the locked-chats shortcut row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.chat_locked_hide_row), fontSize = AppType.bodyMedium)
                        Text(
                            stringResource(R.string.chat_locked_hide_row_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.labelMedium,
                        )
                    }
                    // The switch is hoisted: it shows the caller's hideRow and reports the new
                    // value through onHideRow without storing it here, so it moves only after the
                    // caller passes the updated value back.
                    Switch(checked = hideRow, onCheckedChange = onHideRow)
                }
            }
        }
    }
}
