/*
 * Holds ready-made composable slot lambdas for the media editor: icons tinted white with content
 * descriptions from string resources, and text labels. Each lambda is a val in one object, so it
 * is built once and the same instance is handed to every caller, which gives Compose an unchanged
 * slot argument across recompositions. Lambdas with a RowScope receiver fit row-based content
 * slots such as button bodies; the rest fit plain slots.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FlipToBack
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsMediaEditorUiKt {
    /**
     * Each icon resolves its content description at composition time, so the spoken label follows
     * the current locale.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.upd_close_editor),
            tint = Color.White,
        )
    }

    val moveBehindIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.FlipToBack,
            contentDescription = stringResource(R.string.upd_move_behind),
            tint = Color.White,
        )
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = stringResource(R.string.action_remove),
            tint = Color.White,
        )
    }

    val rotateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Rotate90DegreesCw,
            contentDescription = stringResource(R.string.upd_turn_quarter),
            tint = Color.White,
        )
    }

    /**
     * The RowScope receiver is unused in the body; it only makes the type match a row-shaped
     * content parameter.
     */
    val resetText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.upd_reset), color = Color.White)
    }

    val findFacesText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.upd_find_faces), color = Color.White)
    }

    val undoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Undo,
            contentDescription = stringResource(R.string.upd_undo_last_line),
            tint = Color.White,
        )
    }

    /**
     * Unlike the labels above, no color is set here, so the text takes the content color supplied
     * by its surrounding component.
     */
    val doneText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_done))
    }

    /**
     * The plain () -> Unit type suits slots that provide no row receiver.
     */
    val neighbourhoodText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.upd_neighbourhood_or_city))
    }

    val addPlaceText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.upd_add_place))
    }

    val findContactText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.upd_find_a_contact))
    }
}
