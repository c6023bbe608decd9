package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.signalpilot.UpdateReplies
import com.renvotro.midnightmessenger.ui.AppType
import java.io.File
import java.text.DateFormat
import java.util.Date

@Composable
private fun UpdateViewerContent(
    appear: Animatable<Float, AnimationVector1D>,
    dragY: Animatable<Float, AnimationVector1D>,
    item: StoryItem,
    items: List<StoryItem>,
    storyDescription: String,
    progressDescription: String,
    paused: MutableState<Boolean>,
    replyFocused: MutableState<Boolean>,
    status: MutableState<String?>,
    index: MutableIntState,
    progress: MutableFloatState,
    isVideo: Boolean,
    videoMs: MutableState<Long?>,
    holdVideo: Boolean,
    bitmap: MutableState<Bitmap?>,
    videoFile: MutableState<File?>,
    own: Boolean,
    highlight: Boolean,
    onProfile: Boolean,
    menuOpen: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    replyText: MutableState<String>,
    showRecipients: MutableState<Boolean>,
    onAddToHighlight: (() -> Unit)?,
    onProfileAction: () -> Unit,
    close: () -> Unit,
    sendReply: (name: String, text: String) -> Unit,
    storyGestures: PointerInputEventHandler,
    dismissGestures: PointerInputEventHandler,
    menuContent: @Composable ColumnScope.() -> Unit,
    addButtonContent: @Composable RowScope.() -> Unit,
    profileButtonContent: @Composable RowScope.() -> Unit,
) {
    // Back closes the viewer through the same callback as the close button.
    BackHandler { close() }
    val appearProgress = appear.value
    // The backdrop fades as the story is dragged down and while it appears. With appear 1 and a
    // 600 px drag, alpha is 1 - 600/1200 = 0.5. An upward drag would push the value past 1, so it
    // is clamped to 0..1.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = ((1f - dragY.value / 1200f) * appearProgress).coerceIn(0f, 1f)))
    ) {
        // The story gesture handler is keyed on the item id, so it restarts for each new story.
        // The dismiss handler is keyed on Unit, so it survives story changes.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Only downward drags move or shrink the card, so upward drags are clamped to
                    // 0. Scale grows from 0.92 at appear 0 to 1.0 at appear 1. A 300 px drag then
                    // multiplies it by 1 - 300/3000 = 0.9.
                    val drag = dragY.value.coerceAtLeast(0f)
                    translationY = drag
                    val scale = (0.08f * appearProgress + 0.92f) * (1f - drag / 3000f)
                    scaleX = scale
                    scaleY = scale
                    alpha = appearProgress
                }
                .clip(RoundedCornerShape(if (dragY.value > 1f) 24.dp else 0.dp))
                .background(
                    if (item.text != null)
                        storyBackground(item.background, item.background2, item.motion == "drift")
                    else
                        SolidColor(Color.Black)
                )
                .pointerInput(item.id, storyGestures)
                .pointerInput(Unit, dismissGestures)
                .semantics { contentDescription = storyDescription }
        ) {
            // The branch order sets the priority. Text stories win even if a bitmap is set, a
            // bitmap wins over video, and a video without a decrypted file shows a placeholder.
            // Anything else shows the opening text.
            when {
                // Text over 120 characters drops to the smaller titleLarge size so long posts fit
                // on screen.
                item.text != null -> Text(
                    item.text!!,
                    Modifier
                        .align(Alignment.Center)
                        .padding(28.dp),
                    color = storyTextColor(item.textColor),
                    fontSize = if (item.text!!.length > 120)
                        AppType.titleLarge
                    else
                        AppType.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily(item.font),
                    textAlign = TextAlign.Center
                )

                bitmap.value != null -> Image(
                    bitmap.value!!.asImageBitmap(),
                    contentDescription = item.caption
                        ?: stringResource(R.string.upd_update_photo),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

                // The factory runs when this branch first composes, so the VideoView keeps the
                // path of the file read at that point.
                isVideo && videoFile.value != null -> {
                    val file = videoFile.value!!
                    AndroidView(
                        factory = { ctx ->
                            val view = VideoView(ctx)
                            view.setVideoPath(file.path)
                            view.setOnPreparedListener { player ->
                                videoMs.value = player.duration.toLong()
                                // The real duration is published before playback starts, so the
                                // timer can use it instead of a fixed length.
                                view.start()
                            }
                            // Fall back to a fixed display time when the video can't be played
                            view.setOnErrorListener { _, _, _ ->
                                videoMs.value = 6000L
                                // Returning true marks the error as handled for the media player.
                                true
                            }
                            view
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            if (holdVideo) view.pause()
                            else if (videoMs.value != null && !view.isPlaying) view.start()
                        }
                    )
                }

                // The item is a video, but its file is not available yet.
                isVideo -> Text(
                    stringResource(R.string.upd_decrypting_video),
                    Modifier.align(Alignment.Center),
                    color = Color.White
                )

                else -> Text(
                    stringResource(R.string.upd_opening),
                    Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
        }

        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent)))
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .alpha(appearProgress)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = progressDescription },
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each story gets one segment, and the segments share the width equally.
                items.forEachIndexed { storyIndex, _ ->
                    LinearProgressIndicator(
                        // Finished segments are full, the current one follows the timer
                        progress = {
                            when {
                                // Stories before the current index show full, the current one
                                // shows the timer's progress, and later ones show empty.
                                storyIndex < index.intValue -> 1f
                                storyIndex == index.intValue -> progress.floatValue
                                else -> 0f
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.3f),
                        drawStopIndicator = {}
                    )
                }
            }
            Row(
                Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No avatar is drawn when the author has no matching contact. The spacer is still
                // added.
                contactOf(item.author)?.let { ContactAvatar(it, 34) }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (own) stringResource(R.string.upd_your_update) else nameOf(item.author),
                        color = Color.White,
                        fontSize = AppType.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // Integer division rounds down. 90 minutes left gives 1 hour, 59 minutes gives
                    // 0 and shows the under-an-hour text. An expired story clamps to 0 rather than
                    // going negative.
                    val hoursLeft = ((item.expiresAt - System.currentTimeMillis()) / 3_600_000L).coerceAtLeast(0L)
                    // Highlights show a medium date instead of the age and the expiry countdown.
                    // The profile suffix is only added for non-highlight stories.
                    Text(
                        if (highlight) stringResource(
                            R.string.upd_highlight_date,
                            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(item.sentAt))
                        )
                        else ago(item.sentAt) + " \u00b7 " + stringResource(
                            R.string.upd_gone_in,
                            if (hoursLeft < 1L) stringResource(R.string.upd_under_an_hour)
                            else stringResource(R.string.upd_hours_short, hoursLeft.toInt())
                        ) + if (onProfile) " \u00b7 " + stringResource(R.string.upd_on_your_profile) else "",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = AppType.labelMedium
                    )
                }
                // This label is shown whenever the paused state is set, whatever caused the pause.
                if (paused.value) Text(
                    stringResource(R.string.upd_paused),
                    Modifier.padding(end = 6.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = AppType.labelMedium
                )
                Box {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null, tint = Color.White)
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                        content = menuContent
                    )
                }
                IconButton(onClick = close) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                }
            }
        }

        // The bottom controls use IME padding so the reply field stays above the keyboard.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .navigationBarsPadding()
                .imePadding()
                .padding(12.dp)
                .alpha(appearProgress)
        ) {
            item.caption?.let {
                Text(
                    it,
                    Modifier.padding(bottom = 8.dp),
                    color = Color.White,
                    fontSize = AppType.bodyMedium
                )
            }
            // Other people's stories get reply controls. Own highlights get an audience footer.
            // Other own stories get the highlight, profile and recipient actions.
            if (!own) {
                val name = nameOf(item.author)
                // The reaction row is hidden while the reply field has focus, which leaves room
                // above the keyboard.
                if (!replyFocused.value) {
                    Row(
                        Modifier.padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Each reaction is sent as a reply to the author. It is disabled while a
                        // send is in progress. The 48 dp tap target wraps a 40 dp visible circle.
                        UpdateReplies.REACTIONS.forEach { reaction ->
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .clickable(
                                        enabled = !sending.value,
                                        onClickLabel = stringResource(R.string.upd_react, reaction)
                                    ) { sendReply(name, reaction) },
                                contentAlignment = Alignment.Center
                            ) {
                                Box(
                                    Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = 0.12f)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(reaction, fontSize = AppType.titleLarge)
                                }
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is capped at 1000 characters. It is trimmed when sent, from either the
                    // keyboard action or the button.
                    OutlinedTextField(
                        replyText.value,
                        { replyText.value = it.take(1000) },
                        Modifier
                            .weight(1f)
                            .onFocusChanged { replyFocused.value = it.isFocused },
                        textStyle = TextStyle(color = Color.White),
                        placeholder = {
                            Text(
                                stringResource(R.string.grp_reply_to_privately, name),
                                color = Color.White.copy(alpha = 0.7f),
                                maxLines = 1
                            )
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { sendReply(name, replyText.value.trim()) }),
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    // The button is enabled only for non-blank text while no send is in progress.
                    SendButton(
                        stringResource(R.string.action_send),
                        replyText.value.isNotBlank() && !sending.value,
                        { sendReply(name, replyText.value.trim()) }
                    )
                }
                // The privacy note gives way to the status line once a status message exists.
                if (status.value == null) Text(
                    stringResource(R.string.grp_reply_only_they_see),
                    Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = AppType.labelMedium
                )
            } else if (highlight) {
                // The footer names the audience that highlightAudience returns for this item.
                Text(
                    stringResource(
                        R.string.upd_highlight_footer,
                        audienceLabel(SignalMessaging.highlightAudience(item.id))
                    ),
                    Modifier.padding(vertical = 8.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = AppType.bodySmall
                )
            } else {
                // A null sentTo list shows the generic encrypted label instead of a recipient
                // count.
                val recipients = item.sentTo?.size
                // The add-to-highlight button appears only when a callback is supplied.
                onAddToHighlight?.let { onAdd ->
                    Button(
                        onClick = { onAdd() },
                        modifier = Modifier.padding(bottom = 4.dp),
                        content = addButtonContent
                    )
                }
                // The profile action is hidden when the story is already on the profile.
                if (!onProfile) TextButton(onClick = onProfileAction, content = profileButtonContent)
                TextButton(onClick = { showRecipients.value = true }) {
                    Text(
                        if (recipients != null)
                            pluralStringResource(R.plurals.upd_sent_to_count, recipients, recipients)
                        else
                            stringResource(R.string.upd_sent_encrypted),
                        color = Color.White
                    )
                }
            }
            // The status text is shown for own and other stories alike, below all other controls.
            status.value?.let {
                Text(it, color = Color.White, fontSize = AppType.labelMedium)
            }
        }
    }
}
