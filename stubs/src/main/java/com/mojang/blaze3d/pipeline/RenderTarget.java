// Stand-in for Blaze3D's RenderTarget: a color texture, and a depth texture if asked, of one size, made on the device.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

public class RenderTarget {
    private static final int USAGE = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING
        | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST;

    public int width;
    public int height;
    private @Nullable GpuTextureView colorTextureView;
    private @Nullable GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        this.colorTextureView = device.createTextureView(
            device.createTexture(() -> label + " / Color", USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
        if (useDepth) {
            this.depthTextureView = device.createTextureView(
                device.createTexture(() -> label + " / Depth", USAGE, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1));
        }
    }

    public @Nullable GpuTexture getColorTexture() {
        return this.colorTextureView == null ? null : this.colorTextureView.texture();
    }

    public @Nullable GpuTextureView getColorTextureView() {
        return this.colorTextureView;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return this.depthTextureView == null ? null : this.depthTextureView.texture();
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return this.depthTextureView;
    }

    /**
     * This stub only drops the two views, while the game's RenderTarget also closes its textures
     * and views.
     */
    public void destroyBuffers() {
        this.colorTextureView = null;
        this.depthTextureView = null;
    }
}
