/*
 * Checks the map's location feed and the saved sharing rules. The first test grants coarse
 * permission, collects `foregroundMapLocations` and feeds one network fix. It then advances the
 * looper to see the state go from AVAILABLE to STALE. The second test writes rules for one profile
 * and reads them back through a new store.
 */
package com.renvotro.midnightmessenger.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The private map's "You" position and the saved sharing choices, as the map screens use them. */
@RunWith(AppRunner::class)
class MapLocationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun anApproximateFixPlacesYouOnTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val seen = mutableListOf<MapLocationState>()
        // Unconfined runs the collection on this thread until it first suspends, so the flow is
        // already listening before the fix is simulated.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { foregroundMapLocations(app).collect { seen += it } }
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.5074; longitude = -0.1278; accuracy = 800f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the main looper so the simulated fix reaches the listener and lands in `seen`.
        ShadowLooper.idleMainLooper()
        val fix = seen.last().fix!!
        assertEquals(MapLocationStatus.AVAILABLE, seen.last().status)
        assertTrue(fix.approximatePermission)
        // A coarse fix opens the map at a rounded centre.
        assertEquals(51.5, LocalMapLocationPolicy.initialCentre(fix).first, 1e-9)
        // Thirty seconds later the position is dropped as stale.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(MapLocationStatus.STALE, seen.last().status)
        // Cancelling the scope ends the collection.
        scope.cancel()
    }

    @Test
    fun sharingChoicesAreSavedSealedPerProfile() = runBlocking {
        val rules = MapShareRules(LocationVisibility.REGION, MapAudience.FRIENDS, MapShareDuration.ONE_HOUR, 2_500)
        // Starts from what is saved and replaces only the DATING rules.
        val chosen = MapSharingPreferenceStore(app).read().withRules(MapPrivacyProfile.DATING, rules)
        MapSharingPreferenceStore(app).write(chosen)
        // A fresh store reads from storage, not from the writer's memory.
        val read = MapSharingPreferenceStore(app).read()
        assertEquals(rules, read.rules(MapPrivacyProfile.DATING))
        // A profile that was never set reads back as the default rules.
        assertEquals(MapShareRules(), read.rules(MapPrivacyProfile.PERSONAL))
    }
}
