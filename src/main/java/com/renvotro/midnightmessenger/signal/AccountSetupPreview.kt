package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The preview state for the account setup screens; `null` unless a preview provides one.
 */
val LocalAccountSetupPreview = staticCompositionLocalOf<AccountSetupPreviewData?> { null }
