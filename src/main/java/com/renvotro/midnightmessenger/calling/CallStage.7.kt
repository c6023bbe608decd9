/*
 * Renders a dialog that turns a nullable list of call key indices into emoji-and-word symbols,
 * using CallKeyCheck.symbols. A null list shows a waiting message. A non-null list shows the
 * symbols in an evenly spaced row, followed by explanatory text. Both dismissing the dialog and
 * pressing the button go through the single onClose callback.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType

// Shows the call key symbols once they are known, or a waiting message before that.
@Composable
fun CallKeyCheckDialog(indices: List<Int>?, onClose: () -> Unit) {
    // The dismiss request and the confirm button share onClose, so every way of closing the dialog
    // runs the same code. The scrollable flag lets the longer explanatory text fit on small
    // screens.
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text(Strings.done) }
        },
        title = { Text(Strings.callKeyCheckTitle, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only null counts as waiting. An empty list takes the other branch and shows an
                // empty row above the explanations.
                if (indices == null) {
                    Text(stringResource(R.string.call_key_check_waiting))
                } else {
                    val symbols = CallKeyCheck.symbols(indices)
                    // The words are joined with ", " into the description string, so ["Apple",
                    // "Tree"] becomes "Apple, Tree". This lets screen readers announce the words
                    // instead of the emoji.
                    val a11yLabel = stringResource(
                        R.string.call_key_check_symbols_description,
                        symbols.joinToString(", ") { it.second },
                    )
                    // Merging descendants makes the row a single accessibility node carrying that
                    // label, rather than one node per emoji and word.
                    Row(
                        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = a11yLabel },
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each pair's first value is shown large as the emoji, with its second
                        // value as the word beneath it.
                        symbols.forEach { (emoji, word) ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(emoji, fontSize = AppType.displaySmall)
                                Text(word, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    Text(stringResource(R.string.call_key_check_explain), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stringResource(R.string.call_key_check_not_identity),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        scrollable = true,
    )
}
