package com.renvotro.midnightmessenger.widgets

/**
 * Placed Sky widget entry point.
 */
class SkyWidget : HomeWidgetProvider(WidgetKind.SKY)
