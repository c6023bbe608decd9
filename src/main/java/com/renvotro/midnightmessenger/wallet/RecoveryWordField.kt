/*
 * Compose input for recovery words, either one word or a whole phrase, with a suggestion dropdown
 * under the field. It keeps a local TextFieldValue in step with the parent's string, filters each
 * edit by length and whitespace, and passes accepted text up through onValueChange. Suggestions
 * come from RecoveryWordEntry for the current text and selection. They are hidden while the field
 * is unfocused or disabled, and after blur, Done, Next or a pick, until the next accepted edit.
 * Picking a suggestion rewrites the text through RecoveryWordEntry.choose, and Next moves focus by
 * way of a state flag and a LaunchedEffect.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuDropdownProvider
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuToolbarProvider
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.keepAboveKeyboard

/**
 * One recovery-phrase input with its own word suggestions: typing shows valid completions and
 * tapping one fills the token under the cursor. Clipboard and text toolbar are replaced by
 * [RecoveryInputClipboard] and [RecoveryInputToolbar].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecoveryWordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleWord: Boolean = false,
    lastWord: Boolean = false,
) {
    // Local mirror of [value] that also holds the cursor. The parent's value wins: when it differs,
    // the mirror is replaced with the cursor placed at the end.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(value, selection = TextRange(value.length))) }
    // When the parent echoes back the text it was given, the mirror and its cursor stay untouched.
    // When the parent transforms, rejects or clears the text, the user's selection is lost and the
    // cursor jumps to the end.
    if (textFieldValue.text != value) textFieldValue = TextFieldValue(value, selection = TextRange(value.length))
    var focused by remember { mutableStateOf(false) }
    // Set on blur, Done, Next and after a pick, and cleared only by an accepted edit, so the
    // dropdown stays closed until the user types again.
    var suppressSuggestions by remember { mutableStateOf(false) }
    // onNext only sets this flag, and the focus move happens in the effect after recomposition.
    var advanceRequested by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(advanceRequested) {
        if (advanceRequested) {
            // The flag is reset first so a later Next changes the key again and retriggers the
            // effect. Focus moves only if the field is still enabled and focused by then.
            advanceRequested = false
            if (enabled && focused) focusManager.moveFocus(FocusDirection.Next)
        }
    }
    // The list is recomputed on every composition from the mirror's text and selection range. An
    // empty list hides the dropdown and passes 0 to keepAboveKeyboard.
    val suggestions =
        if (!focused || !enabled || suppressSuggestions) {
            emptyList()
        } else {
            RecoveryWordEntry.suggestions(
                textFieldValue.text,
                textFieldValue.selection.start,
                textFieldValue.selection.end,
            )
        }

    // Inside this field the clipboard and text toolbar are the recovery-specific objects, and no
    // context-menu dropdown or toolbar provider is supplied.
    CompositionLocalProvider(
        LocalClipboard provides RecoveryInputClipboard,
        LocalTextToolbar provides RecoveryInputToolbar,
        LocalTextContextMenuDropdownProvider provides null,
        LocalTextContextMenuToolbarProvider provides null,
    ) {
        // keepAboveKeyboard is given the number of suggestion rows currently shown.
        Column(modifier = modifier.fillMaxWidth().keepAboveKeyboard(suggestions.size)) {
            OutlinedTextField(
                value = textFieldValue,
                onValueChange = { updated ->
                    // A single word takes at most 16 characters and no whitespace; a whole phrase at most 512.
                    if (updated.text.length <= (if (singleWord) 16 else 512) &&
                        !(singleWord && updated.text.any { it.isWhitespace() })
                    ) {
                        // A rejected edit leaves the mirror as it was, so the field keeps its
                        // previous text. The limit applies to the whole edited text: a
                        // 600-character paste into a phrase field is dropped, not truncated. In
                        // single-word mode, a 17th character or any space is refused.
                        textFieldValue = updated
                        suppressSuggestions = false
                        onValueChange(updated.text)
                    }
                },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                        // This focus state gates the suggestions and is checked again before an
                        // advance.
                        focused = it.isFocused
                        // Losing focus suppresses suggestions, so coming back to the field does
                        // not reopen the old list.
                        if (!it.isFocused) suppressSuggestions = true
                    },
                enabled = enabled,
                readOnly = false,
                label = { Text(label) },
                supportingText =
                    if (singleWord) {
                        // Single-word fields show no supporting line.
                        null
                    } else {
                        {
                            // The supporting line reads the parent's value, not the mirror.
                            val invalid = RecoveryWordEntry.firstUnknownCompleted(value)
                            Text(
                                when {
                                    // A spelling problem takes priority over the count: 25 words
                                    // with one unknown word shows the spelling message.
                                    invalid != null -> "Check the spelling of word $invalid"
                                    // Above 24 words a warning is shown; otherwise the text reads,
                                    // for example, "12 of 24 words".
                                    RecoveryWordEntry.count(value) > 24 -> "More than 24 words entered"
                                    else -> "${RecoveryWordEntry.count(value)} of 24 words"
                                },
                            )
                        }
                    },
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = if (singleWord && !lastWord) ImeAction.Next else ImeAction.Done,
                        // Recovery words are not prose; ask the keyboard not to autocorrect them.
                        autoCorrectEnabled = false,
                    ),
                keyboardActions =
                    KeyboardActions(
                        onDone = {
                            suppressSuggestions = true
                            keyboard?.hide()
                        },
                        onNext = {
                            suppressSuggestions = true
                            advanceRequested = true
                        },
                    ),
                singleLine = singleWord,
            )
            // The dropdown appears only when the gate above produced at least one word.
            if (suggestions.isNotEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    tonalElevation = 3.dp,
                    shadowElevation = 2.dp,
                ) {
                    // The list is capped at 160dp and scrolls inside that height.
                    Column(
                        modifier = Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState()),
                    ) {
                        // Suggestions apply only to the text they were computed for.
                        val shown = textFieldValue
                        // `shown` is captured when the list is composed. A click is ignored if the
                        // text or cursor has changed since then, or if the field is now disabled.
                        suggestions.forEach { word ->
                            DropdownMenuItem(
                                text = { Text(word) },
                                onClick = {
                                    if (enabled && textFieldValue == shown) {
                                        // choose gets the current text, the selection bounds, the
                                        // picked word and the single-word mode, and returns the
                                        // new text together with a cursor position.
                                        val edited = RecoveryWordEntry.choose(
                                            textFieldValue.text,
                                            textFieldValue.selection.start,
                                            textFieldValue.selection.end,
                                            word,
                                            singleWord,
                                        )
                                        // The cursor goes where choose places it, not to the end.
                                        textFieldValue = TextFieldValue(edited.text, selection = TextRange(edited.cursor))
                                        // The list closes after a pick, and the next typed edit
                                        // reopens it.
                                        suppressSuggestions = true
                                        // The parent gets text equal to the mirror, so the sync at
                                        // the top keeps this cursor position.
                                        onValueChange(edited.text)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
