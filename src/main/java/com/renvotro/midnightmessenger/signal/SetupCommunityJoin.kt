package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Joins the communities picked during onboarding; ones that ask questions are reported instead
 * of joined.
 */
object SetupCommunityJoin {
  /**
   * SupervisorJob keeps one failed join from cancelling the scope, so later background joins still
   * run.
   */
  private val background = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  /** Fire-and-forget join of the "help" community; never blocks the caller or throws. */
  fun joinHelpInBackground(context: Context) {
    // Only the application context is captured, so the launched job does not hold the caller's
    // screen.
    val app = context.applicationContext
    background.launch { joinHelpQuietly(app) }
  }

  /** Never throws; returns whether the help community was joined or already was. */
  suspend fun joinHelpQuietly(context: Context): Boolean {
    val helpCommunity =
      DirectoryCommunity(
        id = "00000000-0000-0000-0000-000000000000",
        handle = "help",
        name = "Help",
        description = "",
        official = true,
        category = "help",
      )
    // Any failure counts as zero joined, so this returns false instead of throwing.
    return runCatching { join(context, listOf(helpCommunity)) }
      .getOrDefault(0 to emptyList())
      .first > 0
  }

  /**
   * Requests to join each community and returns how many are joined or already in, with a
   * message for each one that could not be joined.
   */
  suspend fun join(
    context: Context,
    picks: List<DirectoryCommunity>,
  ): Pair<Int, List<String>> {
    // Skip anything already in.
    val alreadyIn =
      SignalMessaging.groupInbox()
        .mapNotNull { (c, _) -> c.community?.handle?.lowercase() }
        .toSet()
    // Counts both communities already in and ones joined now; this is the first value returned.
    var skipped = 0
    val problems =
      picks.mapNotNull { community ->
        if (community.handle.lowercase() in alreadyIn) {
          // Handles match case-insensitively, e.g. "Help" equals "help".
          skipped++
          return@mapNotNull null
        }
        when (val join = CommunityDirectoryApi.joinDetails(community.handle)) {
          is CommunityDirectoryApi.JoinLookup.Found -> {
            val rules = join.listing.rules
            when {
              !joinableWithoutQuestions(rules) ->
                context.getString(R.string.onb_join_has_question, community.name)
              // A non-null result from requestToJoin means the request failed; no answers are
              // sent.
              SignalMessaging.requestToJoin(context, join.listing, null) != null ->
                context.getString(R.string.onb_join_failed, community.name)
              else -> {
                skipped++
                null
              }
            }
          }
          CommunityDirectoryApi.JoinLookup.AgeGate ->
            context.getString(R.string.onb_join_age_gate, community.name)
          CommunityDirectoryApi.JoinLookup.NotFound ->
            context.getString(R.string.onb_join_not_set_up, community.name)
          is CommunityDirectoryApi.JoinLookup.Problem ->
            context.getString(R.string.onb_join_failed, community.name)
        }
      }
    return skipped to problems
  }
}
