/*
 * Exercises the shell's stored settings and cached content under AppRunner, on the application
 * context's own preferences and files. Each test writes through a store object, then reads back
 * both through that object and, in several cases, straight from the preferences file or a files
 * directory. This pins the file and key names the stores use. Tests that switch a setting off set
 * it back on at the end. The two save helpers are handed Compose state holders, and the tests
 * check that those holders and the store agree once the save completes.
 */
package com.renvotro.midnightmessenger.ui

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileStore
import com.renvotro.midnightmessenger.host.AppHost
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.location.MapPrivacyProfile
import com.renvotro.midnightmessenger.location.MapShareRules
import com.renvotro.midnightmessenger.location.MapSharingPreferenceStore
import com.renvotro.midnightmessenger.location.MapSharingPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The shell's settings and content stores, on the app's own storage, as their screens use them. */
@RunWith(AppRunner::class)
class ShellStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun incognitoKeyboardSettingIsKeptAndFlagsTheKeyboard() {
        IncognitoKeyboard.setEnabled(context, false)
        assertFalse(IncognitoKeyboard.isEnabled(context))
        // The default here is true, so reading false proves the store wrote to
        // "privacy_keyboard_v1" under "incognito".
        assertFalse(context.getSharedPreferences("privacy_keyboard_v1", Context.MODE_PRIVATE).getBoolean("incognito", true))
        // The incognito flag bit is ORed onto the given options, leaving the low value 6 intact.
        assertEquals(0x01000006, IncognitoKeyboard.imeOptions(6, true))
        // This sets the keyboard back to enabled.
        IncognitoKeyboard.setEnabled(context, true)
    }

    @Test
    fun hapticsFollowTheSettingAndDoNotDisturb() {
        AppHaptics.setOn(context, true)
        assertTrue(AppHaptics.allowed(context))
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Without policy access, the shadow would ignore the interruption filter change below.
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Priority-only Do Not Disturb suppresses haptics even with the setting on.
        assertFalse(AppHaptics.allowed(context))
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        AppHaptics.setOn(context, false)
        // With Do Not Disturb cleared, the setting alone now turns haptics off.
        assertFalse(AppHaptics.allowed(context))
        // This sets haptics back on.
        AppHaptics.setOn(context, true)
    }

    @Test
    fun permissionPromptBookkeepingRemembersAsksAndNotNow() {
        val permissions = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        assertFalse(PermissionPromptStore.askedBefore(context, permissions))
        PermissionPromptStore.markAsked(context, arrayOf(android.Manifest.permission.RECORD_AUDIO))
        // Marking one of the two permissions as asked is enough for the pair to count as asked.
        assertTrue(PermissionPromptStore.askedBefore(context, permissions))
        PermissionPromptStore.markNotNow(context, PermissionKind.CAMERA_MIC)
        assertTrue(PermissionPromptStore.shown(context, PermissionKind.CAMERA_MIC))
        // "Not now" is kept per kind, so CONTACTS is unaffected by CAMERA_MIC.
        assertFalse(PermissionPromptStore.shown(context, PermissionKind.CONTACTS))
    }

    @Test
    fun storyRingsRememberTheSeenVersionOnlyForward() {
        WelcomeTourStore.markSeen(context, 3)
        // A lower version after 3 must not move the record back.
        WelcomeTourStore.markSeen(context, 2)
        assertEquals(3, WelcomeTourStore.seenVersion.value)
        // Both the in-memory value and the stored "seen_version" keep the highest version.
        assertEquals(3, context.getSharedPreferences("welcome_tour_v1", Context.MODE_PRIVATE).getInt("seen_version", 0))
        RemembranceStore.markSeen(context, 2026)
        // Reloading must read the stored year back into `seenYear`.
        RemembranceStore.load(context)
        assertEquals(2026, RemembranceStore.seenYear.value)
    }

    @Test
    fun funniesShowTheStripLeftByTheLastSession() {
        // This stands in for files a previous session left in the store's "funnies" directory.
        val dir = File(context.filesDir, "funnies").apply { mkdirs() }
        File(dir, "latest.json").writeText("""{"number":3,"title":"Homing","image":"/comics/3.png"}""")
        File(dir, "latest.img").outputStream().use {
            // This writes a 4×4 PNG so the cached image has something to decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // `load` is a suspend call, so it is run to completion before the state is checked.
        runBlocking { FunniesStore.load(context) }
        assertEquals("Homing", FunniesStore.strip.value?.title)
        assertNotNull(FunniesStore.image.value)
        FunniesStore.markSeen(context, 3)
        FunniesStore.markSeen(context, 2)
        // As with the tour, the seen strip number only moves forward.
        assertEquals(3, FunniesStore.seen.value)
    }

    /** The bundled texts the help cards, the hop explainer and About the developer read (the test
     *  resource package carries no assets, so the files are read from the source tree). */
    @Test
    fun bundledHelpPrivacyAndDeveloperTextsParse() {
        // The path is resolved from AppHost.root into the source tree.
        fun asset(name: String) = File(AppHost.root, "src/main/assets/$name").readText()
        val help = SettingsHelp.parse(asset("settings-help.json"), "en")
        assertEquals("Read receipts", help.answer("read_receipts")?.title)
        assertTrue(LoftPrivacy.parse(asset(LoftPrivacy.ASSET), "en").steps.isNotEmpty())
        // The developer file must carry exactly three tip presets.
        assertEquals(3, DeveloperInfo.parse(asset("developer.json")).tipPresets.size)
    }

    @Test
    fun communityProfileEditClosesOnlyAfterItIsSaved() = runBlocking {
        val store = CommunityProfileStore(context)
        val profile = CommunityProfile(name = "Pigeon fanciers", introduction = "Birds")
        val saving = mutableStateOf(false)
        val error = mutableStateOf(false)
        val shown = mutableStateOf(CommunityProfile())
        val editing = mutableStateOf(true)
        val matching = mutableStateOf(true)
        saveCommunityProfile(store, profile, saving, error, shown, editing, matching)
        assertEquals(profile, shown.value)
        // After the save, editing is closed and no saving or error flag is left set.
        assertFalse(editing.value || saving.value || error.value)
        // The profile is read back from the store, not only from the shown state.
        assertEquals(profile, store.read())
    }

    @Test
    fun mapSharingPreferencesSaveReportsSaved() = runBlocking {
        val store = MapSharingPreferenceStore(context)
        val snapshot = MapSharingPreferences(mapOf(MapPrivacyProfile.DATING to MapShareRules(safetyRadiusFeet = 2000)))
        val saved = mutableStateOf(MapSharingPreferences())
        val status = mutableStateOf("")
        val saving = mutableStateOf(true)
        // Saving goes through the same helper the location screen uses, with its status and saving
        // flag.
        saveLocationPreferences(store, snapshot, context, saved, status, saving)
        assertEquals("Saved", status.value)
        assertFalse(saving.value)
        // The 2000 ft radius for DATING must survive a fresh read.
        assertEquals(2000, store.read().rules(MapPrivacyProfile.DATING).safetyRadiusFeet)
    }
}
