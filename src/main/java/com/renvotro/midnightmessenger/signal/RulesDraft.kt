/*
 * Copies CommunityRules into editable Compose state, checks the edits, and builds new rules from
 * them.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.signalpilot.CommunityRules

internal class RulesDraft(rules: CommunityRules) {
    var join by mutableStateOf(rules.join)
    var minAge by mutableStateOf(rules.minAge)
    var question by mutableStateOf(rules.question ?: "")
    var areaOn by mutableStateOf(rules.area != null)
    var areaLabel by mutableStateOf(rules.area?.label ?: "")
    var areaAt by mutableStateOf(rules.area?.let { it.lat to it.lon })
    var radiusKm by mutableStateOf(rules.area?.radiusKm ?: 15)

    /**
     * When the area is on, it needs a non-blank label and a chosen point; when it is off, any
     * draft passes.
     */
    val valid: Boolean get() = !areaOn || (areaLabel.isNotBlank() && areaAt != null)

    fun build(): CommunityRules {
        val at = areaAt
        // The area is kept only if areaOn is set and a point exists; the label is cut to 48 chars,
        // and a question that is empty after trimming becomes null.
        return CommunityRules(
            join = join,
            area = at?.takeIf { areaOn }?.let { (lat, lon) ->
                CommunityRules.Area(areaLabel.trim().take(48), lat, lon, radiusKm)
            },
            minAge = minAge,
            question = question.trim().take(140).ifEmpty { null },
        )
    }
}
