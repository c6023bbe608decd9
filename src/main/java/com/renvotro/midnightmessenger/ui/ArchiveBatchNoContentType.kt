package com.renvotro.midnightmessenger.ui

/** Default content type for archive rows: every row shares the same (null) type. */
object ArchiveBatchNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all archive rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
