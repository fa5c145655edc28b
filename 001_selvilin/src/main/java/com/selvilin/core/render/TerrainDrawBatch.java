/*
 * Describes one batched terrain draw: shared vertex and index buffers, the index type, a
 * chunk-section slice, and a native command buffer holding drawCount commands. close frees that
 * buffer only when the batch was built with ownsCommands set. The six-argument constructor passes
 * false, which leaves the buffer to whoever allocated it.
 */
package com.selvilin.core.render;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public final class TerrainDrawBatch implements AutoCloseable {
    public final GpuBuffer vertexBuffer;
    public final GpuBuffer indexBuffer;
    public final IndexType indexType;
    public final GpuBufferSlice chunkSectionSlice;
    public final ByteBuffer commands;
    public final int drawCount;
    /**
     * When true, close hands commands to MemoryUtil.memFree. The buffer must then come from
     * LWJGL's native allocator, close must run only once, and the buffer must not be read after
     * close.
     */
    private final boolean ownsCommands;

    public TerrainDrawBatch(GpuBuffer vertexBuffer,
                            GpuBuffer indexBuffer,
                            IndexType indexType,
                            GpuBufferSlice chunkSectionSlice,
                            ByteBuffer commands,
                            int drawCount) {
        this(vertexBuffer, indexBuffer, indexType, chunkSectionSlice, commands, drawCount, false);
    }

    public TerrainDrawBatch(GpuBuffer vertexBuffer,
                            GpuBuffer indexBuffer,
                            IndexType indexType,
                            GpuBufferSlice chunkSectionSlice,
                            ByteBuffer commands,
                            int drawCount,
                            boolean ownsCommands) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.indexType = indexType;
        this.chunkSectionSlice = chunkSectionSlice;
        this.commands = commands;
        this.drawCount = drawCount;
        this.ownsCommands = ownsCommands;
    }

    @Override
    public void close() {
        if (this.ownsCommands) {
            MemoryUtil.memFree(this.commands);
        }
    }
}
