package com.renvotro.midnightmessenger.signal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.ModelCatalog
import com.renvotro.midnightmessenger.translate.OnDeviceTranslator
import com.renvotro.midnightmessenger.translate.TranslationPacks
import com.renvotro.midnightmessenger.ui.AppAlertDialog

@Composable
fun TranslationPacksDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the catalog loads once while the dialog stays composed.
    val catalog = remember { ModelCatalog.load(context) }
    val revision = TranslationPacks.revision.collectAsState()
    val states = TranslationPacks.states.collectAsState()
    val translator = remember { OnDeviceTranslator.get(context) }
    // False both when no translator is returned and when its engine reports unavailable.
    val engineReady = translator != null && translator.engineAvailable
    val scope = rememberCoroutineScope()
    // Make sure the per-chat translation settings are loaded before the list reads them.
    LaunchedEffect(Unit) {
        ChatTranslateStore.load(context)
    }
    val book = ChatTranslateStore.book.collectAsState()
    // Called directly in the body, so it runs on every recomposition of this dialog, not just
    // once.
    ChatTranslateStore.noteAppLanguage(context)

    AppAlertDialog(
        onDismiss = onClose,
        confirmText = {
            TextButton(onClick = onClose) {
                Text(stringResource(R.string.action_done))
            }
        },
        title = { Text(stringResource(R.string.translation_packs_title)) },
        text = {
            TranslationPacksContent(
                scope,
                context,
                engineReady,
                catalog,
                book,
                revision,
                translator,
                states
            )
        }
    )
}
