package com.renvotro.midnightmessenger.contacts

/**
 * One phone number, e-mail or postal address of a contact, with its label ("Mobile", "Work",
 * "Other" …). Data-class equality, so contacts compare their values and labels.
 */
data class LabeledValue(val label: String, val value: String)
