/*
 * Builds the fixed, ordered catalogue of AI feature cards, each with a status chip and body text.
 * cards is the only entry point. It appends the cards in a set order, and adds the wallet
 * explainer card only when walletEnabled is true. That card's body embeds PaymentExplainer.LABEL,
 * so it shows the same disclaimer text that the explainer attaches to its output. Nothing is
 * stored between calls, so every call builds a new list.
 */
package com.renvotro.midnightmessenger.ai

/**
 * The "private AI" map — what AI exists in the app today, where it runs, and what is still
 * "coming". A pure catalogue of cards; the wallet explainer only appears when the wallet is
 * enabled.
 */
object PrivateAiFeatures {

    /**
     * chip holds the user-visible badge text, so renaming a constant leaves the displayed wording
     * unchanged.
     */
    enum class Status(val chip: String) {
        LIVE("Live"),
        LIVE_OFFLINE("Live · offline helper"),
        LIVE_LABELED("Labeled AI · in testing"),
        COMING("Coming"),
    }

    /**
     * Every Id appears at most once per list, but WALLET_EXPLAINER is missing when the wallet is
     * off, so any lookup by Id must handle its absence.
     */
    enum class Id {
        DRAFTER,
        SEARCH,
        SUMMARIES,
        MEMORY,
        WALLET_EXPLAINER,
        COMMUNITY_HOSTS,
    }

    data class Card(val id: Id, val title: String, val status: Status, val body: String)

    /** One-line promise shown above the cards. */
    const val INTRO =
        "AI you can be honest with: private by default. Here's exactly what exists today and where it runs."

    /**
     * The result holds five cards when walletEnabled is false and six when it is true. The display
     * order follows the order of the add calls below.
     */
    fun cards(walletEnabled: Boolean): List<Card> = buildList {
        add(
            Card(
                Id.DRAFTER,
                "Private drafter",
                Status.LIVE_OFFLINE,
                "Help me write in chats: clearer, kinder, shorter or more formal, plus quick " +
                    "replies. Runs on your phone with simple rules — no AI model, nothing leaves " +
                    "your phone. You always review and send it yourself.",
            ),
        )
        add(
            Card(
                Id.SEARCH,
                "Search your chats privately",
                Status.LIVE,
                "Find any message in your chats. The search index stays on your phone. " +
                    "Locked chats are left out.",
            ),
        )
        add(
            Card(
                Id.SUMMARIES,
                "Group summaries",
                Status.COMING,
                "Summaries that run on your phone or in a sealed confidential computer, so no " +
                    "server reads your group. Rolling out.",
            ),
        )
        add(
            Card(
                Id.MEMORY,
                "Personal memory",
                Status.COMING,
                "An assistant that remembers what matters to you, encrypted so only you hold the " +
                    "key — never mined or sold. Coming.",
            ),
        )
        // The wallet card is placed between MEMORY and COMMUNITY_HOSTS, so turning the wallet on
        // shifts the index of the last card from 4 to 5.
        if (walletEnabled) {
            add(
                Card(
                    Id.WALLET_EXPLAINER,
                    "Wallet explainer",
                    Status.LIVE_OFFLINE,
                    "Explain this payment: before you confirm a test-wallet payment, a plain-English " +
                        "summary of what's sent, to whom, on which network and the fee, with simple " +
                        "warnings. ${PaymentExplainer.LABEL}",
                ),
            )
        }
        add(
            Card(
                Id.COMMUNITY_HOSTS,
                "Community AI hosts",
                Status.LIVE_LABELED,
                "AI hosts in official communities are labeled AI. They can read their " +
                    "community's messages; answers come from an attested confidential computer, " +
                    "or our own machine if that check fails.",
            ),
        )
    }
}
