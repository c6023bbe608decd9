package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

/**
 * A null contentDescription marks this 26dp image as decorative, so accessibility services skip
 * it.
 */
private val shieldMoonLambda = @Composable {
        Image(
            painter = painterResource(R.drawable.ms_shield_moon),
            contentDescription = null,
            modifier = Modifier.size(26.dp)
        )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
private val closeTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text("Close")
}

private val shieldStickersLambda = @Composable {
            Text("Shield stickers")
}
