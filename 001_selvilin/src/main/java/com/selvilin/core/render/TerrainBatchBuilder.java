/*
 * Mutable accumulator that keeps the slice it was built with, plus a command count and a command
 * buffer that callers fill in.
 */
package com.selvilin.core.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

public final class TerrainBatchBuilder {
    public final GpuBufferSlice firstChunkSectionSlice;
    public int commandCount;
    public ByteBuffer commands;

    public TerrainBatchBuilder(GpuBufferSlice chunkSectionSlice) {
        this.firstChunkSectionSlice = chunkSectionSlice;
    }
}
