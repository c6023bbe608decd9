/*
 * Starts the app's subsystems one after another from Application.onCreate, passing the application
 * context to each one that takes it.
 */
package com.renvotro.midnightmessenger

import android.app.Application
import androidx.work.Configuration

import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.PrivateCallRecorder
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.mesh.OfflineMesh
import com.renvotro.midnightmessenger.privacy.CellCutover
import com.renvotro.midnightmessenger.privacy.CellMoves
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.signal.ChatDraftSync
import com.renvotro.midnightmessenger.signal.FileViewerRules
import com.renvotro.midnightmessenger.signalpilot.BackupExtras
import com.renvotro.midnightmessenger.wallet.WalletCatchUp
import com.renvotro.midnightmessenger.widgets.HomeWidgets

import java.io.File

/**
 * Process-wide setup that runs before any activity exists. It also gives WorkManager its
 * configuration, so WorkManager starts on first use (no library manifest is merged into this build).
 */
class MidnightApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Language setup runs before every other subsystem.
        AppLanguage.install(this)
        // The backup extras are given a one-element list that holds only the CherAmi companion's
        // entry.
        BackupExtras.all = listOf(CherAmiCompanion.backupExtra(this))
        // Clears the file viewer's cache directory.
        FileViewerRules.purge(File(cacheDir, "file-view"))
        TorController.install(this)
        CellCutover.install(this)
        // CellMoves.install takes no context, unlike the installs around it.
        CellMoves.install()
        CallRecents.install(this)
        ChatDraftSync.install(this)
        // The call recorder is started here rather than installed, and takes no context.
        PrivateCallRecorder.start()
        OfflineMesh.install(this)
        HomeWidgets.install(this)
        // Wallet catch-up is the last step, after the mesh and widget setup.
        WalletCatchUp.install(this)
    }
}
