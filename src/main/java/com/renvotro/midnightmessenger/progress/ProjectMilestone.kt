/*
 * A milestone counts as complete once its evidence text is non-blank.
 */
package com.renvotro.midnightmessenger.progress

data class ProjectMilestone(val label: String, val evidence: String = "") {
    val complete: Boolean get() = evidence.isNotBlank()
}
