/*
 * Draws the in-call UI from the shared PhoneCalls flows and sends each button press to
 * PhoneCalls.service. When the service is missing, a press does nothing and the callback returns
 * false. The screen polls the keyguard state, and that lock state controls whether contacts load
 * and whether the quick contact editor is shown. A finish timer runs only while no calls are
 * listed. Any tones still playing are stopped when the screen is no longer visible.
 */
package com.renvotro.midnightmessenger.calling

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.ContactBookCache
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.ui.QuickContactEditor
import com.renvotro.midnightmessenger.ui.QuickContactTarget
import kotlinx.coroutines.delay

/**
 * The in-call screen, shown over the lock screen. The service is read from
 * the PhoneCalls registry. When the call stack stays empty, the activity
 * finishes itself.
 */
class PhoneCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording of this screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // These let the screen appear over the keyguard and wake the display for incoming or
        // active calls.
        setShowWhenLocked(true); setTurnScreenOn(true)
        setContent {
            // Loaded once per composition from the main activity's preferences file, so appearance
            // changes made while this screen is open are not picked up.
            val prefs = remember { AndroidAppearanceStore(getSharedPreferences("MainActivity", MODE_PRIVATE)).load() }
            MidnightTheme(prefs) {
                val calls by PhoneCalls.state.collectAsStateWithLifecycle()
                val audio by PhoneCalls.audio.collectAsStateWithLifecycle()
                val addCallAllowed by PhoneCalls.addCallAllowed.collectAsStateWithLifecycle()
                val ended by PhoneCalls.ended.collectAsStateWithLifecycle()
                // Contact cards load only while unlocked.
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                var unlocked by remember { mutableStateOf(false) }
                // Poll the lock state while resumed.
                LaunchedEffect(lifecycle) {
                    // The loop is cancelled on pause and restarted on resume, so polling runs only
                    // in the foreground and notices an unlock within about 1.5 seconds.
                    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        while (true) {
                            // A missing KeyguardManager makes this comparison false, so the screen
                            // is treated as locked.
                            unlocked = getSystemService(KeyguardManager::class.java)
                                ?.isKeyguardLocked == false
                            delay(1500)
                        }
                    }
                }
                // Keyed on unlocked, so the load runs again each time the device goes from locked
                // to unlocked.
                LaunchedEffect(unlocked) { if (unlocked) ContactBookCache.load(ContactBookStore(applicationContext)) }
                // Null means contacts are withheld, either because the device is locked or because
                // the cache has not loaded yet. A loaded cache with no snapshot gives an empty
                // list instead.
                val contacts = if (unlocked && ContactBookCache.loaded) ContactBookCache.snapshot?.contacts ?: emptyList() else null
                // Phone number whose contact card is being edited here.
                var editPhone by remember { mutableStateOf<String?>(null) }
                // With no calls left, finish after a short delay, or a longer
                // one once a call has ended. An open card editor, or one that
                // has been opened, keeps this screen up.
                var editorOpened by remember { mutableStateOf(false) }
                // A change to any key cancels a pending delay. For example, if the last call ends
                // and a new call arrives two seconds into a 4,000 ms wait, the finish is
                // cancelled. The ended value is not a key, so it is read only when the effect
                // starts.
                LaunchedEffect(calls.isEmpty(), editPhone, editorOpened) {
                    if (calls.isEmpty() && editPhone == null && !editorOpened) {
                        delay(if (ended != null) 4_000 else 1_500); finish()
                    }
                }
                // The remembered lambda keeps the same instance across recompositions while adding
                // calls is allowed.
                val addCall = if (addCallAllowed) remember {
                    { startActivity(Intent(this@PhoneCallActivity, PhoneDialActivity::class.java)
                        .setAction(Intent.ACTION_DIAL)) }
                } else null
                PhoneCallScreen(
                    calls = calls,
                    audio = audio,
                    onAction = remember { { id, action -> PhoneCalls.service?.act(id, action) == true } },
                    onMute = remember { { PhoneCalls.service?.mute() == true } },
                    onRoute = remember { { r -> PhoneCalls.service?.route(r) == true } },
                    onTone = remember { { id, c -> PhoneCalls.service?.tone(id, c) == true } },
                    lineChoices = remember {
                        { id ->
                            PhoneCalls.service?.let { svc ->
                                svc.lines().mapIndexed { index, line ->
                                    svc.lineLabel(line, index) to { svc.selectLine(id, line) }
                                }
                            } ?: emptyList()
                        }
                    },
                    onClose = remember { { finish() } },
                    onMerge = remember { { a, b -> PhoneCalls.service?.merge(a, b) == true } },
                    onAddCall = addCall,
                    contacts = contacts,
                    onEditContact = remember { { number: String -> editorOpened = true; editPhone = number } },
                    ended = ended,
                )
                // If the device locks while editing, the editor is hidden but editPhone is kept,
                // so the editor comes back after unlock.
                val target = editPhone?.takeIf { unlocked }
                if (target != null) {
                    QuickContactEditor(QuickContactTarget(null, target, null, null), { editPhone = null })
                }
            }
        }
    }

    override fun onStop() {
        // Tones are stopped before the superclass call whenever the activity leaves the screen.
        PhoneCalls.service?.stopTones()
        super.onStop()
    }
}
