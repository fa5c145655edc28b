// Stand-in for Blaze3D's CommandEncoder: records its writes, copies, clears and render passes on the device; buffer
// writes land in the buffer's real memory; timestamps are taken when recorded.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public class CommandEncoder {
    private final GpuDevice device;
    private final CommandEncoderBackend backend;

    CommandEncoder(GpuDevice device, CommandEncoderBackend backend) {
        this.device = device;
        this.backend = backend;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                      @Nullable GpuTextureView depthTexture, OptionalDouble clearDepth) {
        clearColor.ifPresent(color -> clearColorTexture(colorTexture.texture(), color));
        clearDepth.ifPresent(depth -> clearDepthTexture(depthTexture.texture(), depth));
        return new VulkanRenderPass(this.device, this.backend,
            "pass '" + label.get() + "' color " + colorTexture + (depthTexture == null ? "" : " depth " + depthTexture));
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        int length = (int) Math.min(data.remaining(), slice.length());
        ((VulkanGpuBuffer) slice.buffer()).map(slice.offset(), length).data().put(data.slice().limit(length));
        this.device.record("write " + slice.buffer() + " [" + slice.offset() + "+" + length + "]");
    }

    /**
     * This stub only records the write, while the game's encoder uploads the pixels into the
     * texture.
     */
    public void writeToTexture(GpuTexture texture, ByteBuffer data, NativeImage.Format format, int mipLevel,
                               int depthOrLayer, int x, int y, int width, int height) {
        this.device.record("write " + texture + " " + format + " " + width + "x" + height + " at " + x + "," + y);
    }

    /**
     * This stub only records the copy and no texels move, while the game's encoder copies the
     * region on the GPU.
     */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int x, int y,
                                     int sourceX, int sourceY, int width, int height) {
        this.device.record("copy " + source + " -> " + destination + " " + width + "x" + height);
    }

    public void clearColorTexture(GpuTexture texture, int color) {
        this.device.record("clear " + texture + " to color " + Integer.toHexString(color));
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        this.device.record("clear " + texture + " to depth " + depth);
    }

    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.write(index);
    }

    public void submit() {
        // The stand-in runs nothing on the GPU: what was recorded is the result.
    }
}
