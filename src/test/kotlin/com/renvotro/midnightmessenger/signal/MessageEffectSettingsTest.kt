/*
 * Calls MessageEffectSettings on the shared test context, then reads the same preference file
 * directly, so the played marker is checked both through the settings object and in what was
 * stored.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Message effects play once: a played effect is remembered on disk; suggestions are on until turned off. */
@RunWith(AppRunner::class)
class MessageEffectSettingsTest {
    @Test
    fun playedEffectIsRememberedAndSuggestionsToggle() {
        assertFalse(MessageEffectSettings.wasPlayed(ctx, "peer-1@42"))
        MessageEffectSettings.markPlayed(ctx, "peer-1@42")
        assertTrue(MessageEffectSettings.wasPlayed(ctx, "peer-1@42"))
        // The played keys are kept in one string under "played"; contains only shows the key is
        // somewhere in it, not how keys are separated.
        assertTrue(ctx.getSharedPreferences("message_effects", 0).getString("played", "")!!.contains("peer-1@42"))
        assertTrue(MessageEffectSettings.suggestionsOn(ctx))
        MessageEffectSettings.setSuggestions(ctx, false)
        assertFalse(MessageEffectSettings.suggestionsOn(ctx))
    }
}
