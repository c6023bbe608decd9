/*
 * Holds ten fixed composable content blocks, each showing one localized string from R.string
 * through a single Text call. Every block has a RowScope receiver, so it can be passed straight
 * into slots that expect row content, such as a button body. None of them captures outside state,
 * so one shared instance serves every caller and recomposition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * As an object, each lambda is created once on first access and reused afterwards.
 */
object ComposableSingletonsVoiceNoteDialogKt {

    /**
     * The RowScope receiver is never used inside; it only fixes where the block may be passed.
     */
    internal val `lambda$_549829466`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_add)
        )
    }

    internal val `lambda$_1727367524`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_cancel_opening)
        )
    }

    internal val `lambda$1739646951`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_record)
        )
    }

    internal val `lambda$623666230`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_mic_settings)
        )
    }

    internal val `lambda$1455661413`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_stop)
        )
    }

    /**
     * Uses the shared action_close string, so editing it changes other screens too.
     */
    internal val `lambda$43148039`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.action_close)
        )
    }

    internal val `lambda$467680261`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_record_again)
        )
    }

    /**
     * Also draws on a shared action string, action_done, not a voice-specific one.
     */
    internal val `lambda$_1853254354`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.action_done)
        )
    }

    internal val `lambda$_1312255628`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_remove_attachment)
        )
    }

    internal val `lambda$1259535559`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.compose_voice_keep)
        )
    }
}
