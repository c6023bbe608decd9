package com.renvotro.midnightmessenger.wallet

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File
import java.io.FileDescriptor

/**
 * Robolectric's Os.open goes through RandomAccessFile, which cannot open a directory (EIO); the
 * Cardano payment journals open their directory to fsync it after a write, as a phone allows.
 * Here a directory opens to a descriptor that the sandbox's fsync and close accept.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectoryLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
