package com.renvotro.midnightmessenger.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shared base for the home-screen widgets; each subclass picks a [WidgetKind]. */
abstract class HomeWidgetProvider(private val kind: WidgetKind) : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // Render off the main thread and finish the broadcast once every id is done.
        val pending = goAsync()
        // goAsync keeps the broadcast alive while this coroutine renders on IO.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ids.forEach { id ->
                    runCatching { HomeWidgetViews.update(context, manager, id, kind) }
                }
            } finally {
                // Runs even if the loop throws, so the pending result always finishes.
                pending.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle?,
    ) {
        // A resize re-renders only that widget through the same path.
        onUpdate(context, manager, intArrayOf(id))
    }
}
