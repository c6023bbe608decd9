package com.renvotro.midnightmessenger.signal

/** Default content type: every report row has none. */
private object NoContentType : (Any) -> Any? { override fun invoke(item: Any) = null }
