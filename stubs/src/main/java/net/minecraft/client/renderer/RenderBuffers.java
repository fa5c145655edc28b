// Stand-in for Minecraft's RenderBuffers: the GPU buffers a frame's features upload, freed at the
// frame's end.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RenderBuffers implements AutoCloseable {
    private final List<GpuBuffer> frameBuffers = new ArrayList<>();

    /**
     * The stand-in builds on one thread, whatever the count.
     */
    public RenderBuffers(int threadCount) {
    }

    public GpuBuffer upload(String label, int usage, ByteBuffer data) {
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> label, usage, data);
        this.frameBuffers.add(buffer);
        return buffer;
    }

    public void endFrame() {
        this.frameBuffers.forEach(GpuBuffer::close);
        this.frameBuffers.clear();
    }

    @Override
    public void close() {
        endFrame();
    }
}
