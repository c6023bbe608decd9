/*
 * Exposes MMS bytes to other processes through StorageManager proxy file descriptors, each served
 * by its own HandlerThread that runs the callbacks. download returns a write-only descriptor whose
 * writes fill a MmsSeekableDownload, and it passes the collected bytes to complete on release.
 * open returns a read-only descriptor that serves a copy of the given bytes. In both, IOExceptions
 * become ErrnoExceptions, and the thread is stopped on release or when opening fails.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException

internal object MmsCarrierFile {
    fun download(
        context: Context,
        complete: (ByteArray?) -> Unit,
    ): ParcelFileDescriptor? {
        // Without a StorageManager, null is returned before any thread is created, so there is
        // nothing to clean up.
        val storageManager = context.getSystemService(StorageManager::class.java) ?: return null
        val download = MmsSeekableDownload()
        val callbackThread = HandlerThread("MmsCarrierDownload")
        return try {
            callbackThread.start()
            storageManager.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_WRITE_ONLY,
                object : ProxyFileDescriptorCallback() {
                    override fun onGetSize(): Long =
                        try {
                            download.size()
                        } catch (_: IOException) {
                            // The callback reports failure only through ErrnoException, so the
                            // IOException is mapped to an errno.
                            throw ErrnoException("MMS size", OsConstants.EBADF)
                        }

                    override fun onWrite(offset: Long, size: Int, data: ByteArray): Int =
                        try {
                            download.write(offset, size, data)
                        } catch (_: IOException) {
                            throw ErrnoException("MMS write", OsConstants.EINVAL)
                        }

                    override fun onFsync() = Unit

                    override fun onRelease() {
                        // Release is the only point where the download is finished and handed off,
                        // and complete may receive null.
                        val received = download.finish()
                        try {
                            complete(received)
                        } catch (error: Exception) {
                            // If complete throws, the error does not propagate; the received bytes
                            // are zeroed instead.
                            received?.fill(0)
                        } finally {
                            // The thread is stopped whether or not complete succeeds.
                            callbackThread.quitSafely()
                        }
                    }
                },
                Handler(callbackThread.looper),
            )
        } catch (_: IOException) {
            // If opening fails, complete is never called; the download is closed, the thread is
            // stopped and the caller gets null.
            download.close()
            callbackThread.quitSafely()
            null
        } catch (_: RuntimeException) {
            download.close()
            callbackThread.quitSafely()
            null
        }
    }

    fun open(context: Context, data: ByteArray): ParcelFileDescriptor? {
        val storageManager = context.getSystemService(StorageManager::class.java) ?: return null
        // The bytes are copied, so later changes to the caller's array do not alter what readers
        // see.
        val payload = MmsSeekablePayload(data.copyOf())
        val callbackThread = HandlerThread("MmsCarrierFile")
        return try {
            callbackThread.start()
            storageManager.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_READ_ONLY,
                object : ProxyFileDescriptorCallback() {
                    override fun onGetSize(): Long =
                        try {
                            payload.size()
                        } catch (_: IOException) {
                            throw ErrnoException("MMS size", OsConstants.EBADF)
                        }

                    override fun onRead(offset: Long, size: Int, data: ByteArray): Int =
                        try {
                            payload.read(offset, size, data)
                        } catch (_: IOException) {
                            throw ErrnoException("MMS read", OsConstants.EINVAL)
                        }

                    // Release closes the payload and stops the callback thread.
                    override fun onRelease() {
                        payload.close()
                        callbackThread.quitSafely()
                    }
                },
                Handler(callbackThread.looper),
            )
        } catch (_: IOException) {
            payload.close()
            callbackThread.quitSafely()
            null
        } catch (_: RuntimeException) {
            payload.close()
            callbackThread.quitSafely()
            null
        }
    }
}
