package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.Contact

/** Soft, readable background colours for initials; picked by a hash of the seed. */
private val INITIAL_COLOURS = listOf(
    Color(0xFF3F51B5), Color(0xFF00796B), Color(0xFF8E24AA), Color(0xFFC2185B),
    Color(0xFF5D4037), Color(0xFF1565C0), Color(0xFF2E7D32), Color(0xFF6D4C41),
)

/**
 * How a contact is named in lists: their display name, else @username, else the start of the
 * account id. [withUsername] adds the @username after a display name.
 */
fun contactTitle(c: Contact, withUsername: Boolean = false): String {
    val name = c.displayName?.takeIf { it.isNotBlank() }
    val handle = c.username?.takeIf { it.isNotBlank() }?.let { "@$it" }
    return when {
        name != null && withUsername && handle != null -> "$name ($handle)"
        name != null -> name
        handle != null -> handle
        else -> c.accountId.take(8)
    }
}

/** [contactTitle] as an extension (its own JVM name: the plain form has the same signature). */
@JvmName("contactTitleOf")
fun Contact.contactTitle(withUsername: Boolean): String = contactTitle(this, withUsername)

/** A round badge with the first letter of [seed] on a colour chosen from the seed. */
@Composable
fun InitialAvatar(seed: String, size: Int = 44) {
    val colour = INITIAL_COLOURS[Math.floorMod(seed.hashCode(), INITIAL_COLOURS.size)]
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(colour),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            seed.trim().removePrefix("@").take(1).uppercase().ifEmpty { "?" },
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            fontSize = (size * 0.42f).sp,
        )
    }
}

/** A round picture from JPEG [bytes]; null when they can't be decoded. */
@Composable
private fun JpegCircle(bytes: ByteArray, size: Int, modifier: Modifier = Modifier): Boolean {
    val bitmap = remember(bytes) { DecodedImages.decode(bytes, size * 4) } ?: return false
    Image(
        bitmap.asImageBitmap(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.size(size.dp).clip(CircleShape),
    )
    return true
}

/** A contact's picture, or their initial when they have none. */
@Composable
fun ContactAvatar(contact: Contact, size: Int = 44) {
    val photo = contact.avatarJpeg
    if (photo != null && JpegCircle(photo, size)) return
    InitialAvatar(contactTitle(contact), size)
}

/** A group's or community's round badge; [onClick] makes it a button. */
@Composable
fun GroupAvatar(group: ChatGroup, size: Int = 44, onClick: (() -> Unit)? = null) {
    val modifier = Modifier
        .size(size.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.secondaryContainer)
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (group.name.isBlank()) {
            Icon(Icons.Default.Groups, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        } else {
            Text(
                group.name.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size * 0.42f).sp,
            )
        }
    }
}

/** A round badge holding [content], for rows that stand for the user's own private spaces. */
@Composable
fun PrivateAvatarBadge(size: Int = 44, content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** The tick beside a row while picking people: filled when [selected]. */
@Composable
fun PickMark(selected: Boolean) {
    Icon(
        if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
        contentDescription = stringResource(if (selected) R.string.onb_state_selected else R.string.onb_state_not_selected),
        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
    )
}

/** A small button that opens the profile card of [accountId]. */
@Composable
fun ProfileButton(accountId: String) {
    var open by remember(accountId) { mutableStateOf(false) }
    IconButton(onClick = { open = true }) {
        Icon(Icons.Default.Person, contentDescription = stringResource(R.string.chat_profile_open_title))
    }
    if (open) PeerProfileView(accountId, chat = null, onClose = { open = false })
}
