/*
 * Keeps one lazily allocated render target and, on each captureFrom, copies a source target's
 * color and depth into it so later passes can sample that copy. The target is static state shared
 * by every caller: it is reallocated when the source size changes and freed by close.
 * colorTextureView and depthTextureView return null until a target exists, and hasCapture checks
 * both views.
 */
package com.selvilin.shaders.render.water;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.shaders.render.ShaderRenderTargets;

public final class WaterSceneCapture {
    private static RenderTarget capturedSceneTarget;
    /**
     * -1 means no target is allocated, so any real size fails the match in ensureTarget and forces
     * allocation.
     */
    private static int capturedWidth = -1;
    private static int capturedHeight = -1;

    private WaterSceneCapture() {}

    public static void captureFrom(RenderTarget source) {
        // Both textures are copied below, so a source missing either one is skipped and the
        // existing target is left untouched.
        if (source == null || source.getColorTexture() == null || source.getDepthTexture() == null) {
            return;
        }
        ensureTarget(source.width, source.height);
        if (capturedSceneTarget == null) {
            return;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            encoder.copyTextureToTexture(
                    source.getColorTexture(),
                    capturedSceneTarget.getColorTexture(),
                    0,
                    0, 0,
                    0, 0,
                    source.width,
                    source.height
                    );
            encoder.copyTextureToTexture(
                    source.getDepthTexture(),
                    capturedSceneTarget.getDepthTexture(),
                    0,
                    0, 0,
                    0, 0,
                    source.width,
                    source.height
                    );
        } finally {
            // Submitting in finally means commands already recorded are still sent if the second
            // copy throws.
            encoder.submit();
        }
    }

    public static GpuTextureView colorTextureView() {
        return capturedSceneTarget == null ? null : capturedSceneTarget.getColorTextureView();
    }

    public static GpuTextureView depthTextureView() {
        return capturedSceneTarget == null ? null : capturedSceneTarget.getDepthTextureView();
    }

    public static boolean hasCapture() {
        return capturedSceneTarget != null
                && capturedSceneTarget.getColorTextureView() != null
                && capturedSceneTarget.getDepthTextureView() != null;
    }

    private static void ensureTarget(int width, int height) {
        // The target is reused only on an exact size match; a resize, for example from 1920x1080
        // to 1280x720, destroys it and allocates a new one.
        if (capturedSceneTarget != null && capturedWidth == width && capturedHeight == height) {
            return;
        }
        destroyTarget();

        RenderTargetDescriptor descriptor = ShaderRenderTargets.color(width, height);
        capturedSceneTarget = descriptor.allocate();
        descriptor.prepare(capturedSceneTarget);
        capturedWidth = width;
        capturedHeight = height;
    }

    private static void destroyTarget() {
        if (capturedSceneTarget != null) {
            capturedSceneTarget.destroyBuffers();
            capturedSceneTarget = null;
        }
        capturedWidth = -1;
        capturedHeight = -1;
    }

    public static void close() {
        destroyTarget();
    }
}
