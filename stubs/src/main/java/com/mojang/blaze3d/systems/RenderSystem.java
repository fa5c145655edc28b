// Stand-in for Blaze3D's RenderSystem: holds the GPU device the host sets up, the dynamic uniforms and the sampler
// cache; flipFrame ends a frame on the device.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.DynamicUniforms;

import org.jspecify.annotations.Nullable;

public final class RenderSystem {
    private static @Nullable GpuDevice device;
    private static DynamicUniforms dynamicUniforms;
    private static SamplerCache samplerCache;

    private RenderSystem() {
    }

    /**
     * Sets up the device; backendName is the graphics API the options chose ("Vulkan" or another), which the device
     * reports.
     */
    public static void initRenderer(String backendName) {
        device = new GpuDevice(backendName);
        dynamicUniforms = new DynamicUniforms();
        samplerCache = new SamplerCache();
    }

    public static GpuDevice getDevice() {
        if (device == null) {
            throw new IllegalStateException("Can't getDevice() before it was initialized");
        }
        return device;
    }

    public static @Nullable GpuDevice tryGetDevice() {
        return device;
    }

    public static String getBackendDescription() {
        return device == null ? "none" : device.getDeviceInfo().backendName();
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        // The stand-in world sets no default uniforms (projection, fog, globals), so there is nothing to bind.
    }

    public static DynamicUniforms getDynamicUniforms() {
        return dynamicUniforms;
    }

    public static SamplerCache getSamplerCache() {
        return samplerCache;
    }

    public static void flipFrame() {
        getDevice().endFrame();
    }
}
