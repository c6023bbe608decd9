/*
 * Drives HideIp and LoftHopSetting as the settings screens do. Each test checks the live effect
 * and the value saved in shared preferences. Choosing CELLS turns the cell tunnel on with Tor off,
 * OFF turns the tunnel off, and load() reads the saved mode back. An older install's boolean
 * "enabled" in hide_my_ip is read as TOR and saved again as the string mode "tor".
 */
package com.renvotro.midnightmessenger.privacy

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.LoftHopTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** "Hide my IP" and the Loft-hop switch as their screens set them: one mode at a time, kept for the next start. */
@RunWith(AppRunner::class)
class HideIpTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theCellTunnelModeIsAppliedAndKept() {
        HideIp.setMode(app, HideIpMode.CELLS)
        assertTrue(CellTunnelController.active)
        // Only one mode is active at a time, so choosing the cell tunnel leaves Tor disabled.
        assertFalse(TorController.isEnabled(app))
        // The next start reads the saved mode back.
        assertEquals(HideIpMode.CELLS, HideIp.load(app))

        HideIp.setMode(app, HideIpMode.OFF)
        assertFalse(CellTunnelController.active)
        assertEquals(HideIpMode.OFF, HideIp.load(app))
    }

    @Test
    fun anOlderInstallsTorSwitchBecomesTheTorMode() {
        val prefs = app.getSharedPreferences("hide_my_ip", Context.MODE_PRIVATE)
        prefs.edit().clear().putBoolean("enabled", true).commit()
        assertEquals(HideIpMode.TOR, HideIp.load(app))
        assertEquals("tor", prefs.getString("mode", null))
        // Puts the mode back to OFF so the migrated TOR mode is not left saved.
        HideIp.setMode(app, HideIpMode.OFF)
    }

    @Test
    fun theLoftHopSwitchReachesTheTransportAtOnce() {
        // switchOn() follows set() at once, with no restart in between, and the same value is
        // stored under loft_hop_v1.
        LoftHopSetting.set(app, false)
        assertFalse(LoftHopTransport.switchOn())
        LoftHopSetting.set(app, true)
        assertTrue(LoftHopTransport.switchOn())
        assertTrue(app.getSharedPreferences("loft_hop_v1", Context.MODE_PRIVATE).getBoolean("enabled", false))
    }
}
