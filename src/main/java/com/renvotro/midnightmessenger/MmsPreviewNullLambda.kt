package com.renvotro.midnightmessenger

/** Default content type for the read-only MMS attachment list: always null. */
internal object MmsPreviewNullLambda : (Any?) -> Nothing? {
    /**
     * Returning null gives every attachment the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
