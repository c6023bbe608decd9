package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * A small persistent community id → picture id map for the discovery surfaces,
 * cached as JSON in the app's cache directory.
 */
object CommunityPictureIndex {

    private const val FILE = "community-picture-index.json"

    // Validated on every read from disk too.
    private val ID = Regex("^[0-9a-f-]{36}$")

    @Volatile
    private var file: File? = null

    @Volatile
    private var refreshed = false

    private val _pictures = MutableStateFlow<Map<String, String>>(emptyMap())

    /** community id → picture id. */
    val pictures: StateFlow<Map<String, String>> = _pictures

    fun init(context: Context) {
        // Only the first call reads the disk. The file is set before parsing, so a corrupt cache
        // is not read again.
        if (file != null) return
        val f = File(context.cacheDir, FILE)
        file = f
        runCatching {
            // A missing file, a file of 256 KiB or more, or unparsable JSON leaves the map as it
            // is.
            if (f.isFile && f.length() < 256 * 1024) {
                val obj = JSONObject(f.readText())
                val map = hashMapOf<String, String>()
                obj.keys().forEach { id ->
                    val picture = obj.optString(id)
                    // Re-validate on read.
                    if (ID.matches(id) && CommunityPublicProfile.IMAGE_ID.matches(picture)) {
                        map[id] = picture
                    }
                }
                // The right side wins, so pictures recorded before this load override the cached
                // ones.
                _pictures.value = map + _pictures.value
            }
        }
    }

    /** Merge observed pictures in. A missing or invalid picture removes the known one. */
    fun record(entries: Map<String, String?>) {
        if (entries.isEmpty()) return
        val next = _pictures.value.toMutableMap()
        entries.forEach { (id, picture) ->
            if (!ID.matches(id)) return@forEach
            if (picture != null && CommunityPublicProfile.IMAGE_ID.matches(picture)) {
                next[id] = picture
            } else {
                // No valid picture: forget the old one.
                next.remove(id)
            }
        }
        // An unchanged map causes no new emission and no disk write.
        if (next == _pictures.value) return
        _pictures.value = next
        // Before init, changes are kept only in memory.
        val f = file ?: return
        runCatching {
            val out = JSONObject()
            // Bound the document to 2000 entries.
            next.entries.take(2000).forEach { (id, picture) -> out.put(id, picture) }
            // Write beside the cache and rename over it, so an interrupted write leaves the old
            // file in place.
            val part = File(f.parentFile, "$FILE.part")
            part.writeText(out.toString())
            part.renameTo(f)
        }
    }

    /** Record the listings' own pictures. */
    fun recordListings(list: List<RelayClient.CommunityListing>) {
        // Empty profiles are skipped so they don't erase a known picture. A duplicate id keeps its
        // last entry.
        record(
            list
                .filter { it.profile != CommunityPublicProfile.EMPTY }
                .associate { it.id to it.profile.avatar },
        )
    }

    /** Record the pictures of directory communities. */
    fun recordDirectory(list: List<DirectoryCommunity>) {
        record(
            list
                .filter { it.profile != CommunityPublicProfile.EMPTY }
                .associate { it.id to it.profile.avatar },
        )
    }

    /**
     * Once per process: load the cache, then record pictures from the
     * default directories and from the relay's listings. A failed source
     * simply keeps what is already known.
     */
    suspend fun refreshOnce(context: Context) {
        // This is set before fetching, so a failed refresh is not repeated in this process.
        if (refreshed) return
        refreshed = true
        init(context)
        CommunityDirectoryApi.defaults().getOrNull()?.let { recordDirectory(it) }
        // The relay's own listings.
        runCatching { SignalMessaging.listCommunities(context) }.getOrNull()?.let { recordListings(it) }
    }
}
