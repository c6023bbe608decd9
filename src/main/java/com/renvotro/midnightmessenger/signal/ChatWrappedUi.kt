/*
 * Builds and plays a full-screen recap story for one chat or group. ChatWrappedDialog works out
 * names and labels, then calls buildChatSlides on a background dispatcher. That function turns
 * each ChatEntry into a ChatWrapped.Msg with wrappedMsg, and ChatWrapped builds the stats and the
 * slides, or null when there is no recap. The dialog shows a spinner, then either NotEnoughYet or
 * WrappedPages. WrappedPages keeps a page index and a replay counter: a per-page timer and taps
 * move the index, and the last page shows Replay, Done and a Confetti burst keyed on the replay
 * counter.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.rememberDriftingHeaderBrush
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the recap slides for a chat or group from its conversation, or null when there
 * is nothing to recap. The start date is formatted for the device locale and senders
 * other than [me] are named by their contact title, falling back to [aMember].
 */
internal fun buildChatSlides(
    group: Boolean,
    groupId: String,
    chatId: String,
    me: String,
    name: String,
    words: ResourceWords,
    you: String,
    aMember: String,
): List<ChatWrapped.Slide>? {
    // The group flag picks the conversation source. Entries that wrappedMsg maps to null, which is
    // every entry whose kind is not 0, are dropped before the stats are built.
    val msgs = (if (group) SignalMessaging.groupConversation(groupId)
    else SignalMessaging.conversation(chatId))
        .mapNotNull { it.wrappedMsg(me) }
    // Stats use the device's zone and the current time. A null result returns null from this
    // function, and the dialog shows that as the not-enough page.
    val c = ChatWrapped.build(msgs, java.time.ZoneId.systemDefault(), System.currentTimeMillis())
        ?: return null
    // The first message time, c.firstAt, is formatted as a MEDIUM-style date in the default
    // locale.
    val shownSince = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
        .format(java.util.Date(c.firstAt))
    // The resolver maps an author id to a display name. The id equal to me gets the "you" label, a
    // known contact gets its title, and anyone else falls back to aMember.
    return ChatWrapped.slides(c, name, group, shownSince, words) { known ->
        if (known == me) you else SignalMessaging.contact(known)?.contactTitle(false) ?: aMember
    }
}

/** How long each page shows while the story plays itself out. */
private const val PAGE_MS = 4500L

/**
 * Render a decrypted entry into the shape the stats engine reads. Sealed letters never contribute
 * their text; media is identified only by role, not bytes.
 */
fun ChatEntry.wrappedMsg(me: String): ChatWrapped.Msg? {
    // Only kind-0 entries are counted, so every other kind of entry never reaches the stats.
    if (kind != 0) return null
    return ChatWrapped.Msg(
        at = at,
        mine = outgoing,
        author = author(me),
        text = if (isSealedLetter) null else text ?: caption,
        photo = imageJpeg != null || attachment?.mime?.startsWith("image/") == true,
        video = attachment?.isVideo == true,
        voice = attachment?.isAudio == true,
        sticker = sticker != null,
        reactions = reactions.values.toList(),
    )
}

/**
 * Full-screen modal story for one chat. The slides are rebuilt whenever the chat id changes.
 */
@Composable
fun ChatWrappedDialog(chatId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // For a chatId of "group:abc", isGroup is true and peerId is "abc". Without the prefix, peerId
    // equals chatId unchanged. peerId is passed to buildChatSlides as the group id and as the
    // title lookup key.
    val isGroup = chatId.startsWith("group:")
    val peerId = chatId.removePrefix("group:")
    var slides by remember { mutableStateOf<List<ChatWrapped.Slide>?>(null) }
    var notEnough by remember { mutableStateOf(false) }

    // Keyed on chatId, so a new chat cancels the running load and starts over with fresh slides.
    LaunchedEffect(chatId) {
        // Names and labels are resolved on the calling thread; only the build moves to a
        // background dispatcher.
        val me = SignalMessaging.myAccountId().orEmpty()
        val names = ResourceWords(context.resources)
        val title = if (isGroup)
            SignalMessaging.group(peerId)
                ?.name ?: context.getString(R.string.compose_wrapped_this_group)
        else
            SignalMessaging.contact(chatId)?.let {
                com.renvotro.midnightmessenger.signal.contactTitle(it, false)
            } ?: context.getString(R.string.compose_wrapped_your_friend)
        val mineLabel = context.getString(R.string.compose_you)
        val someone = context.getString(R.string.compose_wrapped_a_member)
        // The slides are built off the main thread; null means the chat is too short for a story.
        val computed = withContext(Dispatchers.Default) {
            buildChatSlides(isGroup, peerId, chatId, me, title, names, mineLabel, someone)
        }
        // Both values are set together. Before this line, both are at their start values and the
        // spinner shows. A null result leaves slides null and sets notEnough, which shows
        // NotEnoughYet.
        slides = computed; notEnough = computed == null
    }

    // The app's secure policy is passed to the dialog window. Turning off the platform default
    // width lets the story fill the screen.
    val secure = com.renvotro.midnightmessenger.ui.appSecurePolicy()
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = secure, usePlatformDefaultWidth = false,
        ),
    ) {
        com.renvotro.midnightmessenger.ui.ProtectDialogWindow()
        // Drifting gradient backdrop behind the story.
        Box(
            Modifier
                .fillMaxSize()
                .background(rememberDriftingHeaderBrush()),
        ) {
            // The order matters: loaded slides win, then the not-enough page, and otherwise the
            // loading spinner.
            if (slides != null) WrappedPages(slides!!, onClose)
            else if (notEnough) NotEnoughYet(onClose)
            else CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
    }
}

@Composable
private fun NotEnoughYet(onClose: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🌱", fontSize = AppType.displayLarge)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.compose_wrapped_growing),
            color = Color.White, fontSize = AppType.titleLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.compose_wrapped_after, 10),
            color = MidnightPalette.ice,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onClose, content = ComposableSingletons.okButtonLabel)
    }
}

@Composable
private fun WrappedPages(slides: List<ChatWrapped.Slide>, onClose: () -> Unit) {
    val reducedMotion = com.renvotro.midnightmessenger.ui.rememberReducedMotion()
    // index is the page on screen. replay is bumped only by the Replay button, so the per-page
    // timer and the confetti restart even when the index ends up the same.
    var index by remember { mutableIntStateOf(0) }
    var replay by remember { mutableIntStateOf(0) }
    // With a single slide, index 0 is already last, so no timer runs and the only segment is
    // filled at once.
    val last = index == slides.lastIndex
    // A fresh Animatable for each (index, replay) pair starts the current segment at 0 instead of
    // reusing the old page's progress.
    val progress = remember(index, replay) { Animatable(0f) }
    // One timer per slide: advancing or replaying swaps the key, which cancels the stale run.
    LaunchedEffect(index, replay) {
        // On a non-final page, the bar fills linearly over PAGE_MS (4500 ms) and the index then
        // advances. That changes this effect's key and starts the next page's timer. On the last
        // page, the bar snaps full and nothing advances.
        if (!last) {
            progress.animateTo(1f, tween(PAGE_MS.toInt(), easing = LinearEasing))
            index += 1
        } else {
            progress.snapTo(1f)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(slides.size) {
                detectTapGestures { offset ->
                    // Left third rewinds, everything else advances.
                    if (offset.x < size.width / 3f) {
                        if (index > 0) index -= 1
                    } else if (index < slides.lastIndex) {
                        index += 1
                    }
                }
            },
    ) {
        // Confetti fires only on the final page and is skipped under reduced motion.
        if (last && !reducedMotion) Confetti(replay)

        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)) {
            // One row: the segmented progress bar takes the width, close sits at the end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Example: with index 2, segments 0 and 1 are full, segment 2 tracks progress,
                    // and later segments are empty.
                    slides.indices.forEach { i ->
                        val fill = when {
                            i < index -> 1f
                            i == index -> progress.value
                            else -> 0f
                        }
                        Box(
                            Modifier.weight(1f).height(4.dp)
                                .clip(CircleShape).background(Color.White.copy(alpha = 0.25f)),
                        ) { Box(Modifier.fillMaxWidth(fill).height(4.dp).background(Color.White)) }
                    }
                }
                IconButton(onClick = onClose) { closeIcon() }
            }

            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Moving forward, the new page slides in from a quarter width to the right, and
                // moving back from the left. Under reduced motion, both fades take zero time, so
                // pages swap instantly.
                AnimatedContent(
                    targetState = index,
                    transitionSpec = {
                        if (reducedMotion) fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                        else (fadeIn(tween(350)) +
                            slideInHorizontally(tween(350)) { w ->
                                if (targetState > initialState) w / 4 else -w / 4
                            } +
                            scaleIn(spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                                initialScale = 0.85f)) togetherWith fadeOut(tween(150))
                    },
                    label = "wrapped-page",
                ) { page -> SlideBody(slides[page], reducedMotion) }
            }

            if (!last) {
                Text(
                    stringResource(R.string.compose_wrapped_skip),
                    color = MidnightPalette.ice.copy(alpha = 0.7f),
                    fontSize = AppType.labelMedium,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
                )
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                ) {
                    // Replay jumps to page 0 and bumps replay. This rekeys the timer, and the next
                    // time the last page shows, Confetti gets a new round and seed.
                    OutlinedButton(onClick = { index = 0; replay += 1 }, content = ComposableSingletons.replayButtonLabel)
                    Button(onClick = onClose, content = ComposableSingletons.doneButtonLabel)
                }
            }
        }
    }
}

@Composable
private fun SlideBody(slide: ChatWrapped.Slide, reducedMotion: Boolean) {
    // The emoji springs up from 30% size; under reduced motion it starts at full size.
    val value = remember(slide) { Animatable(if (reducedMotion) 1f else 0.3f) }
    LaunchedEffect(slide) {
        if (!reducedMotion) value.animateTo(1f, spring(dampingRatio = 0.2f, stiffness = 200f))
    }
    // One spoken sentence for the whole slide, announced politely.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
                // Title, big figure and line are joined with ". " into one description. Because of
                // the merged semantics, a screen reader hears the slide as a single announcement.
                contentDescription = "${slide.title}. ${slide.big}. ${slide.line}"
            },
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(140.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(140.dp).clip(CircleShape)
                    .background(MidnightPalette.glow.copy(alpha = 0.25f)),
            )
            // The font size scales from 72 × 0.3 = 21.6 sp up to 72 sp. A damping ratio of 0.2
            // makes it overshoot and bounce before settling.
            Text(slide.emoji, fontSize = (72 * value.value).sp)
        }
        Text(
            slide.title,
            color = MidnightPalette.ice,
            fontSize = AppType.titleMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Text(
            slide.big,
            color = Color.White,
            fontSize = AppType.displayMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 50.sp,
        )
        Text(
            slide.line,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = AppType.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/** Deterministic confetti burst, reseeded each round; no bitmap, no library. */
@Composable
private fun Confetti(round: Int) {
    // t runs from 0 to 1 over 2600 ms and drives position, fall and fade of every particle.
    val t = remember(round) { Animatable(0f) }
    LaunchedEffect(round) { t.animateTo(1f, tween(2600, easing = LinearEasing)) }
    val colors = remember {
        listOf(
            Color(0xFFF472B6), Color(0xFFFBBF24), Color(0xFF34D399),
            Color(0xFF60A5FA), Color(0xFFA78BFA), Color.White,
        )
    }
    val particles = remember(round) {
        // The seed depends only on round: round 0 gives 17 and round 1 gives 7936. The same round
        // always gives the same layout.
        val rng = Random(round * 7_919 + 17)
        List(70) {
            // Each particle holds an angle in [0, 2π), a speed factor in [0.35, 1.0) and an index
            // into colors.
            Triple(rng.nextFloat() * 2f * 3.1415927f, rng.nextFloat() * 0.65f + 0.35f, rng.nextInt(colors.size))
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        val p = t.value
        // Once the burst has finished, nothing is drawn, so the canvas stays empty until a new
        // round.
        if (p >= 1f) return@Canvas
        // The burst starts at the horizontal center, 38% down the canvas.
        val origin = Offset(size.width / 2f, size.height * 0.38f)
        particles.forEachIndexed { i, (angle, speed, colorIndex) ->
            val dist = size.minDimension * 0.75f * speed * p
            val gravity = size.height * 0.45f * p * p
            val x = origin.x + cos(angle) * dist
            val y = origin.y + sin(angle) * dist + gravity
            // Even-indexed particles are 14 px wide and odd ones 9 px, each 0.6 times as tall as
            // wide. Alpha 1−p fades every particle out as the burst ends.
            val w = if (i % 2 == 0) 14f else 9f
            drawRect(
                color = colors[colorIndex].copy(alpha = 1f - p),
                topLeft = Offset(x, y), size = Size(w, 0.6f * w),
            )
        }
    }
}
