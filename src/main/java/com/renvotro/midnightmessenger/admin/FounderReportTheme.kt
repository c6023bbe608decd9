/*
 * Lists the two visual themes a founder report can use.
 */
package com.renvotro.midnightmessenger.admin

enum class FounderReportTheme {
    PROFESSIONAL_LIGHT,
    MIDNIGHT_DARK,
}
