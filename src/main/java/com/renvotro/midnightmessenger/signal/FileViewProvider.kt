package com.renvotro.midnightmessenger.signal

import androidx.core.content.FileProvider

/** The dedicated FileProvider for opened files. */
class FileViewProvider : FileProvider()
