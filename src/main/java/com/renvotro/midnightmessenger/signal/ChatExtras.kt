package com.renvotro.midnightmessenger.signal

/** Wording that describes who reads abuse reports and how long they are kept. */
const val REPORT_RETENTION_TEXT =
    "Reports are read only by the Examplechat team and moderators it designates. " +
        "They're kept until resolved, then deleted within 90 days (up to 1 year only if the law " +
        "requires it or to stop repeated abuse)."
