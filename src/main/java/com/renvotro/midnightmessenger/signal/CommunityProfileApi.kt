package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.RelayException

/**
 * Community profile calls made through the directory lane: listing lookup, image upload and
 * profile save, plus the user-facing wording for failed profile writes.
 */
object CommunityProfileApi {

    /**
     * Mirrors CommunityDirectoryApi.JoinLookup case for case, so callers of this object need not
     * depend on the directory types.
     */
    sealed interface Lookup {
        /** The community's current public listing. */
        data class Found(val listing: RelayClient.CommunityListing) : Lookup
        data object NotFound : Lookup
        data object AgeGate : Lookup
        data class Problem(val message: String) : Lookup
    }

    /** Re-read a community's current listing, for the join screen's pre-flight. Resolve-only,
     *  not an access check. */
    suspend fun find(handle: String): Lookup = when (val found = CommunityDirectoryApi.joinDetails(handle)) {
        is CommunityDirectoryApi.JoinLookup.Found -> Lookup.Found(found.listing)
        CommunityDirectoryApi.JoinLookup.NotFound -> Lookup.NotFound
        CommunityDirectoryApi.JoinLookup.AgeGate -> Lookup.AgeGate
        is CommunityDirectoryApi.JoinLookup.Problem -> Lookup.Problem(found.message)
    }

    /** Wording for a failed profile write. A relay error code known to
     *  [CommunityPublicProfile.describeError] is narrated by it; a 404 means the server has no
     *  community profiles; anything else falls back to the directory wording. */
    fun problem(error: Throwable): String = CommunityPublicProfile.describeError((error as? RelayException)?.code)
        ?: (error as? RelayException)?.takeIf { it.status == 404 }
            ?.let { "The server doesn't offer community profiles yet. Nothing was changed." }
        ?: CommunityDirectoryApi.problem(error)

    /** Context-aware [problem]: the 404 case uses localized copy. */
    @Suppress("ReturnCount")
    fun problem(context: Context, error: Throwable): String {
        val relayException = error as? RelayException
        // A relay code that describeError recognises takes priority over the 404 check, so a 404
        // carrying a known code still gets the specific wording. This is the same order as the
        // string-only overload, and the two should stay in step.
        CommunityPublicProfile.describeError(relayException?.code)?.let { return it }
        // A non-relay error leaves relayException null, so its status is null and it falls through
        // to the directory wording.
        if (relayException?.status == 404) {
            return context.getString(R.string.comm_profiles_not_offered)
        }
        return CommunityDirectoryApi.problem(error)
    }

    /** Upload prepared image bytes. On success the bytes are written through the process cache
     *  under the returned key, so the new image shows without downloading it again. */
    suspend fun uploadImage(
        communityId: String,
        kind: String,
        prepared: PreparedCommunityImage,
    ): Result<String> {
        // Failures from the directory call come back inside the Result and are not thrown here.
        val result = SignalMessaging.directoryCall { client ->
            client.uploadCommunityImage(communityId, kind, prepared.bytes, prepared.mime)
        }
        // File the bytes under exactly the key the server returned.
        result.onSuccess { fingerprint -> CommunityImageCache.remember(fingerprint, prepared.bytes) }
        // A failed upload is returned unchanged and writes nothing to the cache.
        return result
    }

    /** Apply a profile edit; failures come back inside the [Result]. */
    suspend fun save(communityId: String, profile: CommunityPublicProfile): Result<RelayClient.ProfileSave> =
        SignalMessaging.directoryCall { client -> client.saveCommunityProfile(communityId, profile) }
}
