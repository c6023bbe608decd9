package com.renvotro.midnightmessenger.signal

private enum class TrickArt { PADDING, JITTER, COVER, MESH }
