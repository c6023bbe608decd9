package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * Policy for the first-run setup.
 *
 * Skipping is allowed only after the account exists (`accountCreated`).
 */
internal object AccountSetupFlow {
    /** Number of dots on the progress rail. */
    const val DOTS = 9

    /**
     * SetupStep's declaration order is the flow order. nextAfter, back and the rail all follow it,
     * so reordering the enum reorders the setup.
     */
    private val ORDER = SetupStep.entries

    fun start(): SetupState = SetupState()

    /**
     * A step is offered, or it is silently omitted. Only EMAIL can be hidden, through
     * `emailHidden`.
     */
    fun visible(
        step: SetupStep,
        state: SetupState,
    ): Boolean = step != SetupStep.EMAIL || !state.emailHidden

    /**
     * The 1-based rail position announced for [step], or `null` for a step that renders no dot.
     */
    fun spoken(step: SetupStep): Int? = step.dot?.plus(1)

    /**
     * Hidden steps are passed over. When no later step is visible, the result falls back to DONE.
     */
    fun nextAfter(from: SetupStep, state: SetupState): SetupStep =
        ORDER.drop(from.ordinal + 1).firstOrNull { visible(it, state) } ?: SetupStep.DONE

    /**
     * The user finished the current step. USERNAME is the only transition that creates
     * the account.
     */
    fun complete(state: SetupState): SetupState {
        val step = state.step
        // DONE is terminal, so completing it again returns the same state.
        if (step == SetupStep.DONE) return state
        // accountCreated never reverts to false once set. WELCOME is never added to done.
        val created = state.accountCreated || step == SetupStep.USERNAME
        // Completing a previously skipped step removes it from `skipped`, so one step is
        // never counted in both sets.
        return state.copy(
            step = nextAfter(step, state),
            accountCreated = created,
            done = if (step == SetupStep.WELCOME) state.done else state.done + step,
            skipped = state.skipped - step,
        )
    }

    /** Only optional steps can be skipped, and only once the account exists. */
    fun canSkip(state: SetupState): Boolean =
        state.step.optional && state.accountCreated

    /** The user skipped the current step. Does nothing unless [canSkip]. */
    fun skip(state: SetupState): SetupState {
        if (!canSkip(state)) return state
        val step = state.step
        // Skipping a step the user had already completed does not also count it as skipped.
        val skipped = if (step in state.done) state.skipped else state.skipped + step
        // Skipping moves on without touching done or accountCreated.
        return state.copy(step = nextAfter(step, state), skipped = skipped)
    }

    /**
     * The previous visible step, or null when there is none to go back to. Once the account
     * exists, Back never returns to USERNAME or WELCOME.
     */
    fun back(state: SetupState): SetupState? {
        val step = state.step
        if (step == SetupStep.WELCOME || step == SetupStep.DONE) return null
        // Hidden steps are jumped over. If no earlier step is visible, there is nothing to go back
        // to.
        val previous = ORDER.take(step.ordinal).lastOrNull { visible(it, state) } ?: return null
        if (state.accountCreated && (previous == SetupStep.USERNAME || previous == SetupStep.WELCOME)) return null
        return state.copy(step = previous)
    }

    /** How many visible optional steps are not done yet. */
    fun remaining(state: SetupState): Int =
        (ORDER.filter { it.optional && visible(it, state) } - state.done).count()

    /**
     * The state of each visual dot. A skipped step does not colour the dot that later
     * carries a completed one.
     */
    fun dots(state: SetupState): List<Dot> =
        (0 until DOTS).map { dot ->
            val onThis = ORDER.filter { it.dot == dot }
            when {
                // More than one step can share a dot. The current step wins, then any done step,
                // then any skipped one.
                state.step.dot == dot -> Dot.CURRENT
                onThis.any { it in state.done } -> Dot.DONE
                onThis.any { it in state.skipped } -> Dot.SKIPPED
                else -> Dot.TODO
            }
        }

    enum class Dot { DONE, SKIPPED, CURRENT, TODO }

    /**
     * Re-entry. Returns where to restore the user, or null to start over.
     */
    fun resume(
        saved: SetupState?,
        accountExists: Boolean,
    ): SetupState? {
        // A finished setup is never resumed.
        if (saved == null || saved.finished) return null
        if (!accountExists) {
            // No account on record: a state that had already created one cannot be continued.
            if (saved.accountCreated) return null
            // Only the email choice carries over.
            return SetupState(emailHidden = saved.emailHidden)
        }
        // The account exists, so USERNAME counts as done.
        val resumed = saved.copy(accountCreated = true, done = saved.done + SetupStep.USERNAME)
        // The account already exists, so WELCOME and USERNAME are passed over. The user lands on
        // the first visible step after USERNAME.
        return if (resumed.step == SetupStep.WELCOME || resumed.step == SetupStep.USERNAME) {
            resumed.copy(step = nextAfter(SetupStep.USERNAME, resumed))
        } else {
            resumed
        }
    }

    // ── Encoding ──────────────────────────────────────────────────────────────
    // One versioned string; steps are stored by name, never by ordinal.

    fun encode(state: SetupState): String =
        listOf(
            "v1",
            state.step.name,
            if (state.accountCreated) "1" else "0",
            state.done.joinToString(",") { it.name },
            state.skipped.joinToString(",") { it.name },
            if (state.emailHidden) "1" else "0",
        ).joinToString(";")

    /** Null on any structural problem. Never throws. */
    fun decode(text: String?): SetupState? {
        if (text == null) return null
        // For example, "v1;MEDIA;1;USERNAME,EMAIL;;0" splits into six parts, with an empty skipped
        // set stored as an empty field. An empty input yields one part and is rejected.
        val parts = text.split(';')
        if (parts.size != 6 || parts[0] != "v1") return null
        // Each `?: return null` exits decode itself, so one bad field rejects the whole string.
        return SetupState(
            step = SetupStep.entries.firstOrNull { it.name == parts[1] } ?: return null,
            accountCreated = if (parts[2] == "1") true else if (parts[2] == "0") false else return null,
            done = decodeSet(parts[3]) ?: return null,
            skipped = decodeSet(parts[4]) ?: return null,
            emailHidden = if (parts[5] == "1") true else if (parts[5] == "0") false else return null,
        )
    }

    private fun decodeSet(raw: String): Set<SetupStep>? {
        // Without this check, "" would split into one empty name that matches no step.
        if (raw.isEmpty()) return emptySet()
        // An unknown name rejects the whole set. A repeated name collapses to one entry.
        return raw.split(',').map { name ->
            SetupStep.entries.firstOrNull { it.name == name } ?: return null
        }.toSet()
    }

    // ── Summary ───────────────────────────────────────────────────────────────

    /** One row of the Summary: a string resource, or a plural resource with its count. */
    data class SummaryLine(
        val text: Int = 0,
        val plural: Int = 0,
        val count: Int = 0,
    )

    /**
     * The rows on the Summary and whether each is done. The communities row appears only
     * when [joined] is positive.
     */
    fun summary(
        state: SetupState,
        joined: Int,
    ): List<Pair<SummaryLine, Boolean>> =
        buildList {
            /**
             * The username row is always present and always marked done.
             */
            add(SummaryLine(R.string.onb_summary_username) to true)
            /**
             * The email row is dropped entirely while EMAIL is hidden.
             */
            if (visible(SetupStep.EMAIL, state)) {
                add(
                    SummaryLine(
                        if (SetupStep.EMAIL in state.done) R.string.onb_summary_email
                        else R.string.onb_summary_email_later,
                    ) to (SetupStep.EMAIL in state.done),
                )
            }
            add(
                SummaryLine(
                    if (SetupStep.MEDIA in state.done) R.string.onb_summary_photo
                    else R.string.onb_summary_photo_later,
                ) to (SetupStep.MEDIA in state.done),
            )
            /**
             * Zero and negative counts both omit the communities row.
             */
            if (joined > 0) {
                add(SummaryLine(plural = R.plurals.onb_summary_communities, count = joined) to true)
            }
            add(
                SummaryLine(
                    if (SetupStep.SAFE in state.done) R.string.onb_summary_protected
                    else R.string.onb_summary_protect_later,
                ) to (SetupStep.SAFE in state.done),
            )
        }
}
