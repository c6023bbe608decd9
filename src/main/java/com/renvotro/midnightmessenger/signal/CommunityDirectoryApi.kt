package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.passport.PassportChoices
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.RelayException
import org.json.JSONObject

/**
 * The Signal-oriented funnel into the server's directory, profile-verification,
 * and owner surfaces.
 *
 * Relay calls go through [SignalMessaging.directoryCall].
 *
 * @see SignalMessaging.directoryCall
 */
internal object CommunityDirectoryApi {

    /**
     * Product sentences for the relay's machine codes; anything unknown falls
     * back to [SignalMessaging.describe].
     */
    fun problem(error: Throwable?): String = when ((error as? RelayException)?.code) {
        "too_many_interests" -> "Pick up to 12 interests."
        "unknown_host" -> "No account has that host username on this server."
        "invalid_order" -> "The order must be a number from 1 to 99."
        "invalid_age_gate" -> "That age gate isn't supported."
        "invalid_category" -> "That category isn't one the server knows."
        "verify_unavailable" -> "The verification service isn’t reachable right now. Nothing changed; try again later."
        "not_verified" -> "The server doesn’t have a finished check for this account yet."
        "bad_attestation" -> "The verification couldn’t be confirmed. Try again."
        "attestation_stale" -> "The verification couldn’t be confirmed. Try again."
        "attestation_account_mismatch" -> "The verification couldn’t be confirmed. Try again."
        "dev_attestation_refused" -> "A test-mode check can’t be shown as Verified."
        "not_owner" -> "Only the CarrierMSG owner can do this."
        "owner_only" -> "Only the CarrierMSG owner can do this."
        "forbidden" -> "Only the CarrierMSG owner can do this."
        else -> SignalMessaging.describe(error ?: IllegalStateException())
    }

    // ── Directory ─────────────────────────────────────────────────────────────

    /** The default communities. Feeds the shared picture index. */
    suspend fun defaults(): Result<List<DirectoryCommunity>?> = SignalMessaging.directoryCall { relay ->
        relay.communityDefaultsJson()?.let(CommunityDirectoryParser::defaults)
    }.onSuccess { list -> list?.let(CommunityPictureIndex::recordDirectory) }

    /** A search page. Its results feed the picture index. */
    suspend fun search(query: String, category: String?, page: Int): Result<DirectoryPage?> =
        SignalMessaging.directoryCall { relay ->
            relay.searchCommunitiesJson(query, category, page)?.let { CommunityDirectoryParser.page(it, page) }
        }.onSuccess { result -> result?.results?.let(CommunityPictureIndex::recordDirectory) }

    /** Community suggestions for the user's interests. */
    suspend fun suggest(interests: List<String>): Result<List<String>?> =
        SignalMessaging.directoryCall { relay -> relay.suggestCommunitiesJson(interests)?.let(CommunityDirectoryParser::suggest) }

    /** The interest tag vocabulary, or null on any failure. */
    suspend fun interestTags(): List<String>? =
        SignalMessaging.directoryCall { relay -> relay.communityInterestsJson()?.let(Interests::parseTable) }.getOrNull()

    // ── Owner ─────────────────────────────────────────────────────────────────

    /** The owner's moderation list. */
    suspend fun adminList(): Result<List<DirectoryCommunity>?> =
        SignalMessaging.directoryCall { relay -> relay.adminCommunitiesJson()?.let(CommunityDirectoryParser::adminList) }

    /** Remove a community from the directory. */
    suspend fun adminRemove(id: String): Result<Unit> =
        SignalMessaging.directoryCall { relay -> relay.adminRemoveCommunity(id) }

    /** Apply the owner's "official" settings from [form] to one directory entry. */
    suspend fun adminMarkOfficial(id: String, form: OfficialForm): Result<DirectoryCommunity> =
        SignalMessaging.directoryCall { relay ->
            CommunityDirectoryParser.community(
                JSONObject(
                    relay.adminSetOfficial(
                        id,
                        form.official,
                        form.order,
                        form.category,
                        form.ageGate,
                        form.hostChange,
                        form.host
                    )
                )
            ) ?: throw RelayException(502, "malformed_response")
        }

    // ── Profile verification ──────────────────────────────────────────────────

    /** The caller's role from the founding status document, or null. */
    suspend fun role(context: Context): String? {
        // Any failure fetching the founding status is reported the same as having no role.
        val status = SignalMessaging.foundingStatus(context).getOrNull() ?: return null
        // optString gives "" for a missing key and the text "null" for a JSON null, so both are
        // treated as no role.
        val role = status.optString("role").takeIf { it.isNotEmpty() && it != "null" }
        return role
    }

    // ── Created-group join ────────────────────────────────────────────────────

    /**
     * The outcome of resolving a community handle. [NotFound] is the relay
     * returning no listing; [AgeGate] comes from the relay's stable code rather
     * than its sentence.
     */
    sealed interface JoinLookup {
        data class Found(val listing: RelayClient.CommunityListing) : JoinLookup
        data object NotFound : JoinLookup
        data object AgeGate : JoinLookup
        data class Problem(val message: String) : JoinLookup
    }

    /**
     * Resolves a handle for joining. A successful call with no listing is NotFound rather than a
     * failure, so callers can tell "no such community" from an error.
     */
    suspend fun joinDetails(handle: String): JoinLookup =
        SignalMessaging.directoryCall { relay -> relay.findCommunity(handle) }.fold(
            onSuccess = { listing -> if (listing != null) JoinLookup.Found(listing) else JoinLookup.NotFound },
            onFailure = { error ->
                if ((error as? RelayException)?.code == "age_verification_required") {
                    // Matched on the relay's machine code, so a change to the relay's wording
                    // doesn't break the age-gate path.
                    JoinLookup.AgeGate
                } else {
                    // Known codes become the sentences in problem(); anything else falls back to
                    // SignalMessaging.describe.
                    JoinLookup.Problem(problem(error))
                }
            }
        )

    /** The server's current check for the caller; null when the relay returned none. */
    suspend fun verificationMe(): Result<VerificationRecord?> =
        SignalMessaging.directoryCall { relay -> relay.verifyMeJson()?.let(VerificationRecord::parse) }

    /**
     * Start a verification from the user's chosen [choices]. A 404 from the
     * relay yields null instead of a failure.
     */
    suspend fun startVerification(choices: PassportChoices): Result<VerificationStart?> =
        SignalMessaging.directoryCall { relay ->
            try {
                // An unparseable start response becomes a failure with a user-facing message. It
                // is an IllegalStateException, so the RelayException catch below doesn't swallow
                // it.
                VerificationStart.parse(relay.verifyStartJson(choices.toJson()))
                    ?: throw IllegalStateException("The verification link from the server didn't look right, so it wasn't opened.")
            } catch (error: RelayException) {
                // Only a 404 becomes a null success; every other relay error is rethrown and
                // surfaces as a failure.
                if (error.status == 404) null else throw error
            }
        }

    /** One status poll, or null on any failure. */
    suspend fun requestStatus(requestId: String): VerificationStatus? =
        SignalMessaging.directoryCall { relay -> VerificationStatus.parse(relay.verifyStatusJson(requestId)) }.getOrNull()

    /**
     * The terminal failure sentence for [requestId], or null when there is none
     * or the call failed.
     */
    suspend fun requestFailure(requestId: String): String? =
        SignalMessaging.directoryCall { relay ->
            VerificationMachine.terminalFailure(relay.verifyStatusJson(requestId))
        }.getOrNull()

    /** Set the optional "show gender" flag. */
    suspend fun setShowGender(show: Boolean): Result<Unit> =
        SignalMessaging.directoryCall { relay -> relay.verifyShowGender(show) }

    /** Remove the caller's check. */
    suspend fun removeVerification(): Result<Unit> =
        SignalMessaging.directoryCall { relay -> relay.verifyDelete() }

    /** The outcome of publishing a verification. */
    sealed interface Publish {
        data object Done : Publish
        /** The relay answered 404 for the route. */
        data object NotOffered : Publish
        data class Problem(val message: String) : Publish
    }

    /**
     * Post the caller's verification through the relay. Needs chats set up first.
     *
     * Records the `verifiedAt` it published for.
     */
    suspend fun publishAttestation(context: Context, record: VerificationRecord): Publish {
        // Checked before any relay call, so no request is made until chats are set up.
        if (SignalMessaging.myAccountId() == null) return Publish.Problem("Set up chats first.")
        return SignalMessaging.directoryCall { relay ->
            relay.postVerification()
            // A call that returns without throwing counts as posted.
            true
        }
            .fold(
                onSuccess = { posted ->
                    if (posted) {
                        // Written only after a successful post, so a failed or unoffered publish
                        // leaves the stored published-for value unchanged. It stores the record's
                        // verifiedAt, which ties the marker to the check that was posted.
                        VerificationPrefs.setPublishedFor(context, record.verifiedAt)
                        Publish.Done
                    } else {
                        Publish.NotOffered
                    }
                },
                onFailure = { error ->
                    if (notOffered(error)) {
                        // A 404 reaches NotOffered here, through the failure path.
                        Publish.NotOffered
                    } else {
                        Publish.Problem(problem(error))
                    }
                }
            )
    }

    /**
     * Only a RelayException with status 404 counts. Other relay statuses and non-relay errors
     * become Problem.
     */
    private fun notOffered(error: Throwable): Boolean = error is RelayException && error.status == 404
}
