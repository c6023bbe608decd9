package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.signalpilot.TranslateLanguages

// Titled dropdown of languages; the optional "auto" entry reports null to onPick.
@Composable
private fun LanguagePicker(
    title: String,
    selected: String?,
    auto: String?,
    onPick: (String?) -> Unit
) {
    var menuOpen by remember { mutableStateOf(false) }
    Column {
        Text(title, fontWeight = FontWeight.SemiBold)
        // The Box anchors the dropdown under the button.
        Box {
            OutlinedButton(onClick = { menuOpen = true }) {
                // With nothing selected the button shows the auto label, or stays blank when there
                // is no auto entry.
                Text(
                    text = selected?.let { languageLabel(it) } ?: auto ?: ""
                )
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The auto entry appears only when an auto label is given, and picking it reports
                // null rather than a code.
                auto?.let {
                    DropdownMenuItem(
                        text = { Text(it) },
                        onClick = { menuOpen = false; onPick(null) }
                    )
                }
                // Each item closes the menu before reporting the code.
                TranslateLanguages.ALL.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(language.label) },
                        onClick = { menuOpen = false; onPick(language.code) }
                    )
                }
            }
        }
    }
}
