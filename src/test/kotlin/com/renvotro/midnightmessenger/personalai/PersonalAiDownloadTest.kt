package com.renvotro.midnightmessenger.personalai

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import androidx.work.ListenableWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowVMRuntime

/** You → Personal AI on a phone with the memory, storage and Wi-Fi a phone reports; the model host can't be had here. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PersonalAiDownloadTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    /** What a phone reports that Robolectric leaves unset: its memory, its free storage, Wi-Fi that reaches the internet, its 64-bit ARM ABI. */
    private fun aPhone() {
        val ctx = app.activity.applicationContext
        ShadowVMRuntime.setIs64Bit(true)
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 4L shl 30 },
        )
        ShadowStatFs.registerStats(ctx.filesDir.parentFile!!, 16_000_000, 8_000_000, 8_000_000)
        val connectivity = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            },
        )
    }

    @Test
    fun modelDownloadStartsAndStopsAtTheModelHost() {
        NewUser.start(app)
        aPhone()
        assertTrue(app.tap("You"))
        assertTrue(text(), app.tap("Personal AI"))
        // The engine needs ARM's dot-product and half-float instructions, which the app reads from the
        // processor's own report (/proc/cpuinfo, the host's here): elsewhere it turns the phone away.
        if (!PersonalAiDevice.processorSupported()) {
            assertTrue(text(), app.waitForText("The personal AI can't run on this phone."))
            return
        }
        assertTrue(text(), app.waitForText("Download the model"))
        app.onAllNodes(hasText("Download the model", substring = true) and hasClickAction())[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        assertTrue(text(), PersonalAiDownloadWorker.pending(app.activity))
        // WorkManager runs the download once the network allows; here it is run as it would be.
        val result = runBlocking { SignalHarness.runWorker { c, p -> PersonalAiDownloadWorker(c, p) } }
        assertEquals(ListenableWorker.Result.retry(), result)
        assertTrue(text(), app.waitForText("The download didn't finish. Try again."))
    }
}
