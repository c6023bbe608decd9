package com.renvotro.midnightmessenger.widgets

import android.appwidget.AppWidgetProvider

/**
 * Every widget kind, each bound to the receiver its placed instances
 * resolve to.
 */
enum class WidgetKind(val provider: Class<out AppWidgetProvider>) {
    /**
     * Each kind binds its own receiver class, so a placed provider maps back to a single kind.
     */
    FAVOURITES(FavouritesWidget::class.java),
    INBOX(InboxWidget::class.java),
    SKY(SkyWidget::class.java),
    NETWORK(NetworkWidget::class.java),
    ACTIONS(QuickActionsWidget::class.java),
}
