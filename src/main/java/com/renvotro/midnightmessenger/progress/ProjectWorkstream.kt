/*
 * Counts a workstream's completed milestones and turns that count into a rounded percentage.
 */
package com.renvotro.midnightmessenger.progress

import kotlin.math.roundToInt

data class ProjectWorkstream(
    val id: String,
    val label: String,
    val milestones: List<ProjectMilestone>
) {
    val completed: Int get() = milestones.count { it.complete }
    /**
     * The divisor is at least 1, so no milestones gives 0; 2 of 3 complete gives 67.
     */
    val percent: Int get() = ((completed * 100f) / milestones.size.coerceAtLeast(1)).roundToInt()
}
