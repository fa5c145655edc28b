/*
 * Keeps one off-screen colour-and-depth render target in static state and fills it by copying a
 * source target's colour and depth textures on the GPU, so later passes can sample the scene as it
 * was when captured. The target is reallocated only when the source size changes. beginFrame
 * clears the per-frame flag and captureFrom sets it, which lets hasCaptureThisFrame tell a fresh
 * copy from one left over from an earlier frame. close drops the flag and frees the target.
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
     * -1 marks that no target is allocated, so no real size can pass the reuse test in
     * ensureTarget.
     */
    private static int capturedWidth = -1;
    private static int capturedHeight = -1;
    private static boolean capturedThisFrame;

    private WaterSceneCapture() {
    }

    public static void beginFrame() {
        capturedThisFrame = false;
    }

    public static void captureFrom(RenderTarget source) {
        // Colour and depth are copied together, so both textures must exist; if either is missing
        // nothing is copied and the flag keeps its previous value.
        if (source == null || source.getColorTexture() == null || source.getDepthTexture() == null) {
            return;
        }
        ensureTarget(source.width, source.height);
        if (capturedSceneTarget == null) {
            return;
        }

        // Both copies cover the full source size from the origin, which fits because ensureTarget
        // has just matched the target to that size; submit is called before the flag is set.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.copyTextureToTexture(source.getColorTexture(), capturedSceneTarget.getColorTexture(), 0, 0, 0, 0, 0,
                source.width, source.height);
        encoder.copyTextureToTexture(source.getDepthTexture(), capturedSceneTarget.getDepthTexture(), 0, 0, 0, 0, 0,
                source.width, source.height);
        encoder.submit();
        capturedThisFrame = true;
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

    public static boolean hasCaptureThisFrame() {
        return capturedThisFrame && hasCapture();
    }

    private static void ensureTarget(int width, int height) {
        // The same size reuses the existing target; any change, for example from 1920x1080 to
        // 1280x720, frees the old target and allocates a new one.
        if (capturedSceneTarget != null && capturedWidth == width && capturedHeight == height) {
            return;
        }

        destroyTarget();
        RenderTargetDescriptor descriptor = ShaderRenderTargets.colorDepth(width, height);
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
        capturedThisFrame = false;
        destroyTarget();
    }
}
