/*
 * Holds founder report options; by default the report uses the light professional theme and
 * includes the summary, the privacy methodology and a confidential mark.
 */
package com.renvotro.midnightmessenger.admin

data class FounderReportPreferences(
    val defaultTheme: FounderReportTheme = FounderReportTheme.PROFESSIONAL_LIGHT,
    val includeExecutiveSummary: Boolean = true,
    val includePrivacyMethodology: Boolean = true,
    val markConfidential: Boolean = true,
)
