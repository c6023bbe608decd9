/*
 * Keeps a process-wide incognito keyboard setting and applies it to text input. IncognitoKeyboard
 * holds the value in one StateFlow, loaded from SharedPreferences on first read and written back
 * on each change. IncognitoKeyboardScope collects that flow and, while it is on, intercepts input
 * method starts beneath it to add the imeOptions flag. IncognitoKeyboardRow's switch writes
 * through setEnabled, so every collector updates together.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.unit.dp

/** Best-effort incognito keyboard preference (advisory; IME may ignore). Default ON. */
object IncognitoKeyboard {
    const val LABEL = "Incognito keyboard"
    const val DETAIL = "Asks your keyboard not to learn from what you type (keyboards may ignore this)."
    private const val PREFS = "privacy_keyboard_v1"
    private const val KEY = "incognito"
    private val enabledFlow = MutableStateFlow(true)
    /**
     * Once true, state() stops reading preferences, so a value set by setEnabled is not replaced
     * by a later read.
     */
    @Volatile private var loaded = false

    /**
     * Loads with the application context and falls back to true when nothing is stored; every call
     * returns the same flow.
     */
    fun state(context: Context): StateFlow<Boolean> {
        if (!loaded) {
            enabledFlow.value = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)
            loaded = true
        }
        return enabledFlow
    }

    fun isEnabled(context: Context): Boolean = state(context).value

    /**
     * apply() writes asynchronously. Setting loaded first keeps a later state() call from
     * reloading and overwriting the new value, and the flow update notifies collectors at once.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, enabled).apply()
        loaded = true
        enabledFlow.value = enabled
    }

    /** NO_PERSONALIZED_LEARNING flag (0x01000000) applied when [enabled], else unchanged. */
    fun imeOptions(current: Int, enabled: Boolean): Int =
        if (enabled) current or 0x01000000 else current
}

@Composable
fun IncognitoKeyboardScope(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val enabled by IncognitoKeyboard.state(context).collectAsState()
    // When the setting is off, content is composed directly with no interceptor.
    if (!enabled) {
        content()
        return
    }

    // Each start request is replaced by one that delegates to the original and then edits the
    // EditorInfo it filled.
    InterceptPlatformTextInput(
        interceptor = object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                session: PlatformTextInputSession
            ): Nothing = session.startInputMethod(
                PlatformTextInputMethodRequest { outAttributes ->
                    val inputConnection = request.createInputConnection(outAttributes)
                    // This runs after createInputConnection has filled outAttributes, so the flag
                    // is ORed onto the editor's own options instead of being overwritten by them.
                    // true is passed because this branch only runs when the setting is on.
                    outAttributes.imeOptions = IncognitoKeyboard.imeOptions(outAttributes.imeOptions, true)
                    inputConnection
                }
            )
        },
        content = content
    )
}

@Composable
fun IncognitoKeyboardRow() {
    val context = LocalContext.current
    val enabled by IncognitoKeyboard.state(context).collectAsState()
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Keyboard, contentDescription = null, Modifier.size(22.dp), tint = colors.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Incognito keyboard", color = colors.onSurface)
            Text(
                "Asks your keyboard not to learn from what you type (keyboards may ignore this). Applies to chats and account fields.",
                color = colors.onSurfaceVariant,
                fontSize = AppType.labelMedium
            )
        }
        // setEnabled persists and publishes the change, which flows back into enabled here and
        // into every IncognitoKeyboardScope.
        Switch(checked = enabled, onCheckedChange = { IncognitoKeyboard.setEnabled(context, it) })
    }
}
