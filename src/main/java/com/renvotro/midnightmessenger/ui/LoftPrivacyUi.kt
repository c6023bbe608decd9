package com.renvotro.midnightmessenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * The AutoMirrored arrow flips in right-to-left layouts; the description is a string resource for
 * screen readers.
 */
private val backIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back)) }
