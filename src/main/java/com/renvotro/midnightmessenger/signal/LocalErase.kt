package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.work.WorkManager

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.personalai.KeystorePersonalAiSealer
import com.renvotro.midnightmessenger.personalai.LlamaEngine
import com.renvotro.midnightmessenger.personalai.PersonalAi
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import com.renvotro.midnightmessenger.widgets.HomeWidgetStore
import com.renvotro.midnightmessenger.widgets.HomeWidgets

import java.io.File
import java.security.KeyStore
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Best-effort wipe of this device's own app-managed private-account
 * state.
 */
object LocalErase {

    /**
     * Matched as a prefix, so every preprod key alias carrying it is deleted with the wallet.
     */
    private const val CARDANO_PREPROD_ALIAS_PREFIX = "midnight_select_cardano_preprod_"

    /**
     * Private-account SharedPreferences that are cleared and deleted on
     * erase. Preferences outside this allowlist are left untouched.
     */
    val PRIVATE_ACCOUNT_PREFS =
        setOf(
            "signal_messaging",
            "signal_ui_v1",
            "signal_connection_v1",
            "verification",
            "community_onboarding",
            "community_ui_v1",
            "link_previews",
            "profile_view",
            "shield_rank",
            "official_notices",
            "chat_translate_v1",
            "chat_backup_ui_v1",
            "home_safe_v1",
            "ux_alias_note_v1",
        )

    /**
     * Private-account paths in noBackupFilesDir that are deleted on erase.
     */
    val PRIVATE_ACCOUNT_FILES =
        listOf(
            "signal-lab",
            "connection-meter-v1.bin",
            "chat-folders.enc",
            "scheduled-messages.enc",
            "scheduled-media",
            "community-order.enc",
            "chat_skies_v1.bin",
            "keepsakes_v1.bin",
            "chat-drafts-v1.enc",
            "home-widgets-v1.enc",
            "chat-translate-v1.bin",
            "translation-models-v1",
            "personal-ai-v1",
        )

    /**
     * Wallet directories of every configured network plus the Cardano
     * preprod wallet and payment-store files. Deleted only when the
     * wallet is erased as well.
     */
    val TEST_WALLET_FILES: List<String> =
        MidnightNetworkConfig.ALL.map { it.walletDirectory } +
            listOf(
                "standalone-cardano-preprod-v1",
                "cardano-preprod-payments-v1.enc",
                "cardano-preprod-payments-v1.enc.initialized",
            )

    private val MIDNIGHT_TEST_ALIASES: Set<String> =
        MidnightNetworkConfig.ALL.map { it.walletKeyAlias }.toSet()

    /**
     * Names may arrive with or without ".xml". The result holds only allowlisted names, once each,
     * in sorted order.
     */
    fun privateAccountPrefs(all: Collection<String>): List<String> =
        all
            .map { it.removeSuffix(".xml") }
            .filter { it in PRIVATE_ACCOUNT_PREFS }
            .distinct()
            .sorted()

    /**
     * Wallet paths are added only when alsoWallet is true.
     */
    fun noBackupTargets(alsoWallet: Boolean): List<String> =
        if (alsoWallet) PRIVATE_ACCOUNT_FILES + TEST_WALLET_FILES else PRIVATE_ACCOUNT_FILES

    fun cacheTargets(all: Collection<String>): List<String> =
        all.filter {
            // Three names must match exactly, while the rest match by prefix. A name that only
            // contains "voice-" is kept.
            it == "signal-play" || it == "backup-share" || it == "file-view" ||
                it.startsWith("voice-") || it.startsWith("play-") || it.startsWith("send-")
        }.sorted()

    fun testWalletKeyAliases(all: Collection<String>): List<String> =
        all.filter { alias ->
            alias in MIDNIGHT_TEST_ALIASES || alias.startsWith(CARDANO_PREPROD_ALIAS_PREFIX)
        }.sorted()

    data class WalletState(
        val present: Boolean,
        val backedUp: Boolean,
    )

    /**
     * Whether a permanent Midnight Select wallet exists for any network,
     * and whether it carries a backup. Cheap filesystem inspection;
     * call off the main thread.
     */
    fun walletState(context: Context): WalletState {
        // A network wallet counts as present only when its "entropy.sealed" file exists.
        val noBackupRoot = context.noBackupFilesDir
        val wallets =
            MidnightNetworkConfig.ALL
                .map { File(noBackupRoot, it.walletDirectory) }
                .filter { File(it, "entropy.sealed").exists() }
        // A non-empty standalone Cardano preprod directory counts as a
        // present wallet that is never treated as backed up.
        val standalone = File(noBackupRoot, "standalone-cardano-preprod-v1")
        // list() is null for a non-directory or an I/O error, and "== true" counts that, like an
        // empty directory, as absent.
        val standalonePresent = standalone.exists() && standalone.list()?.isNotEmpty() == true
        return WalletState(
            present = wallets.isNotEmpty() || standalonePresent,
            backedUp =
                (wallets.isEmpty() || wallets.all { File(it, "backed-up.at").exists() }) &&
                    !standalonePresent,
        )
    }

    /**
     * Best-effort account-local erase. Each step runs on its own so a
     * failing one does not stop the rest.
     */
    suspend fun eraseLocal(
        context: Context,
        alsoWallet: Boolean,
    ) = withContext(Dispatchers.IO) {
        val app = context.applicationContext

        // 1. Stop background sync and scheduled sends.
        runCatching { SignalSyncWorker.cancel(app) }
        runCatching {
            val wm = WorkManager.getInstance(app)
            wm.cancelAllWorkByTag(SignalSyncWorker::class.java.name)
            wm.cancelAllWorkByTag(ScheduledSendWorker::class.java.name)
        }

        // 2. Erase stores through their own APIs.
        runCatching { ChatExtrasStore.erase(app) }
        runCatching { CommunityOrderStore.erase(app) }
        runCatching { ConnectionMeterStore.erase(app) }

        // 3. Private-account preferences from the allowlist, whether or not
        //    their files are currently present.
        val prefDir = File(app.applicationInfo.dataDir, "shared_prefs")
        // list() may return null.
        val installed = prefDir.list()?.toList().orEmpty()
        // Joining the allowlist to the names on disk also clears preferences that were never
        // written to a file. For example, installed ["signal_ui_v1.xml", "other.xml"] yields
        // "signal_ui_v1" once, with "other" dropped.
        privateAccountPrefs(installed + PRIVATE_ACCOUNT_PREFS).forEach { name ->
            runCatching { app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit() }
            // Clearing and committing first also empties the in-memory instance that deleting the
            // file alone would leave behind.
            runCatching { app.deleteSharedPreferences(name) }
        }
        CommunityOnboardingPrefs.forgetCached()

        // 4. Private account files in noBackupFilesDir, plus the test
        //    wallets when requested.
        noBackupTargets(alsoWallet).forEach {
            // deleteRecursively can remove part of a tree and return false. That result is
            // ignored, and the loop moves on to the next target.
            runCatching { File(app.noBackupFilesDir, it).deleteRecursively() }
        }

        // 5. Clear in-memory state, release the on-device model and drop
        //    the Personal AI key.
        ChatSkyStore.forget()
        KeepsakeStore.forget()
        ChatDraftSync.clear()
        ChatTranslateStore.forget()
        runCatching { LlamaEngine.get(app).release() }
        runCatching { KeystorePersonalAiSealer.deleteKey() }
        PersonalAi.forget()
        CherAmiCompanion.forget()
        HomeWidgetStore.forget()
        HomeWidgets.requestRefresh(app)

        // 6. Account-related cache entries only.
        cacheTargets(app.cacheDir.list()?.toList().orEmpty()).forEach {
            runCatching { File(app.cacheDir, it).deleteRecursively() }
        }

        // 7. Test-wallet keys are deleted only when the wallet is erased too.
        if (alsoWallet) {
            runCatching {
                val ks =
                    KeyStore
                        .getInstance("AndroidKeyStore")
                        .apply { load(null) }
                // Aliases are copied into a list before any deletion, so entries are never removed
                // while the enumeration is being walked. Each delete runs on its own, so one
                // failure does not stop the rest.
                testWalletKeyAliases(Collections.list(ks.aliases()))
                    .forEach { alias -> runCatching { ks.deleteEntry(alias) } }
            }
        }
    }

}
