/*
 * Shows a first-run screen that calls onOpen once the lifecycle is resumed and, if it returns
 * false, offers Retry or a way back to messages. A lifecycle observer keeps foreground current,
 * and the used flag is shared by the launch effect, both buttons and the dispose step. Each of
 * them checks or claims used before acting. Raising retryCount restarts the open attempt.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.flow.first

@Composable
internal fun FirstAccountLaunchScreen(
    onOpen: () -> Boolean,
    onMessages: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var retryCount by remember {
        mutableIntStateOf(0)
    }
    var unavailable by remember {
        mutableStateOf(false)
    }
    var used by remember {
        mutableStateOf(false)
    }
    val foreground = remember {
        mutableStateOf(false)
    }
    DisposableEffect(lifecycle) {
        // Only ON_RESUME sets foreground true; any other event, such as ON_PAUSE, sets it false.
        val observer = LifecycleEventObserver { _, event ->
            foreground.value = event == Lifecycle.Event.ON_RESUME
        }
        lifecycle.addObserver(observer)
        foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        // Leaving composition clears foreground and sets used, so the effect and the buttons no
        // longer act.
        onDispose {
            foreground.value = false
            used = true
            lifecycle.removeObserver(observer)
        }
    }
    // Keyed on retryCount, so a Retry press (0 to 1) restarts this block, which waits for RESUMED
    // again.
    LaunchedEffect(retryCount) {
        // Wait until the screen is resumed before trying to open
        lifecycle.currentStateFlow
            .first { it.isAtLeast(Lifecycle.State.RESUMED) }
        if (!used) {
            // used is claimed before onOpen runs; a false result sets unavailable and then
            // releases used, which enables both buttons while in the foreground.
            used = true
            unavailable = !onOpen()
            if (unavailable) used = false
        }
    }
    // The buttons are enabled only when foreground is true and used is false, and each onClick
    // checks this again, so a tap arriving after a change does nothing.
    Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp)) { Text(stringResource(R.string.onb_first_welcome), style = MaterialTheme.typography.headlineMedium); Spacer(Modifier.height(16.dp)); Text(stringResource(if (unavailable) R.string.onb_first_unavailable else R.string.onb_first_opening)); if (unavailable) { Button(onClick = { if (foreground.value && !used) { unavailable = false; retryCount += 1 } }, enabled = foreground.value && !used) { Text(stringResource(R.string.onb_retry)) }; TextButton(onClick = { if (foreground.value && !used) { used = true; onMessages() } }, enabled = foreground.value && !used) { Text(stringResource(R.string.chat_back_to_messages)) } } } }
}
