package com.renvotro.midnightmessenger.widgets

/** Loft network home-screen widget. */
class NetworkWidget : HomeWidgetProvider(WidgetKind.NETWORK)
