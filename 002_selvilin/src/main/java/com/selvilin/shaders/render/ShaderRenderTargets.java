/*
 * Builds 8-bit RGBA render target descriptors of the given size with a transparent black clear
 * color; colorOnly passes false for the third flag and colorDepth passes true.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;

import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class ShaderRenderTargets {
    private static final Vector4fc CLEAR = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

    private ShaderRenderTargets() {
    }

    /**
     * Delegates to colorDepth, so a plain color target also sets that flag.
     */
    public static RenderTargetDescriptor color(int width, int height) {
        return colorDepth(width, height);
    }

    public static RenderTargetDescriptor colorOnly(int width, int height) {
        return new RenderTargetDescriptor(width, height, false, CLEAR, GpuFormat.RGBA8_UNORM);
    }

    public static RenderTargetDescriptor colorDepth(int width, int height) {
        return new RenderTargetDescriptor(width, height, true, CLEAR, GpuFormat.RGBA8_UNORM);
    }
}
