package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun WelcomeTourHost() {
    val activeRequest by WelcomeTourLauncher.request.collectAsState()
    val request = activeRequest ?: return
    // Keyed by serial so every new request starts with a fresh viewer
    key(request.serial) {
        // Each onClose reports the request it was remembered for.
        if (request.intro) {
            IntroTourViewer(
                onClose = remember(request) { { WelcomeTourLauncher.closed(request) } },
                preview = request.preview
            )
        } else {
            WelcomeTourViewer(
                onClose = remember(request) { { WelcomeTourLauncher.closed(request) } },
                startPageId = request.start,
                preview = request.preview
            )
        }
    }
}

@Composable
fun IntroTourTrigger() {
    val context = LocalContext.current
    LaunchedEffect(Unit) { WelcomeTourStore.load(context) }

    val storedVersion by WelcomeTourStore.seenVersion.collectAsState()
    val promptDismissed by WelcomeTourStore.promptDismissed.collectAsState()
    // While the stored version is still null (not loaded yet), nothing is decided, so the intro
    // never opens before the store has loaded.
    val seenVersion = storedVersion ?: return
    if (WelcomeTourPolicy.showIntro(true, seenVersion, promptDismissed)) {
        // Keyed on Unit, so this runs once each time the branch enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            WelcomeTourStore.dismissPrompt(context)
            WelcomeTourLauncher.open(intro = true)
        }
    }
}
