package com.renvotro.midnightmessenger.contacts

/**
 * One person for the call flow: a contact or a bare number.
 */
class CallPerson(
    val name: String,
    val phones: List<LabeledValue>,
    /** MIDNIGHT identity, when known. */
    val username: String?,
    val accountId: String?,
    val photoJpeg: ByteArray?,
    val contact: BookContact?,
) {
    /**
     * A username alone counts as on MIDNIGHT, even without a known account id.
     */
    val onMidnight: Boolean get() = accountId != null || username != null

    /** Holds a contact photo; never print the instance. */
    override fun toString() = "CallPerson(redacted)"
}
