/*
 * Holds composable labels as lambdas created once inside an object and read by reference, so no
 * new lambda is built per recomposition. Each label reads its text through stringResource, so the
 * words come from the app's resources for the current locale. Every lambda has a RowScope
 * receiver, so it can fill row content slots.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

object ComposableSingletonsCallOptionsSheetKt {
    internal val `lambda$811736937`: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.call_view_contact))
    }

    internal val `lambda$58888951`: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.call_save_as_contact))
    }

    /**
     * The enclosing row places the icon, an 8 dp gap and the text in order; a null
     * contentDescription leaves the text as the only spoken label.
     */
    internal val `lambda$-1945999611`: @Composable() (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Default.Call, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.call_voice))
    }

    /**
     * Same icon, gap and label pattern as the voice entry, using the Videocam icon.
     */
    internal val `lambda$-749894084`: @Composable() (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Default.Videocam, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.call_video))
    }

    internal val `lambda$1645579637`: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.call_invite))
    }

    internal val `lambda$-1960475092`: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.action_not_now))
    }

    internal val `lambda$1900799405`: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.call_dont_suggest_again))
    }
}
