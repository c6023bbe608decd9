package com.renvotro.midnightmessenger.host

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.torproject.jni.TorService
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host the app runs on in the tests and the start command: Robolectric, with the phone's
 * keystore stood in for, and the servers that can't be had (stubs/relay, stubs/koios) started on
 * free local ports, the app pointed at them by the settings their README entries name. Runs once
 * per test JVM, before any Robolectric sandbox (and so before MidnightApplication) exists.
 */
object AppHost {
    val root = File(System.getProperty("midnight.root") ?: "../..").canonicalFile

    /** The claim code that reserves the safety team's username (@carriermsg, the relay's admin) on the relay stand-in. */
    const val TEAM_CLAIM_CODE = "team-claim-code"

    @Synchronized
    fun start() {
        AndroidKeyStoreStandIn.install()
        // A dialog's window gets the size it asks for, as on a phone. Robolectric otherwise gives
        // it the whole display, so each frame measured the dialog at its preferred width and again
        // at the display's, and a text field in it never let Compose go idle.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        if (System.getProperty("midnight.relay.origin") != null) return
        val relay = server("relay/relay.py", "--claim", "carriermsg:$TEAM_CLAIM_CODE", "--admin", "carriermsg", "--admin", RELAY_ADMIN)
        val koios = server("koios/koios.py")
        System.setProperty("midnight.relay.origin", "http://localhost:$relay")
        System.setProperty("midnight.koios.mainnet", "http://127.0.0.1:$koios/mainnet/api/v1/")
        System.setProperty("midnight.koios.preprod", "http://127.0.0.1:$koios/preprod/api/v1/")
    }

    /** The username the relay stand-in gives admin rights (it marks directory communities official). */
    const val RELAY_ADMIN = "directory_keeper"

    /** Starts a stand-in server on a free port and returns the port it prints first. */
    private fun server(script: String, vararg options: String): Int {
        val log = File(root, "build/app/target/stubs-${script.substringBefore('/')}.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("python3", File(root, "stubs/$script").path, "0", *options)
            .redirectError(ProcessBuilder.Redirect.appendTo(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("stubs/$script printed no port (see $log)")
        // the rest of its output goes to the log, so the pipe never fills
        Thread { out.lineSequence().forEach { log.appendText(it + "\n") } }.apply { isDaemon = true }.start()
        return first.trim().toInt()
    }
}

/**
 * RobolectricTestRunner on [AppHost]. Each test class gets a sandbox of its own: the app's objects
 * are process-wide and installed once (as on a phone, where one process runs one application), so a
 * sandbox shared between classes would hand one class's state to the next.
 * Robolectric's android-all carries the platform's own cbor-java (an older one, from the system
 * services), which on a phone stays off an app's class path; in the sandbox it would shadow the cbor
 * that cardano-client-lib is built on (NoSuchMethodError Array.setTag(long) when the wallet builds a
 * transaction), so that package is left to the test class path.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AppHost.start()
    }

    override fun getTestLifecycleClass() = AppLifecycle::class.java

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("sandbox.of.${testClass.name}")
            .doNotAcquirePackage("co.nstant.in.cbor")
            .build()
}

/**
 * Binds the app's services as a phone does, where the sandbox hands a connection no ComponentName
 * and no binder: the Tor stand-in (stubs/tor) is created and its binder handed to TorController.
 * The phone's network reports internet, validated, as an online phone's does (Robolectric's network
 * has neither, so the app took the phone for offline).
 * Between two tests Robolectric takes the app's environment down (no ActivityThread) while the app's
 * own looper threads live on: a message the offline mesh's relay thread ran in that gap failed and
 * ended the thread, and the next test's post to it threw. Those threads wait from the end of each
 * test until the next one has its application again.
 */
class AppLifecycle : DefaultTestLifecycle() {
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        betweenTests?.countDown()
        val app = RuntimeEnvironment.getApplication()
        val tor = Intent(app, TorService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            tor, ComponentName(app, TorService::class.java), Robolectric.setupService(TorService::class.java).onBind(tor))
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork
        val capabilities = manager.getNetworkCapabilities(network)!!
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
    }

    override fun afterTest(method: Method) {
        val loopers = ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
        val waiting = CountDownLatch(loopers.size)
        val next = CountDownLatch(1).also { betweenTests = it }
        // each ends the message it is running before the environment goes; one that is quitting takes no post
        loopers.forEach { if (!Handler(it).postAtFrontOfQueue { waiting.countDown(); next.await() }) waiting.countDown() }
        waiting.await(10, TimeUnit.SECONDS)
        super.afterTest(method)
    }

    companion object {
        private var betweenTests: CountDownLatch? = null
    }
}
