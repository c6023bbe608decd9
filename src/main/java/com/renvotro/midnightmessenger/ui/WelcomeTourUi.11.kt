package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// Accessibility text for one row of the comparison table: each column name is paired with its
// value, with "yes" and "no" replaced by the localized words.
private fun SemanticsPropertyReceiver.compareRowDescription(
    rowMessage: String,
    row: WelcomeTour.Compare.Row,
    block: WelcomeTour.Compare,
    yesWord: String,
    noWord: String
) {
    // zip stops at the shorter list, so unmatched columns or values are dropped. Matching ignores
    // case: columns ["A","B"], values ["Yes","maybe"] give "A <yesWord>; B maybe".
    contentDescription =
        rowMessage.format(
            row.label,
            block.columns.zip(row.values).joinToString("; ") { (name, value) ->
                val answer =
                    when (value.lowercase()) {
                        "yes" -> yesWord
                        "no" -> noWord
                        else -> value
                    }
                "$name $answer"
            }
        )
}
