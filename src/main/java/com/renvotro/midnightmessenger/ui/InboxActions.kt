/*
 * Draws the inbox's action controls in Compose: two floating buttons for search and compose, an
 * outlined search field for a top bar, and a chat-list bottom bar with a search field and a
 * new-chat menu. The caller owns the query text and gets edits, close, cancel and focus changes
 * back through callbacks. The bottom bar keeps only one piece of state of its own, whether its
 * menu is open. Its field reports focus to the caller, and the caller's searching flag swaps the
 * round new-chat button for a cancel button. Both search fields set the IME action to Search and
 * use dismissKeyboardActions for it.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.rememberShareMyLinkText
import com.renvotro.midnightmessenger.signal.shareMyLink

/** Search FAB plus compose FAB. */
@Composable
fun InboxActions(onSearch: () -> Unit, onCompose: () -> Unit, composeLabel: String = stringResource(R.string.main_new_message)) {
    // Search is placed first, so it sits left of compose, with a 12dp gap between the two centred
    // buttons.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        FloatingActionButton(
            onClick = onSearch,
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) { Icon(Icons.Default.Search, null) }

        // The compose button uses the primaryContainer colours to stand out from the
        // surfaceVariant search button. composeLabel becomes the icon's content description and
        // defaults to the new-message string.
        FloatingActionButton(
            onClick = onCompose,
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ) { Icon(Icons.Default.Edit, composeLabel) }
    }
}

/**
 * Inline search field for the inbox top bar.
 *
 * [closeOnlyWithText] hides the close button while the query is empty and
 * labels it as a clear-search action. ([placeholder] overrides the default
 * "Search conversations" hint.)
 */
@Composable
fun InboxSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = stringResource(R.string.main_search_conversations),
    closeOnlyWithText: Boolean = false,
) {
    // The caller's modifier comes first, and fillMaxWidth and the padding are chained after it, so
    // this field always adds full width plus 18dp horizontal and 4dp vertical padding.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 4.dp),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = {
            if (closeOnlyWithText && value.isEmpty()) {
                // Empty field: no close control.
            } else {
                // This branch runs whenever closeOnlyWithText is false, even with an empty query,
                // or when there is text. For example, with closeOnlyWithText true, "ab" shows the
                // button labelled clear search and "" shows nothing; with it false, the button
                // always shows and is labelled close search.
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription =
                        stringResource(if (closeOnlyWithText) R.string.main_clear_search else R.string.main_close_search))
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        // The search action dismisses the keyboard.
        keyboardActions = dismissKeyboardActions(),
        singleLine = true,
        shape = midnightShape(16.dp),
    )
}

/**
 * Chat-list bottom bar: a search field built on [BasicTextField] next to either a
 * cancel button (while [searching]) or a round new-chat button that opens a menu.
 * [showNew] controls whether the new-chat button is shown.
 */
@Composable
fun ChatsBottomBar(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    searching: Boolean,
    onSearchFocus: (Boolean) -> Unit,
    onCancel: () -> Unit,
    showNew: Boolean,
    onNewChat: () -> Unit,
    onNewGroup: () -> Unit,
    onScan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = CherAmi.colors
    // Remembered across recompositions. Only the round button sets it to true. Dismissing the menu
    // or clicking any menu item sets it back to false.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is read once and used twice: as the field's accessibility description and as
        // the visible placeholder.
        val searchLabel = stringResource(R.string.chatlist_search)
        // weight(1f) gives the field all the row width the trailing button leaves. focusRequester
        // lets the caller move focus into the field. onFocusChanged passes each focus state to
        // onSearchFocus, which is how the caller learns the field is active.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { onSearchFocus(it.isFocused) }
                .semantics { contentDescription = searchLabel },
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.text),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = dismissKeyboardActions(),
            singleLine = true,
            cursorBrush = SolidColor(c.primary),
            decorationBox = { innerTextField ->
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = c.raised,
                    shadowElevation = if (searching) 0.dp else 2.dp,
                    border = BorderStroke(1.dp, if (searching) c.primary else c.hairline),
                ) {
                    // BasicTextField has no frame of its own, so this decoration box supplies one.
                    // While searching, the surrounding Surface has no shadow and its border turns
                    // primary; otherwise it has a 2dp shadow and a hairline border.
                    Row(
                        Modifier.heightIn(min = 48.dp).padding(start = 14.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Search, null, Modifier.size(20.dp), tint = c.muted)
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.weight(1f)) {
                            // The placeholder and innerTextField share one Box, so the hint is
                            // drawn under the cursor only while the query is empty. innerTextField
                            // is still called exactly once in every case, as a decorationBox
                            // requires.
                            if (query.isEmpty()) {
                                Text(
                                    searchLabel, color = c.muted,
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1, softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            innerTextField()
                        }
                        // The clear button only calls onQueryChange with an empty string. It does
                        // not call onCancel, so the searching state stays with the caller.
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { onQueryChange("") }) {
                                Icon(Icons.Default.Close, stringResource(R.string.main_clear_search), tint = c.muted)
                            }
                        } else {
                            // With no clear button, a 10dp spacer keeps the text from running into
                            // the rounded end of the field.
                            Spacer(Modifier.width(10.dp))
                        }
                    }
                }
            },
        )
        // searching is checked before showNew, so while searching the cancel button shows whatever
        // showNew is. When neither is true, nothing follows the field and it fills the whole row.
        if (searching) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.action_cancel), color = c.primary, style = MaterialTheme.typography.labelLarge) }
        } else if (showNew) {
            // Round new-chat button; the dropdown menu anchors to this Box.
            Box {
                val newChatLabel = stringResource(R.string.chatlist_new_chat)
                val context = LocalContext.current
                // This value can be null. In that case the share item at the end of the menu is
                // left out.
                val shareUrl = rememberShareMyLinkText()
                val shareMyLinkLabel = stringResource(R.string.share_my_link)
                // Clicking the button only opens the menu; each action runs from its menu item.
                // The 56dp size matches a standard FAB.
                Surface(
                    onClick = { menuOpen = true },
                    modifier = Modifier
                        .size(56.dp)
                        .semantics { contentDescription = newChatLabel },
                    shape = CircleShape,
                    color = c.primary,
                    shadowElevation = 6.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Add, null, Modifier.size(28.dp), tint = c.onPrimary)
                    }
                }
                // A focusable popup takes key and back events while it is open. A back press or an
                // outside click goes to onDismissRequest, which closes the menu.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    // The popup follows the app's secure-window policy.
                    properties = PopupProperties(focusable = true, securePolicy = appSecurePolicy(true)),
                ) {
                    // Every item sets menuOpen to false before it calls its callback. Without
                    // that, the menu would still be expanded when the user comes back to this
                    // screen.
                    DropdownMenuItem(
                        text = { Text(newChatLabel) },
                        onClick = { menuOpen = false; onNewChat() },
                        leadingIcon = { Icon(Icons.Default.Edit, null) },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chatlist_new_group)) },
                        onClick = { menuOpen = false; onNewGroup() },
                        leadingIcon = { Icon(Icons.Default.Person, null) },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.scan)) },
                        onClick = { menuOpen = false; onScan() },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                    )
                    // Here the non-null link is passed to shareMyLink along with the Context
                    // captured from LocalContext and the share label, which was resolved outside
                    // the menu.
                    shareUrl?.let { url ->
                        DropdownMenuItem(
                            text = { Text(shareMyLinkLabel) },
                            onClick = { menuOpen = false; shareMyLink(context, url, shareMyLinkLabel) },
                            leadingIcon = { Icon(Icons.Default.Share, null) },
                        )
                    }
                }
            }
        }
    }
}
