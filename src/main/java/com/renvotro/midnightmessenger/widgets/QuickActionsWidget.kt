package com.renvotro.midnightmessenger.widgets

/** Quick actions home-screen widget. */
class QuickActionsWidget : HomeWidgetProvider(WidgetKind.ACTIONS)
