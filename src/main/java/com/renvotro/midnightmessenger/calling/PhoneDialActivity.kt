/*
 * Builds one Compose screen where an editable number, prefilled from a dial intent, must pass a
 * check before the user can open a review step for a carrier call. Three remembered flags, number,
 * review and setup, decide which dialogs appear over the form. PhoneNumber.normalize runs once to
 * seed the field and again on each recomposition to enable the review button. The two dialogs are
 * composed before the Surface, so they show alongside the form whenever their flag is true.
 */
package com.renvotro.midnightmessenger.calling

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.CarrierCallReview
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.ui.PhoneSetupDialog

/** Dial screen: takes an optional tel: number from ACTION_DIAL and lets the user review it
 *  before placing a carrier call. */
class PhoneDialActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent, so the screen holding the number is kept out of screenshots and
        // non-secure displays from the first frame.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Any other action or scheme, or a number that normalize rejects, starts the field empty;
        // a mailto: URI, for example, yields "".
        val candidate =
            if (intent?.action == Intent.ACTION_DIAL && intent.data?.scheme == "tel") {
                // Prefill from the number delivered with ACTION_DIAL.
                PhoneNumber
                    .normalize(intent.data?.schemeSpecificPart.orEmpty()).orEmpty()
            } else {
                ""
            }
        setContent {
            // Loaded once by remember, so typing, which recomposes the screen, does not reread the
            // preferences file named "MainActivity".
            val appearance = remember {
                val prefs = getSharedPreferences("MainActivity", MODE_PRIVATE)
                AndroidAppearanceStore(prefs).load()
            }
            MidnightTheme(appearance) {
                // Seeded from candidate only on first composition; plain remember does not survive
                // activity recreation, so a configuration change reseeds from the intent and drops
                // edits.
                var number by remember { mutableStateOf(candidate) }
                var review by remember { mutableStateOf(false) }
                var setup by remember { mutableStateOf(false) }
                if (setup) {
                    PhoneSetupDialog(onClose = { setup = false })
                }
                // The dialog gets the text as typed, not the normalized form.
                if (review) {
                    CarrierCallReview(number, onClose = { review = false })
                }
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.systemBarsPadding().imePadding().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Phone", style = MaterialTheme.typography.headlineLarge)
                        OutlinedTextField(
                            value = number,
                            onValueChange = { if (it.length <= 64) number = it },
                            label = { Text("Phone number") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                        )
                        // Recomputed on every recomposition, so the button's enabled state follows
                        // each keystroke.
                        val valid = PhoneNumber.normalize(number) != null
                        Button(
                            onClick = { review = true },
                            enabled = valid,
                        ) { Text("Review call") }
                        // Rechecked on each recomposition, including the one after the setup
                        // dialog closes, so the offer appears only while held returns false.
                        if (!PhoneSetup.held(this@PhoneDialActivity)) {
                            TextButton(
                                onClick = { setup = true },
                            ) { Text("Set phone as common dialer") }
                        }
                        TextButton(
                            onClick = { finish() },
                        ) { Text("Cancel") }
                    }
                }
            }
        }
    }
}
