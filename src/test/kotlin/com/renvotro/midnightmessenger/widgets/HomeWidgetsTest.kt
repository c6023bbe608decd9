package com.renvotro.midnightmessenger.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.privacy.AndroidAppProtectionStorage
import com.renvotro.midnightmessenger.privacy.AppProtectionSettings
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The home-screen widgets as the launcher shows them, redrawn by HomeWidgets as the app asks. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /** Waits for HomeWidgets' background redraw until the widget's [view] shows [text]. */
    private fun awaitText(id: Int, view: Int, text: String): String {
        var shown: CharSequence? = null
        repeat(100) {
            ShadowLooper.idleMainLooper()
            shown = widgets.getViewFor(id)?.findViewById<TextView>(view)?.text
            if (shown.toString() == text) return text
            Thread.sleep(50)
        }
        return shown.toString()
    }

    /** Places a widget of [kind] as a launcher binds one. */
    private fun place(kind: WidgetKind): Int = (100 + kind.ordinal).also { widgets.bindAppWidgetId(it, ComponentName(app, kind.provider)) }

    @Test
    fun aNetworkReadingRedrawsThePlacedNetworkWidget() {
        val id = place(WidgetKind.NETWORK)
        val peers = listOf(RelayClient.PeerCell("a", online = true, latencyMs = 40), RelayClient.PeerCell("b", online = false, latencyMs = null))
        HomeWidgets.noteNetwork(RelayClient.NetworkStatus(available = true, cellsOn = true, cellId = null, peers = peers), System.currentTimeMillis())
        // The home Loft and one online peer, of three.
        assertEquals("2 Lofts online", awaitText(id, R.id.net_headline, "2 Lofts online"))
        assertEquals(3, HomeWidgetStore.read(app).network?.total)
    }

    @Test
    fun favouritesHideWhileTheAppLockIsOn() {
        val id = place(WidgetKind.FAVOURITES)
        HomeWidgets.requestRefresh(app)
        val none = app.getString(R.string.misc_widget_favourites_none)
        assertEquals(none, awaitText(id, R.id.fav_empty, none))
        // Turning App lock on saves the setting, and the save redraws the widgets.
        AndroidAppProtectionStorage(app).write(AppProtectionSettings(enabled = true))
        val locked = app.getString(R.string.misc_widget_favourites_locked)
        assertEquals(locked, awaitText(id, R.id.fav_empty, locked))
    }
}
