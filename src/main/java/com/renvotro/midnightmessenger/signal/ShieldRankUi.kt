package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Top-level vals are built once, so every use passes the same lambda instance.
 */
private val backIconLambda = @Composable {
                    // Screen readers announce this label because the arrow itself has no text.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.action_back)
                    )
}

/**
 * The RowScope receiver lets this slot into a Material 3 button's content parameter.
 */
private val communityBoardViewTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.prof_community_board_view))
}

private val closeActionTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.action_close))
}

private val communityBoardTextLambda = @Composable {
                Text(stringResource(R.string.prof_community_board))
}

private val okActionTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.action_ok))
}
