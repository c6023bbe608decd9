package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import java.util.Locale

/** Height of a community card's banner. */
internal val CARD_BANNER = 72.dp

/** Size of a community card's round picture, half of it over the banner's edge. */
internal val CARD_AVATAR = 56.dp

/** A soft grey block standing in for content that is still loading. */
@Composable
internal fun SkeletonBlock(modifier: Modifier, shape: Shape = RoundedCornerShape(6.dp)) {
    Box(modifier.clip(shape).background(MaterialTheme.colorScheme.surfaceVariant))
}

/** A community card while its listing loads: banner, picture and two lines. */
@Composable
internal fun CommunityCardSkeleton() {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        ComposableSingletonsCommunityProfileUiKt.`lambda$-2052795675`()
    }
}

/**
 * A community in the directory: banner strip, its picture, name with its marks (official, AI host,
 * adults only), a line about it, and the open/view button — locked (the age check first) when
 * [actionLocked].
 */
@Composable
internal fun DiscoverCard(
    handle: String,
    name: String,
    avatar: String?,
    official: Boolean,
    aiHost: Boolean,
    ageGated: Boolean,
    line: String?,
    actionLabel: String,
    actionLocked: Boolean,
    onClick: () -> Unit,
) {
    var picture by remember(avatar) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(avatar) {
        picture = avatar?.let { CommunityImageCache.load(it) }?.let { DecodedImages.decode(it, 256) }
    }
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable(onClick = onClick)) {
        Column {
            Box(Modifier.fillMaxWidth().height(CARD_BANNER).background(MaterialTheme.colorScheme.primaryContainer))
            Row(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.offset(y = -(CARD_AVATAR / 2)).size(CARD_AVATAR).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    val bitmap = picture
                    if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.size(CARD_AVATAR), contentScale = ContentScale.Crop)
                    else Text(name.take(1).uppercase(), style = MaterialTheme.typography.titleLarge)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        if (official) Text("✓", color = MaterialTheme.colorScheme.primary)
                        if (aiHost) Text(stringResource(R.string.cami_ai_tag), fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.secondary)
                        if (ageGated) Text("18+", fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.error)
                    }
                    Text("@$handle", fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    line?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = AppType.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    OutlinedButton(onClick = onClick) {
                        Text(if (actionLocked) "🔒 $actionLabel" else actionLabel)
                    }
                }
            }
        }
    }
}

/** A community's language as its own name (e.g. "Español"); null when none is set. */
internal fun languageChip(language: String?): String? {
    val code = language?.trim().orEmpty()
    if (code.isEmpty()) return null
    val locale = Locale.forLanguageTag(code)
    return locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }.ifBlank { null }
}

/** An animated GIF from the app's drawables, looping (still on phones before Android 9). */
@Composable
internal fun GifImage(imageRes: Int, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                if (Build.VERSION.SDK_INT >= 28) {
                    val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.resources, imageRes))
                    setImageDrawable(drawable)
                    (drawable as? AnimatedImageDrawable)?.start()
                } else {
                    setImageResource(imageRes)
                }
            }
        },
        modifier = modifier,
    )
}
