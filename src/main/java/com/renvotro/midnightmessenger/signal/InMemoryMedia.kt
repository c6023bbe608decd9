package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer

/**
 * Bytes-only renderers for inline chat media: the bytes are read straight
 * from memory, never written to a temp file.
 */
object InMemoryMedia {

  /**
   * Decode photo bytes. Null on undecodable input — the caller shows its
   * placeholder rather than crashing the row.
   */
  fun photo(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

  /**
   * A MediaPlayer over audio/video bytes, read through
   * [ByteArrayMediaDataSource]. The caller owns prepare()/release() and
   * the listeners.
   */
  fun player(bytes: ByteArray): MediaPlayer =
    MediaPlayer().apply { setDataSource(ByteArrayMediaDataSource(bytes)) }
}
