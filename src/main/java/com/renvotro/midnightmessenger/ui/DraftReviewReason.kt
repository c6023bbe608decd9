/*
 * Lists the situations in which text not typed by the user goes into the carrier composer, each
 * with a fixed explanation. The shown code attaches no behaviour to these values beyond that
 * string, so the reason picked decides only the wording the user reads.
 */
package com.renvotro.midnightmessenger.ui

/**
 * Reason shown before editable draft text is added to the carrier composer.
 */
enum class DraftReviewReason(val explanation: String) {

    /**
     * Each explanation is a single string built with +, and it appears to the user as written, so
     * changes to the wording show up directly in the interface.
     */
    EXTERNAL(
        "Another app supplied this text. " +
            "Review it before adding it to your message. Nothing is sent automatically.",
    ),

    QUOTED_REPLY(
        "This adds a plain-text quote to your carrier draft. It is not a " +
            "private reply or a delivery receipt. Add your reply and review " +
            "it before sending.",
    ),

    FORWARD(
        "You chose to forward carrier text by SMS. Only the text is included, " +
            "not media or sender details. Review the recipient and draft before " +
            "sending.",
    ),

    AI(
        "Review this AI suggestion before using it. It remains an editable draft " +
            "and nothing is sent automatically.",
    ),

    /**
     * The text says the current draft is kept until the user chooses. This enum only holds that
     * promise as text, so the caller has to actually keep the draft.
     */
    DRAFT_RESTORE(
        "Your draft changed after the text was discarded. Review this unsent " +
            "text before adding it back. Your current draft is kept until you " +
            "choose an option.",
    ),

    RECOVERY(
        "Review this previous text before using it again. Some SMS parts may " +
            "already have arrived. Nothing is sent automatically.",
    ),
}
