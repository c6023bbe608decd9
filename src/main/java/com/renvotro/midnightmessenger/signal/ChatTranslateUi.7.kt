package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Translation settings for one chat: incoming translation, my language, outgoing translation and
 * the language replies are sent in.
 */
@Composable
fun TranslateSheet(
    handle: ChatTranslateHandle,
    entries: List<ChatEntry>,
    onClose: () -> Unit,
) {
    val context: Context = LocalContext.current
    // Every save is handed this scope, which is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val choice = handle.choice
    // The language replies go out in: the chosen one, else the detected one.
    val theirs = choice.theirLanguage ?: handle.detectedTheirs
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.btn_done)) } },
        title = { Text(stringResource(R.string.chat_translate_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This is only a warning. The controls below stay usable while the engine is
                // unavailable.
                if (!handle.translator.available) {
                    Text(
                        stringResource(R.string.chat_tr_engine_unavailable),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.bodySmall,
                    )
                }

                // Incoming messages.
                SwitchLine(
                    title = stringResource(R.string.chat_tr_messages),
                    subtitle = stringResource(
                        if (handle.group) R.string.chat_tr_messages_detail_group
                        else R.string.chat_tr_messages_detail,
                    ),
                    checked = handle.translating,
                    onCheckedChange = { on ->
                        if (on) handle.turnOn(context, scope, entries)
                        else setChoice(scope, context, handle) {
                            // Switching off stores an explicit false and marks the choice userSet.
                            // Switching on goes through turnOn instead, which also receives the
                            // chat's entries.
                            it.withIncoming(false).copy(userSet = true)
                        }
                    },
                )
                // The reset button appears only while this chat has its own incoming value. Its
                // label depends on handle.global, the state the chat will follow after the reset.
                if (choice.incoming != null) {
                    // Resets the chat's own override so it follows the global setting again.
                    TextButton(onClick = {
                        setChoice(scope, context, handle) { it.withIncoming(null) }
                    }) {
                        Text(
                            stringResource(
                                if (handle.global) R.string.chat_tr_follow_global_on
                                else R.string.chat_tr_follow_global_off,
                            ),
                            fontSize = AppType.bodySmall,
                        )
                    }
                }

                // Unlike the other settings here, this is saved through setMyLanguage, which is
                // not given the handle, so it does not go through this chat's choice.
                LanguagePicker(
                    label = stringResource(R.string.chat_tr_my_language),
                    current = handle.mine,
                    detail = null,
                    onSelect = { language -> setMyLanguage(scope, context, language) },
                )

                // The incoming pair is shown only once a language has been detected, read as
                // detected to mine.
                handle.detectedTheirs?.let { resolved ->
                    PairStatus(language = resolved, other = handle.mine, handle = handle)
                }

                HorizontalDivider()

                // Outgoing messages: what you write, and in which language it is sent.
                SwitchLine(
                    title = stringResource(R.string.chat_tr_outgoing),
                    subtitle = stringResource(
                        if (choice.outgoing) R.string.chat_tr_outgoing_on_detail
                        else R.string.chat_tr_outgoing_off_detail,
                    ),
                    checked = choice.outgoing,
                    onCheckedChange = { on ->
                        setChoice(scope, context, handle) {
                            // Toggling outgoing leaves userSet as it is, unlike switching incoming
                            // off.
                            it.copy(outgoing = on)
                        }
                    },
                )
                // "Their language" — the target of the reply, not the thing to detect.
                LanguagePicker(
                    label = stringResource(
                        if (handle.group) R.string.chat_tr_send_in else R.string.chat_tr_they_write_in,
                    ),
                    current = choice.theirLanguage,
                    onSelect = { language ->
                        setChoice(scope, context, handle) { it.copy(theirLanguage = language) }
                    },
                    detail = handle.detectedTheirs?.let {
                        // The picker's current value is only the explicit choice, so null means
                        // automatic. The detail line shows the detected language when there is
                        // one.
                        stringResource(R.string.chat_tr_auto_detected, it.languageLabel())
                    } ?: stringResource(R.string.chat_tr_auto),
                )
                if (choice.outgoing) {
                    // The outgoing pair runs the other way, from mine to theirs. Theirs falls back
                    // to the detected language, and nothing is shown when neither is known.
                    theirs?.let { PairStatus(handle.mine, it, handle) }

                    // Sends the typed text alongside the translation.
                    SwitchLine(
                        title = stringResource(R.string.chat_tr_include_original),
                        subtitle = null,
                        checked = choice.includeOriginal,
                        onCheckedChange = { on ->
                            setChoice(scope, context, handle) {
                                it.copy(includeOriginal = on)
                            }
                        },
                    )
                }
                // Translation failing is shown here, with a retry.
                if (handle.translator.problem) {
                    // Shown only while the translator reports a problem. The retry is left to the
                    // translator itself.
                    Text(
                        stringResource(R.string.chat_tr_problem),
                        fontSize = AppType.bodySmall,
                    )
                    OutlinedButton(onClick = { handle.translator.retry() }) {
                        Text(stringResource(R.string.chat_tr_retry))
                    }
                }

                Text(
                    stringResource(R.string.chat_tr_privacy),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
            }
        },
    )
}
