package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Your own round avatar at [sizeDp]: the profile photo, else the first letter of your name. */
@Composable
fun SelfAvatar(sizeDp: Int) {
    val profile = remember { SignalMessaging.ownProfile() }
    val photo = rememberDecodedBitmap(profile.avatarJpeg, sizeDp * 3)
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            Image(photo.asImageBitmap(), contentDescription = null, modifier = Modifier.size(sizeDp.dp), contentScale = ContentScale.Crop)
        } else {
            Text(
                profile.displayName.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = (sizeDp * 0.42f).sp,
            )
        }
    }
}
