package com.renvotro.midnightmessenger

/** Default content type for the editable MMS attachment strip: always null. */
internal object MmsEditNullLambda : (Any?) -> Nothing? {
    /**
     * Returning null gives every attachment the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
