package com.renvotro.midnightmessenger.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.CellCodes
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the home-screen widgets current: gathers what they show into one [WidgetSnapshot]
 * (favourites, unread chats, the Loft network), seals it in [HomeWidgetStore] and redraws
 * every placed widget from it.
 */
object HomeWidgets {
    @Volatile private var app: Context? = null

    /** The last network reading, until the next one replaces it. */
    @Volatile private var network: WidgetNetwork? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One refresh at a time, so two snapshots never race to the store. */
    private val refreshing = Mutex()

    /** Remembers the application and redraws any widget already placed. */
    fun install(context: Context) {
        val ctx = context.applicationContext
        app = ctx
        scope.launch { refreshing.withLock { updateAll(ctx) } }
    }

    /** Rebuilds the snapshot and redraws the widgets; null means the installed application. */
    fun requestRefresh(context: Context?) {
        val ctx = context?.applicationContext ?: app ?: return
        if (app == null) app = ctx
        scope.launch { refresh(ctx) }
    }

    /** A network reading (null when the relay gave none), carried into the next snapshot. */
    fun noteNetwork(status: RelayClient.NetworkStatus?, at: Long) {
        network = if (status == null || !status.available) {
            WidgetNetwork(readAt = at, available = false, cellsOn = false, online = 0, total = 0, homeCode = null, shield = null)
        } else {
            WidgetNetwork(
                readAt = at,
                available = true,
                cellsOn = status.cellsOn,
                // The home Loft answered this reading, so it counts among those online.
                online = 1 + status.peers.count { it.online },
                total = status.peers.size + 1,
                homeCode = status.cellId?.let(CellCodes::code),
                shield = status.droplet?.state?.name,
            )
        }
        requestRefresh(null)
    }

    private suspend fun refresh(ctx: Context) = refreshing.withLock {
        val previous = HomeWidgetStore.read(ctx)
        val favourites = favourites(ctx)
        val signedIn = SignalMessaging.account != null
        val sameFavourites = previous.favourites.map { Triple(it.slot, it.accountId, it.lookup) } ==
            favourites.map { Triple(it.slot, it.accountId, it.lookup) }
        val next = WidgetSnapshot(
            // A slot that now holds someone else gets a new generation, so an old tap is stale.
            generation = if (sameFavourites) previous.generation else previous.generation + 1,
            writtenAt = System.currentTimeMillis(),
            signedIn = signedIn,
            unreadChats = if (signedIn) unreadChats() else null,
            favourites = favourites,
            network = network ?: previous.network,
        )
        HomeWidgetStore.write(ctx, next)
        updateAll(ctx)
    }

    /** The starred contacts in their saved order, as many as the widget holds. */
    private suspend fun favourites(ctx: Context): List<WidgetPerson> {
        val book = runCatching { ContactBookStore(ctx).read() }.getOrNull() ?: return emptyList()
        return ContactBook.favourites(book.contacts, book.favouriteOrder)
            .take(WidgetSnapshot.MAX_FAVOURITES)
            .mapIndexed { slot, person ->
                WidgetPerson(
                    slot = slot,
                    accountId = person.accountId?.takeIf { it.isNotBlank() },
                    lookup = person.lookup,
                    name = person.name.take(WidgetSnapshot.MAX_NAME),
                    photoJpeg = person.photoJpeg?.takeIf { it.size <= WidgetSnapshot.MAX_PHOTO_BYTES },
                    canCall = person.numbers.isNotEmpty(),
                )
            }
    }

    /** Chats, direct and group, whose latest message is an unread one from someone else. */
    private fun unreadChats(): Int {
        fun unread(entry: ChatEntry?) = entry != null && !entry.outgoing && !entry.read && entry.kind == ChatEntry.MESSAGE
        return SignalMessaging.inbox().count { unread(it.second) } + SignalMessaging.groupInbox().count { unread(it.second) }
    }

    /** Redraws every placed widget of every kind from the stored snapshot. */
    private fun updateAll(ctx: Context) {
        val manager = AppWidgetManager.getInstance(ctx) ?: return
        for (kind in WidgetKind.entries) {
            for (id in manager.getAppWidgetIds(ComponentName(ctx, kind.provider))) {
                runCatching { HomeWidgetViews.update(ctx, manager, id, kind) }
            }
        }
    }
}
