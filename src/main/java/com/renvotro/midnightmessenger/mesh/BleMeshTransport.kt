/*
 * Runs a Bluetooth LE mesh link layer that acts as a GATT server and a GATT client at the same
 * time. Both sides use one custom service that has a single write-and-notify characteristic. Peers
 * found by scanning get a client link ("c:"), and peers that connect to our server get a server
 * link ("s:"). Both kinds live in one map, and the listener knows them only by that id. Outgoing
 * frames are split into chunks and queued per link, and only one chunk is in flight at a time:
 * client links write the characteristic, server links send notifications, and the completion
 * callback releases the next chunk. Radio callbacks post their work onto the handler, and tick
 * must be called periodically to drive the scan duty cycle and the link timeouts.
 */
package com.renvotro.midnightmessenger.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshChunks
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * Permission lint is suppressed for the whole class, and most radio calls are wrapped in
 * runCatching so that a thrown exception becomes a no-op or a failed result. When quiet is true
 * nothing is advertised, so peers can only be reached by scanning and connecting as a client.
 */
@SuppressLint("MissingPermission")
class BleMeshTransport(
    private val context: Context,
    private val handler: Handler,
    private val quiet: Boolean = false
) : MeshTransport {
    override val name = "Bluetooth"

    /**
     * Null when the system has no Bluetooth service; start then returns false and the other
     * methods quietly do nothing.
     */
    private val manager = context.getSystemService(BluetoothManager::class.java)
    // Keyed "c:<address>" for links we opened as client, "s:<address>" for links accepted by our GATT server.
    private val links = LinkedHashMap<String, Link>()
    /**
     * Addresses that have a pending or open link on either side. found() skips them, so repeated
     * scan results for one device never open a second client link.
     */
    private val busyAddresses = HashSet<String>()
    private var listener: MeshTransport.Listener? = null
    private var server: BluetoothGattServer? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Set asynchronously from advertiseCallback, so it can lag behind the actual advertiser state.
     */
    private var advertising = false
    private var scanning = false
    /**
     * Both are set only by a successful startScan. tick measures the scan window from
     * scanStartedAt and the rest period from lastScanAt.
     */
    private var lastScanAt = 0L
    private var scanStartedAt = 0L

    /**
     * Only links that finished setup are counted. Links still being set up take up MAX_LINKS slots
     * but are not counted here, which is why the caps check links.size instead.
     */
    override fun linkCount(): Int = links.values.count { it.ready }
    override fun scanning(): Boolean = scanning

    /**
     * Returns true once the GATT server holds the service, even if advertising or scanning later
     * fails. Each early failure after the listener is set calls stop(), which closes a partly
     * opened server and clears the listener again.
     */
    override fun start(listener: MeshTransport.Listener): Boolean {
        val manager = manager ?: return false
        val adapter = manager.adapter ?: return false
        if (!adapter.isEnabled) return false
        this.listener = listener
        val gattCharacteristic = BluetoothGattCharacteristic(
            CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        ).apply {
            // This descriptor lets remote clients turn on notifications. A server link becomes
            // ready only after a client writes ENABLE_NOTIFICATION_VALUE to it.
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        characteristic = gattCharacteristic
        // openGattServer can either throw or return null, and both cases take the failure path.
        server = runCatching { manager.openGattServer(context, serverCallback) }.getOrNull() ?: run {
            stop()
            return false
        }
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(gattCharacteristic)
        if (server?.addService(service) != true) {
            stop()
            return false
        }
        if (!quiet) startAdvertising()
        startScan(System.currentTimeMillis())
        return true
    }

    /**
     * Every link is dropped with notify before the listener is cleared, so each ready link still
     * reports linkDown. The copy to a list is needed because drop removes entries from the map.
     */
    override fun stop() {
        stopScan()
        if (advertising) {
            runCatching { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        }
        advertising = false
        for (link in links.values.toList()) drop(link, notify = true)
        busyAddresses.clear()
        runCatching { server?.close() }
        server = null
        listener = null
    }

    /**
     * Unknown ids are ignored. The frame is split with the link's current chunk size (for example,
     * an MTU of 185 gives chunks of 182 bytes), and pump starts only the first chunk; completion
     * callbacks drain the rest of the queue.
     */
    override fun send(link: String, frame: ByteArray) {
        val transport = links[link] ?: return
        val outgoing = transport.outgoing
        for (chunk in MeshChunks.split(frame, transport.chunk)) outgoing.addLast(chunk)
        pump(transport)
    }

    override fun close(link: String) {
        links[link]?.let { drop(it, notify = true) }
    }

    /**
     * Example with no ready links: a scan starts at t=0, stops on the first tick at or after 8000,
     * and the next one starts at or after 30000. With any ready link the gap becomes 90000. No new
     * scan starts while the map already holds MAX_LINKS entries.
     */
    override fun tick(now: Long) {
        if (scanning && now - scanStartedAt >= SCAN_WINDOW_MS) stopScan()
        val interval = if (linkCount() == 0) SCAN_PERIOD_MS else SCAN_PERIOD_CONNECTED_MS
        if (!scanning && now - lastScanAt >= interval && links.size < MAX_LINKS) {
            startScan(now)
        }
        for (link in links.values.toList()) {
            // A link still not ready 20 s after it was created, or with one chunk unacknowledged
            // for 15 s, is dropped along with its queued chunks.
            if (!link.ready && now - link.openedAt > SETUP_TIMEOUT_MS) drop(link, notify = true)
            else if (link.busy && now - link.busySince > SEND_TIMEOUT_MS) drop(link, notify = true)
        }
    }

    /**
     * Advertising is connectable and carries only the service UUID, which is exactly what the scan
     * filter in startScan matches.
     */
    private fun startAdvertising() {
        val advertiser = manager?.adapter?.bluetoothLeAdvertiser ?: return
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(SERVICE))
            .build()
        runCatching { advertiser.startAdvertising(settings, data, advertiseCallback) }
    }

    private fun startScan(now: Long) {
        val scanner = manager?.adapter?.bluetoothLeScanner ?: return
        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SERVICE))
                .build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()
        // If startScan throws, lastScanAt stays the same, so the interval check in tick still
        // passes and a new scan is tried on the next tick.
        if (runCatching { scanner.startScan(filters, settings, scanCallback) }.isSuccess) {
            scanning = true
            scanStartedAt = now
            lastScanAt = now
        }
    }

    private fun stopScan() {
        if (scanning) runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
    }

    /**
     * Nothing happens after stop (listener null), at the link cap, or for a busy address. The
     * address is marked busy only once connectGatt has returned a handle.
     */
    private fun found(device: BluetoothDevice) {
        if (listener == null || links.size >= MAX_LINKS || busyAddresses.contains(device.address)) return
        val gatt = runCatching {
            device.connectGatt(context, false, clientCallback, BluetoothDevice.TRANSPORT_LE)
        }.getOrNull() ?: return
        busyAddresses.add(device.address)
        // The new link stays not ready until the notification descriptor write succeeds in
        // onDescriptorWrite.
        links["c:${device.address}"] = Link("c:${device.address}", device, gatt)
    }

    /**
     * Data arriving on a link that is not ready is discarded. The reassembler returns null until a
     * frame is complete, and any exception it throws drops the link.
     */
    private fun incoming(id: String, value: ByteArray) {
        val transport = links[id] ?: return
        if (!transport.ready) return
        val frame = try {
            transport.reassembler.add(value)
        } catch (e: Exception) {
            drop(transport, notify = true)
            return
        } ?: return
        listener?.frame(id, frame)
    }

    /**
     * The busy flag keeps one chunk in flight per link. It is cleared only by
     * onCharacteristicWrite (client side) or onNotificationSent (server side), and each of those
     * calls pump again.
     */
    private fun pump(transport: Link) {
        if (!transport.ready || transport.busy) return
        val frame = transport.outgoing.removeFirstOrNull() ?: return
        val written = if (transport.gatt != null) {
            // A client link without a discovered target, or a server without a characteristic,
            // cannot send, so the link is dropped and pump returns.
            val target = transport.target ?: return drop(transport, notify = true)
            writeCharacteristic(transport.gatt, target, frame)
        } else {
            val channel = characteristic ?: return drop(transport, notify = true)
            notify(transport.device, channel, frame)
        }
        // A write or notify that is refused at once drops the link, and every chunk still queued
        // for it is lost.
        if (!written) {
            drop(transport, notify = true)
            return
        }
        transport.busy = true
        transport.busySince = System.currentTimeMillis()
    }

    /**
     * Calling this twice is harmless, because the second call finds nothing to remove and returns.
     */
    private fun drop(transport: Link, notify: Boolean) {
        if (links.remove(transport.id) == null) return
        val address = transport.device.address
        // The address stays busy while another link (client or server side) to the same device remains.
        if (links.keys.none { it.endsWith(address) }) {
            busyAddresses.remove(address)
        }
        // A client link closes its own handle. A server link cancels the server connection only
        // when no client link to the same device remains.
        if (transport.gatt != null) {
            runCatching { transport.gatt.disconnect() }
            runCatching { transport.gatt.close() }
        } else if (!links.containsKey("c:${transport.device.address}")) {
            runCatching { server?.cancelConnection(transport.device) }
        }
        // linkDown is reported only for links that reached ready, so the listener never sees a
        // down event without a matching up event.
        if (notify && transport.ready) listener?.linkDown(transport.id)
    }

    private fun writeCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ): Boolean {
        // On API 33 and newer the call returns a status code; older versions return a boolean.
        // WRITE_TYPE_DEFAULT requests a write with response, which is what triggers
        // onCharacteristicWrite.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(
                characteristic,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            // Older APIs take the payload through the characteristic object itself, so its value
            // and write type are changed before the write.
            @Suppress("DEPRECATION") run {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = value
                gatt.writeCharacteristic(characteristic)
            }
        }
    }

    private fun writeDescriptor(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: ByteArray
    ): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                descriptor.value = value
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    private fun notify(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ): Boolean {
        val server = server ?: return false
        // Passing false for confirm sends a notification, not an indication. onNotificationSent
        // then releases the link's busy flag.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            server.notifyCharacteristicChanged(device, characteristic, false, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                characteristic.value = value
                server.notifyCharacteristicChanged(device, characteristic, false)
            }
        }
    }

    /**
     * State changes are posted so that the advertising flag is only written on the handler's
     * thread.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            handler.post { advertising = true }
        }

        override fun onStartFailure(errorCode: Int) {
            handler.post { advertising = false }
        }
    }

    private val scanCallback = object : ScanCallback() {
        // Each result is handled on the handler, where found() checks the cap and busy addresses
        // against the current map.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { found(result.device) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            handler.post { results.forEach { found(it.device) } }
        }
    }

    private val clientCallback = object : BluetoothGattCallback() {
        // Client setup runs in this order: connect, requestMtu, onMtuChanged, discoverServices,
        // onServicesDiscovered, CCCD write, and finally ready in onDescriptorWrite. If the MTU
        // request is refused, discovery starts at once and the chunk size stays at 20. Events for
        // a client link that is no longer in the map close the handle.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                val transport = links["c:${gatt.device.address}"] ?: run {
                    runCatching { gatt.close() }
                    return@post
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.requestMtu(REQUESTED_MTU)) gatt.discoverServices()
                } else {
                    drop(transport, notify = true)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                val transport = links["c:${gatt.device.address}"] ?: return@post
                // Three bytes are taken off for the ATT header. Example: an MTU of 517 gives 514,
                // which is capped at 512, while the default MTU of 23 gives 20. Discovery
                // continues even when the MTU change failed.
                if (status == BluetoothGatt.GATT_SUCCESS) transport.chunk = (mtu - 3).coerceIn(20, MAX_CHUNK)
                if (!gatt.discoverServices()) drop(transport, notify = true)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                val transport = links["c:${gatt.device.address}"] ?: return@post
                val service = gatt.getService(SERVICE)
                val channel = service?.getCharacteristic(CHARACTERISTIC)
                val descriptor = channel?.getDescriptor(CCCD)
                if (status != BluetoothGatt.GATT_SUCCESS || channel == null || descriptor == null ||
                    !gatt.setCharacteristicNotification(channel, true)
                ) {
                    drop(transport, notify = true)
                    return@post
                }
                // target is stored before the descriptor write because pump needs it for every
                // later client write.
                transport.target = channel
                if (!writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    drop(transport, notify = true)
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                val transport = links["c:${gatt.device.address}"] ?: return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(transport, notify = true)
                    return@post
                }
                // The link is marked ready before linkUp, so anything the listener sends from
                // inside linkUp is accepted, and pump then starts any chunks already queued.
                transport.ready = true
                listener?.linkUp(transport.id)
                pump(transport)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                val transport = links["c:${gatt.device.address}"] ?: return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(transport, notify = true)
                    return@post
                }
                transport.busy = false
                pump(transport)
            }
        }

        // This deprecated form acts only below API 33; newer platforms deliver through the
        // three-argument overload, and the version check prevents handling the same data twice.
        // The value is copied because the characteristic object can change before the posted work
        // runs.
        @Deprecated("Android 12 and older")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value
            if (value != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                val copy = value.copyOf()
                handler.post { incoming("c:${gatt.device.address}", copy) }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val copy = value.copyOf()
            handler.post { incoming("c:${gatt.device.address}", copy) }
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        // When a client link to this device already exists, server-side events are ignored and the
        // peer's writes are routed to that client link instead. Over the cap, or after stop, the
        // incoming connection is cancelled.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            handler.post {
                val id = "s:${device.address}"
                if (links.containsKey("c:${device.address}")) return@post
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (listener == null || links.size >= MAX_LINKS) {
                        runCatching { server?.cancelConnection(device) }
                        return@post
                    }
                    busyAddresses.add(device.address)
                    links[id] = Link(id, device, null)
                } else {
                    links[id]?.let { drop(it, notify = true) }
                }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            handler.post {
                links["s:${device.address}"]?.chunk = (mtu - 3).coerceIn(20, MAX_CHUNK)
            }
        }

        // The response is sent right away on the callback thread. Writes to other descriptors, and
        // values other than the enable value, get GATT_FAILURE. A repeated enable on a ready link
        // does not report linkUp again.
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            val enabled = descriptor.uuid == CCCD && value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            if (responseNeeded) {
                runCatching {
                    server?.sendResponse(device, requestId, if (enabled) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null)
                }
            }
            handler.post {
                val link = links["s:${device.address}"] ?: return@post
                if (enabled && !link.ready) {
                    link.ready = true
                    listener?.linkUp(link.id)
                    pump(link)
                }
            }
        }

        // Only single, complete, non-empty writes to our characteristic are accepted. Prepared or
        // offset writes are answered with failure and their data is dropped.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            val accepted = characteristic.uuid == CHARACTERISTIC && !preparedWrite && offset == 0 && value?.isNotEmpty() == true
            if (responseNeeded) {
                runCatching {
                    server?.sendResponse(device, requestId, if (accepted) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null)
                }
            }
            if (accepted) {
                val copy = value!!.copyOf()
                // A device served through our client link has no server-side link, so its writes go to that client link.
                handler.post {
                    incoming(if (links.containsKey("s:${device.address}")) "s:${device.address}" else "c:${device.address}", copy)
                }
            }
        }

        // A failed notification drops the server link. A successful one frees it to send the next
        // queued chunk.
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            handler.post {
                val transport = links["s:${device.address}"] ?: return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(transport, notify = true)
                    return@post
                }
                transport.busy = false
                pump(transport)
            }
        }
    }

    /**
     * chunk starts at 20 until an MTU callback raises it. openedAt drives the setup timeout in
     * tick, and busySince drives the send timeout.
     */
    private inner class Link(
        val id: String,
        val device: BluetoothDevice,
        val gatt: BluetoothGatt?
    ) {
        var ready = false
        var busy = false
        var busySince = 0L
        var target: BluetoothGattCharacteristic? = null
        var chunk = 20
        val outgoing = ArrayDeque<ByteArray>()
        val reassembler = MeshChunks.Reassembler()
        val openedAt = System.currentTimeMillis()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("a3f4c8e0-6d73-4d31-8a6b-6d6573680001")
        val CHARACTERISTIC: UUID = UUID.fromString("a3f4c8e0-6d73-4d31-8a6b-6d6573680002")
        /**
         * This is the standard Client Characteristic Configuration descriptor, which a client
         * writes to enable notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * The cap counts links that are still being set up as well as ready ones, on both client
         * and server sides.
         */
        const val MAX_LINKS = 4
        const val REQUESTED_MTU = 517
        const val MAX_CHUNK = 512
        const val SCAN_WINDOW_MS = 8_000L
        const val SCAN_PERIOD_MS = 30_000L
        const val SCAN_PERIOD_CONNECTED_MS = 90_000L
        const val SETUP_TIMEOUT_MS = 20_000L
        const val SEND_TIMEOUT_MS = 15_000L
    }
}
