package com.renvotro.midnightmessenger.passport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.VerifiedFacts

/** A screen with a back arrow, a title and scrolling content. */
@Composable
private fun PassportPage(title: String, onBack: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
            }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/** What the passport check verifies and what leaves the phone. */
@Composable
fun PassportChecksExplainScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    PassportPage(stringResource(R.string.pass_how_title), onBack, modifier) {
        Text(stringResource(R.string.pass_what_we_check), style = MaterialTheme.typography.titleMedium)
        Text("The ZKPassport app reads your passport's chip on your phone and checks its government signature.")
        Text("It then makes a zero-knowledge proof: a yes-or-no answer to each check, such as \"is 18 or older\", without the passport's data.")
        Text("Only the proof comes back here. Your name, number, photo and birth date are never sent to this app or to anyone.")
        Text(
            "Finer facts (age range, nationality, sex marker) are added only if you choose them, and you decide who may see each one.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Warns that the check continues in the ZKPassport app, then comes back here. */
@Composable
fun ZkPassportBeforeSwitchScreen(onContinue: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    PassportPage("Before you switch", onBack, modifier) {
        Text("The check continues in the ZKPassport app. Keep your passport ready to hold against the back of the phone.")
        Text("When the app says it is done, come back here; this screen waits for the proof.")
        Text(
            "The ZKPassport app is separate software. It shows you exactly which checks this app asked for before anything is proven.",
            style = MaterialTheme.typography.bodySmall,
        )
        Button(onContinue, Modifier.fillMaxWidth()) { Text("Continue to ZKPassport") }
        TextButton(onBack) { Text(stringResource(R.string.action_cancel)) }
    }
}

/** Chooses the finer facts to bring in; none is chosen unless the user turns it on. */
@Composable
fun PassportChoicesScreen(
    initial: PassportChoices,
    onBack: () -> Unit,
    onExplain: () -> Unit,
    onConfirm: (PassportChoices) -> Unit,
    modifier: Modifier = Modifier,
) {
    var ageBracket by remember { mutableStateOf(initial.ageBracket) }
    var nationality by remember { mutableStateOf(initial.nationality) }
    var sexMarker by remember { mutableStateOf(initial.sexMarker) }
    PassportPage("Choose what to prove", onBack, modifier) {
        Text("These facts are optional. Each one is added only if you turn it on here.")
        Text("Age range", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = ageBracket == null, onClick = { ageBracket = null }, label = { Text("Don't add") })
            VerifiedFacts.AGE_BRACKETS.forEach { band ->
                FilterChip(selected = ageBracket == band, onClick = { ageBracket = band }, label = { Text(PassportFacts.range(band)) })
            }
        }
        ChoiceRow("Nationality", nationality) { nationality = it }
        ChoiceRow("Sex marker", sexMarker) { sexMarker = it }
        OutlinedButton(onExplain, Modifier.fillMaxWidth()) { Text(stringResource(R.string.pass_how_button)) }
        Button(
            { onConfirm(PassportChoices(ageBracket, nationality, sexMarker)) },
            Modifier.fillMaxWidth(),
        ) { Text("Continue") }
    }
}

@Composable
private fun ChoiceRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Shown when the ZKPassport app isn't installed: install it, then start again or reopen the link. */
@Composable
fun ZkPassportInstallCard(onInstall: () -> Unit, onRestart: () -> Unit, onReopen: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Install ZKPassport", style = MaterialTheme.typography.titleMedium)
            Text("The passport check runs in the free ZKPassport app. Install it, then open the check again.")
            Button(onInstall, Modifier.fillMaxWidth()) { Text("Get ZKPassport") }
            OutlinedButton(onReopen, Modifier.fillMaxWidth()) { Text("Open the check in ZKPassport") }
            TextButton(onRestart) { Text("Start a new check") }
        }
    }
}

/** The proven facts, each with who may see it; choosing an audience publishes the fact. */
@Composable
fun PassportFactRows(
    facts: List<Pair<String, String>>,
    audienceOf: (String) -> Audience,
    onPublishFact: (String, Audience) -> Unit,
    offerPublish: Boolean,
) {
    val locale = LocalConfiguration.current.locales[0]
    facts.forEach { (field, value) ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    when (field) {
                        VerifiedFacts.AGE_BRACKET -> "Age range"
                        VerifiedFacts.NATIONALITY -> "Nationality"
                        VerifiedFacts.SEX_MARKER -> "Sex marker"
                        else -> field
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    when (field) {
                        VerifiedFacts.AGE_BRACKET -> PassportFacts.range(value)
                        VerifiedFacts.NATIONALITY -> PassportFacts.countryName(value, locale)
                        VerifiedFacts.SEX_MARKER -> PassportFacts.sexLetter(value)
                        else -> value
                    },
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (offerPublish) {
                    Text(stringResource(R.string.pass_show_on_profile), style = MaterialTheme.typography.labelMedium)
                    FactAudienceChooser(audienceOf(field), { choice -> onPublishFact(field, choice) })
                }
            }
        }
    }
}

/** Who may see one fact; "not shown" keeps it to the user alone. */
@Composable
fun FactAudienceChooser(current: Audience, onChoose: (Audience) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PassportFacts.AUDIENCES.forEach { option ->
            val audience = option ?: Audience.ONLY_ME
            FilterChip(
                selected = current == audience,
                onClick = { if (current != audience) onChoose(audience) },
                label = { Text(if (option == null) "Not shown" else audience.label) },
            )
        }
    }
}
