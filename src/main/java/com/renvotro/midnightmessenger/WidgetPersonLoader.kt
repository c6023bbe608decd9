/*
 * Resolves a widget open request to its WidgetPerson, or null, by delegating to
 * WidgetOpenRequests.person.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import com.renvotro.midnightmessenger.widgets.WidgetOpenRequests
import com.renvotro.midnightmessenger.widgets.WidgetPerson

internal fun widgetPersonLoader(context: Context, request: WidgetOpenRequests.Request): WidgetPerson? =
    WidgetOpenRequests.person(context, request)
