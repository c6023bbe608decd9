package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: the user's order of the Community tab is kept across restarts (saveCommunityOrder, then the tab's load). */
@RunWith(AppRunner::class)
class CommunityOrderStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun restart() =
        CommunityOrderStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(CommunityOrderStore, false)

    @Test
    fun savedOrderSurvivesARestartAndLeadsTheTab() = runBlocking {
        saveCommunityOrder(context, listOf("b", " x ", "a", "b", "bad\nid"))
        restart()
        CommunityOrderStore.load(context)
        assertEquals(listOf("b", "x", "a"), CommunityOrderStore.order.value)
        // Saved communities lead in their order; the operator's removed ones drop out, new ones follow.
        assertEquals(listOf("b", "a", "c"), CommunityOrder.ordered(CommunityOrderStore.order.value, listOf("a", "b", "c")))
        CommunityOrderStore.erase(context)
        assertFalse(File(context.noBackupFilesDir, CommunityOrderStore.FILE).exists())
        restart()
        CommunityOrderStore.load(context)
        assertEquals(emptyList<String>(), CommunityOrderStore.order.value)
    }
}
