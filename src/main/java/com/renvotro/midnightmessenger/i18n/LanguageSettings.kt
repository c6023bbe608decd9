/*
 * Two composables for the language setting. One shows the language the app speaks now as the row's
 * summary. The other lists every entry of AppLanguage.SUPPORTED as radio rows. A tap closes the
 * dialog, marks the language confirmed and, only when the pick differs from the current language,
 * stores it with AppLanguage.apply, which also recreates the hosting activity.
 */
package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signal.findActivity

/** The language row's summary: the language the app speaks now, in itself. */
@Composable
fun languageSummary(): String {
    val context = LocalContext.current
    // current falls back from the chosen tag to the phone's first supported language and then to
    // English, so the summary has a name even before any choice is made.
    return AppLanguage.current(context).native
}

/** Picks the app language; a pick is applied at once and counts as confirmed. */
@Composable
fun LanguageSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Read once per context rather than on every recomposition. The selected row therefore stays
    // fixed while the dialog is open, and every tap dismisses the dialog anyway.
    val current = remember(context) { AppLanguage.current(context) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = LanguageUiSingletons.languageIcon,
        title = LanguageUiSingletons.languageSettingsTitle,
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp).selectableGroup()) {
                // Tags are distinct within SUPPORTED, so they work as stable item keys.
                items(AppLanguage.SUPPORTED, key = { it.tag }) { language ->
                    val selected = language.tag == current.tag
                    // Tapping the already selected row still marks the language confirmed without
                    // applying anything. This lets a person accept the phone-derived default as it
                    // is.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(selected = selected, role = Role.RadioButton, onClick = {
                                // Applying recreates the activity, so the dialog is closed first.
                                onDismiss()
                                AppLanguage.markConfirmed(context)
                                if (!selected) AppLanguage.apply(context, language.tag, context.findActivity())
                            })
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio has no handler of its own, so clicks and accessibility go
                        // through the row's selectable modifier and its RadioButton role.
                        RadioButton(selected = selected, onClick = null)
                        // Each name is shown in its own language rather than the app's current
                        // one, so a person can find theirs whatever the app speaks.
                        Text(language.native, Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = LanguageUiSingletons.closeLabel) },
    )
}
