package com.renvotro.midnightmessenger.widgets

/** Private inbox home-screen widget. */
class InboxWidget : HomeWidgetProvider(WidgetKind.INBOX)
