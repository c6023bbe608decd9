package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlin.text.Regex

/**
 * Validation for the admin official-communities form.
 */
data class OfficialForm(
    val official: Boolean,
    val order: Int?,
    val category: String?,
    val ageGate: String?,
    val hostChange: Boolean,
    val host: String?,
) {
    companion object {
        /** The age gate value for adults-only communities. */
        const val ADULTS_ONLY = "18+"

        /**
         * The only category keys from accepts; any other non-null category is rejected.
         */
        val CATEGORIES = listOf(
            "help", "builders", "travel", "spanish", "worldmobile",
            "midnight", "cardano", "strangers", "singles", "other",
        )

        /** Allowed host usernames. */
        private val USERNAME = Regex("""^(?!\.)(?!.*\.\.)[a-z0-9_.]{3,32}(?<!\.)$""")

        /**
         * The plain sentences the confirmation step lists.
         */
        fun summary(form: OfficialForm, currentHost: String?): List<String> = buildList {
            // A form built by from always carries an order in 1..99 when official, so the place is
            // never null here.
            add(
                if (form.official) "Official, place ${form.order} in the list."
                else "Not official (it stays listed).",
            )
            add("Category: ${form.category?.let(Interests::categoryLabel) ?: "none"}.")
            add(
                if (form.ageGate != null) "18+ only: people need a real age verification to enter."
                else "No age gate.",
            )
            add(
                when {
                    // Shows the current host name, or "(none)" when no host is set.
                    !form.hostChange ->
                        "AI host unchanged${currentHost?.let { " (@$it)" } ?: " (none)"}."
                    form.host == null -> "AI host removed."
                    else -> "AI host: @${form.host}."
                },
            )
            add("Everyone browsing the directory sees this.")
        }

        /** Android wrapper returning the localized sentences. */
        fun summary(context: Context, form: OfficialForm, currentHost: String?): List<String> = buildList {
            // Same sentences in the same order as the plain summary; the order is passed as text.
            add(
                if (form.official) context.getString(R.string.comm_official_summary_place, form.order.toString())
                else context.getString(R.string.comm_official_summary_not_official),
            )
            add(
                context.getString(
                    R.string.comm_official_summary_category,
                    form.category?.let { Interests.categoryLabel(context, it) }
                        ?: context.getString(R.string.comm_official_summary_category_none),
                ),
            )
            add(
                if (form.ageGate != null) context.getString(R.string.comm_official_summary_adults_only)
                else context.getString(R.string.comm_official_summary_no_age_gate),
            )
            add(
                when {
                    !form.hostChange ->
                        currentHost
                            ?.let { context.getString(R.string.comm_official_summary_host_unchanged, it) }
                            ?: context.getString(R.string.comm_official_summary_host_unchanged_none)
                    form.host == null -> context.getString(R.string.comm_official_summary_host_removed)
                    else -> context.getString(R.string.comm_official_summary_host, form.host)
                },
            )
            add(context.getString(R.string.comm_official_summary_public))
        }

        /**
         * @return the first validation failure (a string resource the caller
         *   turns into a message) or a validated [OfficialForm], never both.
         * @param currentHost the currently set host username, used both to
         *   decide "hostChange" when the admin leaves the field blank and to
         *   detect "no change" when they retype the same name.
         */
        fun from(
            official: Boolean,
            orderText: String,
            category: String?,
            adultsOnly: Boolean,
            hostText: String,
            currentHost: String?,
        ): Pair<Int?, OfficialForm?> {
            // Blank and non-numeric text both give null; " 7 " becomes 7, "seven" becomes null.
            val order = orderText.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
            // A place is required only for official forms; 0 and 100 are rejected.
            if (official && (order == null || order !in 1..99)) {
                return R.string.comm_official_error_place to null
            }
            // A null category is allowed and means none.
            if (category != null && category !in CATEGORIES) {
                return R.string.comm_official_error_category to null
            }
            // Normalized before validation: " @Night_Owl " becomes "night_owl", so a leading @ or
            // uppercase never fails the pattern.
            val host = hostText.trim().removePrefix("@").lowercase()
            // Empty skips the pattern, which needs 3 to 32 of a-z, 0-9, _ and ., with no leading,
            // trailing or doubled dot.
            if (host.isNotEmpty() && !USERNAME.matches(host)) {
                return R.string.comm_official_error_host to null
            }
            val (hostChange, hostIntent) = when {
                host.isEmpty() && currentHost == null -> false to null // nothing set, nothing to change
                host.isEmpty() -> true to null // intentional removal of a host that was set
                // Compares against currentHost as passed, which is not lowercased here.
                host == currentHost -> false to null // unchanged
                else -> true to host // changed to/set a new host name
            }
            // The order is kept only for official forms, so a stray place never reaches the
            // result.
            return null to OfficialForm(
                official = official,
                order = if (official) order else null,
                category = category,
                ageGate = if (adultsOnly) ADULTS_ONLY else null,
                hostChange = hostChange,
                host = hostIntent,
            )
        }
    }

}
