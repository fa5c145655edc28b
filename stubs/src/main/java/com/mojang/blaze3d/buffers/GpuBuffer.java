// Stand-in for Blaze3D's GpuBuffer: a labelled GPU buffer of a size and usage; VulkanGpuBuffer is the real one.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public abstract class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String name;
    private final long size;
    protected boolean closed;

    protected GpuBuffer(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public long size() {
        return this.size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, this.size);
    }

    /**
     * Any offset and length are accepted in this stub, unlike Blaze3D, which throws
     * IllegalArgumentException for a range outside the buffer.
     */
    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public abstract void close();

    @Override
    public String toString() {
        return this.name;
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
