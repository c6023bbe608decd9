/*
 * Wraps a selected contact card unchanged into an export review.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.contacts.ContactCard
import com.renvotro.midnightmessenger.contacts.ContactExportReview

internal fun buildExportReview(selected: ContactCard): ContactExportReview =
    ContactExportReview(selected)
