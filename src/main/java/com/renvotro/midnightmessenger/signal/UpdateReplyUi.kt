package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.Quote
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.signalpilot.UpdateReplies
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.ArtText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The quoted-original block drawn on story-reply bubbles. A quote on an update reply has no
 * author line — just a heading ("You replied to their update") over the quoted text, led by the
 * update's thumbnail when the original is still around, or the placeholder when it's gone. The
 * body sits on a faint translucent surface.
 */
@Composable
fun UpdateReplyQuote(entry: ChatEntry, quote: Quote) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // A null entry text is passed as an empty string.
    val heading = UpdateReplies.heading(entry.outgoing, entry.text ?: "")
    val headingText = stringResource(
        when (heading) {
            UpdateReplies.Heading.YOU_REPLIED -> R.string.grp_you_replied_update
            UpdateReplies.Heading.YOU_REACTED -> R.string.grp_you_reacted_update
            UpdateReplies.Heading.THEY_REPLIED -> R.string.grp_replied_your_update
            UpdateReplies.Heading.THEY_REACTED -> R.string.grp_reacted_your_update
        },
    )
    // Resolve the update by its own timestamp — and never fall back to another update by the
    // same author. If the original is gone, say so plainly instead of borrowing a neighbour's.
    val story = remember(quote.author, quote.sentAt) {
        // Matches author and sentAt exactly, so a deleted update leaves story null rather than
        // picking up another update by the same author.
        SignalMessaging.stories().firstOrNull { it.author == quote.author && it.sentAt == quote.sentAt }
    }
    val snippet = UpdateReplies.body(quote.snippet, "Original message not available")
        ?: stringResource(if (story == null) R.string.grp_update_ended else R.string.grp_update)
    // Keyed like story, so a different quote starts with no thumbnail instead of showing the
    // previous one.
    val thumb = remember(quote.author, quote.sentAt) { mutableStateOf<Bitmap?>(null) }
    // Only image updates have a picture to decode; a text update keeps its text, and a video
    // update its play icon.
    LaunchedEffect(story?.id) {
        val s = story
        // Text and video updates return early, so photo can only become non-null for an image
        // update, and the when below never has to choose between a photo and words.
        if (s == null || s.text != null || s.mime?.startsWith("video/") == true) return@LaunchedEffect
        val bytes = s.jpeg
            ?: s.attachmentId?.let { SignalMessaging.attachmentBytes(context, it) }
            ?: return@LaunchedEffect
        // Decoding runs on Dispatchers.Default to keep it off the main thread.
        thumb.value = withContext(Dispatchers.Default) { MediaEditorExport.decodePhoto(bytes, 160) }
    }
    val faint = cs.surface.copy(alpha = 0.6f)
    Surface(
        modifier = Modifier.padding(bottom = 4.dp).clearAndSetSemantics {
            contentDescription = "$headingText: $snippet"
        },
        shape = RoundedCornerShape(8.dp),
        color = faint,
    ) {
        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The original update's thumbnail leads the quote. A text update leads with its own
            // words in the style that drew it.
            val photo = thumb.value
            val words = story?.text
            val box = Modifier.size(width = 36.dp, height = 48.dp).clip(RoundedCornerShape(6.dp))
            when {
                photo != null -> Image(
                    bitmap = photo.asImageBitmap(),
                    contentDescription = null,
                    modifier = box,
                    contentScale = ContentScale.Crop,
                )
                story != null && words != null -> Box(
                    modifier = box.background(storyBackground(story.background, story.background2, drift = false)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        words,
                        color = storyTextColor(story.textColor),
                        fontSize = ArtText.size(6f),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(2.dp),
                    )
                }
                story?.mime?.startsWith("video/") == true -> Box(
                    modifier = box.background(cs.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.PlayArrow, null,
                        modifier = Modifier.size(16.dp),
                        tint = cs.onSurfaceVariant,
                    )
                }
            }
            // The gap follows whether the story exists, not whether a thumbnail is drawn, so the
            // text column stays where it is while a photo is still decoding.
            if (story != null) Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    headingText,
                    color = cs.primary,
                    fontSize = AppType.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(snippet, fontSize = AppType.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
