/*
 * Strips container metadata from everything written through a wrapped media3 Muxer, while sample
 * data and closing pass straight through. The nested factory wraps whatever muxer its inner
 * factory creates and reports that factory's capabilities unchanged.
 */
package com.renvotro.midnightmessenger.carrier

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import androidx.media3.transformer.DefaultMuxer
import com.google.common.collect.ImmutableList
import java.nio.ByteBuffer

/**
 * Wraps a [Muxer] and keeps media-container metadata out of the output:
 * track formats are written without their metadata and metadata entries are dropped.
 */
@OptIn(UnstableApi::class)
internal class MetadataFreeMuxer(
    private val inner: Muxer,
) : Muxer {

    class Factory(
        private val inner: Muxer.Factory = DefaultMuxer.Factory(),
    ) : Muxer.Factory {
        override fun create(path: String): Muxer = MetadataFreeMuxer(inner.create(path))

        override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> =
            inner.getSupportedSampleMimeTypes(trackType)

        override fun supportsWritingNegativeTimestampsInEditList(): Boolean =
            inner.supportsWritingNegativeTimestampsInEditList()
    }

    /**
     * The format is rebuilt with its metadata cleared before the inner muxer sees it, and the
     * track id returned is the inner muxer's own.
     */
    override fun addTrack(format: Format): Int = inner.addTrack(
        format.buildUpon().setMetadata(null).build(),
    )

    /**
     * Entries are discarded and never reach the inner muxer.
     */
    override fun addMetadataEntry(metadataEntry: Metadata.Entry) = Unit

    override fun writeSampleData(
        trackId: Int,
        data: ByteBuffer,
        bufferInfo: BufferInfo,
    ) = inner.writeSampleData(trackId, data, bufferInfo)

    override fun close() = inner.close()
}
