package com.renvotro.midnightmessenger.signal

import java.io.File

/** A file's state while opening. */
internal sealed interface FileState {
    /**
     * Only Ready carries a file; Failed and Loading hold no data.
     */
    data object Failed : FileState
    data object Loading : FileState
    class Ready(val file: File) : FileState
}
