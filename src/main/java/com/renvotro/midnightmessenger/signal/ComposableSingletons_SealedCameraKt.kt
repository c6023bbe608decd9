/*
 * Keeps the camera screen's fixed control content as shared composable lambdas: icons for opening
 * the camera, closing, the gallery and switching camera, plus text labels. Each label is read with
 * stringResource when the lambda composes, so it follows the current locale. The RowScope lambdas
 * need a row receiver, such as the content slot of a material Button.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.renvotro.midnightmessenger.R

/** The ink of the camera's controls: light, over the live picture. */
internal val Ink = Color(0xFFF4F1EA)

/**
 * Because these lambdas are members of an object, each is built once and the same instance reaches
 * every caller on each recomposition.
 */
@Suppress("TooManyFunctions")
object ComposableSingletonsSealedCameraKt {
    // No tint is given, so this icon takes the surrounding content color rather than Ink.
    internal val `lambda$385617235`: @Composable () -> Unit =
        {
            Icon(Icons.Default.PhotoCamera, stringResource(R.string.cam_open))
        }

    internal val `lambda$-1533623997`: @Composable () -> Unit =
        {
            Icon(Icons.Default.Close, stringResource(R.string.action_close), tint = Ink)
        }

    internal val `lambda$849509967`: @Composable () -> Unit =
        {
            Icon(Icons.Default.PhotoLibrary, stringResource(R.string.cam_open_gallery), tint = Ink)
        }

    internal val `lambda$-1057820936`: @Composable () -> Unit =
        {
            Icon(Icons.Default.Cameraswitch, stringResource(R.string.upd_switch_camera), tint = Ink)
        }

    // This label sets no color, so it also uses the surrounding content color.
    internal val `lambda$-2121750488`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.upd_allow_camera))
        }

    internal val `lambda$933852330`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.cam_open_gallery), color = Ink)
        }

    // The label is centered and capped at two lines, so a long translation wraps once and is then
    // cut off instead of growing the control; the next two labels follow the same rule.
    internal val `lambda$1822610881`: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(R.string.snap_retake),
                color = Ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }

    internal val `lambda$-1987027044`: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(R.string.upd_tool_blur),
                color = Ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }

    internal val `lambda$-721979245`: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(R.string.cam_save),
                color = Ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }

    // This label sets no color, so it takes the surrounding content color, unlike the Ink labels
    // above.
    internal val `lambda$1011204516`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.action_send), fontWeight = FontWeight.SemiBold)
        }
}
