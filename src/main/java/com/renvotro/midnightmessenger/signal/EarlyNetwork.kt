package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * The RowScope receiver lets this be passed straight as a button's content.
 */
private val seeHowButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cell_early_see_how))
}
