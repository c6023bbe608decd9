package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.ModelCatalog
import com.renvotro.midnightmessenger.translate.TranslationPacks
import com.renvotro.midnightmessenger.translate.megabytes
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Lists every catalog language with an install or download row and offers deleting one pack or all
 * of them.
 */
@Composable
private fun TranslationPacksDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog = ModelCatalog.flow.collectAsState().value
    val book by ChatTranslateStore.book.collectAsState()
    // Used below as a remember key, so install state and sizes are re-read whenever it changes;
    // without it they would stay cached from the first read.
    val packVersion by TranslationPacks.version.collectAsState()
    val translator = ModelCatalog.translator
    val packStates by TranslationPacks.states.collectAsState()
    // With no translator, every pack reads as not installed and no download buttons are shown.
    val engineReady = translator != null
    Dialog(onDismissRequest = onDismiss) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SwitchLine(
                    title = stringResource(R.string.chat_tr_auto_title),
                    subtitle = stringResource(R.string.chat_tr_auto_detail),
                    checked = book.autoIncoming,
                    onCheckedChange = remember(scope, context) {
                        { checked: Boolean -> setAutoIncoming(scope, context, checked) }
                    },
                )
                LanguagePicker(
                    label = stringResource(R.string.chat_tr_my_language),
                    value = book.myLanguage,
                    appLabel = stringResource(
                        R.string.chat_tr_my_language_app,
                        languageLabel(ChatTranslateStore.myLanguage(book.settingMyLanguage(null) ?: book)),
                    ),
                    onPick = remember(scope, context) {
                        { code: String -> setMyLanguage(scope, context, code) }
                    },
                )
                Text(
                    text = stringResource(R.string.chat_tr_privacy),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                HorizontalDivider()
                Text(stringResource(R.string.chat_tr_manage_packs), fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.chat_tr_packs_intro), fontSize = AppType.bodySmall)
                if (!engineReady) {
                    Text(
                        text = stringResource(R.string.chat_tr_engine_unavailable),
                        fontSize = AppType.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Rebuilt on each recomposition while the rows are drawn; it must be filled before
                // the delete-all check at the end reads it.
                val installed = mutableListOf<String>()
                catalog?.languages?.forEach { code ->
                    val pack = catalog?.pack(code) ?: return@forEach
                    val version = packVersion
                    val isInstalled = remember(version, code) {
                        translator?.store?.isInstalled(pack) == true
                    }
                    if (isInstalled) {
                        installed += code
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (isInstalled) {
                            // Sums every direction of the pack, counting 0 when the store is
                            // absent. For example, directions of 12 MB and 13 MB show 25; toInt
                            // drops any fractional part.
                            val packBytes = remember(version, code) {
                                pack.directions.sumOf { direction ->
                                    translator?.store?.installedBytes(direction) ?: 0L
                                }
                            }
                            Text(
                                text = stringResource(
                                    R.string.chat_tr_pack_installed,
                                    languageLabel(code),
                                    megabytes(packBytes).toInt(),
                                ),
                            )
                            // Remembered per context and code so the button gets the same lambda
                            // across recompositions.
                            val onDelete = remember(context, code) {
                                { TranslationPacks.delete(context, code) }
                            }
                            TextButton(onClick = onDelete) {
                            }
                        } else {
                            Text(
                                text = stringResource(
                                    R.string.chat_tr_pack_available,
                                    languageLabel(code),
                                    megabytes(pack.bytes).toInt(),
                                ),
                            )
                            // Downloads need the engine; an installed pack can still be deleted
                            // without it.
                            if (engineReady) {
                                PackDownloadButton(
                                    code = code,
                                    state = packStates[code],
                                )
                            }
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.chat_tr_pack_other_pairs),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                MobileDataLine()
                Text(
                    text = stringResource(R.string.chat_tr_download_note),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shown only when at least one pack above was found installed.
                if (installed.isNotEmpty()) {
                    val onDeleteAll = remember(context) { { TranslationPacks.deleteAll(context) } }
                    TextButton(onClick = onDeleteAll) {
                    }
                }
        }
    }
}
