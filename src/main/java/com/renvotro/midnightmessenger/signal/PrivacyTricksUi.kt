package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun PrivacyTricksScreen() {
    val context = LocalContext.current

    // Keyed on context: load reruns when the context changes, not on recomposition.
    LaunchedEffect(context) {
        // Prefer the application context so the account outlives this screen.
        SignalMessaging.load(context.applicationContext ?: context)
    }
}
