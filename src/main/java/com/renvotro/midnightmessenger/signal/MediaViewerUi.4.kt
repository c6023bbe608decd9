package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val ViewerText = Color(0xFFE6E8EB)

// Round outlined icon with a single-line caption underneath.
@Composable
private fun ViewerAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the rounded shape. Padding comes
    // after, so the 4dp margin is part of the touch area.
    Column(
        modifier = Modifier
            .widthIn(min = 56.dp)
            .clip(RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(52.dp).border(1.5.dp, ViewerText, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // No content description is needed because clickable merges the child semantics, so
            // the label Text already names the button.
            Icon(icon, null, tint = ViewerText)
        }

        Spacer(Modifier.height(4.dp))
        // With one line, long labels are cut off instead of wrapping, which keeps every action the
        // same height.
        Text(
            text = label,
            color = ViewerText,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
