/*
 * Copies the color and depth of a render target into a private target, which water rendering reads
 * through the two view getters. The private target is reallocated only when the source size
 * changes, and close frees it. Each capture records both copies on a fresh command encoder inside
 * a WATER profiler sample, submits the encoder, and records the elapsed time in DrawStats.
 */
package com.selvilin.client.render.water;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;

public final class WaterSceneCapture {
    private static RenderTarget capturedSceneTarget;
    private static int capturedWidth = -1;
    private static int capturedHeight = -1;

    private WaterSceneCapture() {
    }

    public static void captureFrom(RenderTarget source) {
        // If either texture is missing, the copy is skipped and the last capture stays in place,
        // so the getters can return an earlier frame's images.
        if (source == null || source.getColorTexture() == null || source.getDepthTexture() == null) {
            return;
        }

        long captureStart = System.nanoTime();
        ensureTarget(source.width, source.height);
        if (capturedSceneTarget == null) {
            return;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            int gpuSample = GpuPassProfiler.begin(encoder, GpuPassProfiler.Category.WATER);
            // Offsets and mip level are all 0 and the copy spans the full source size. This fits
            // because ensureTarget sized the private target from the same width and height.
            encoder.copyTextureToTexture(
                    source.getColorTexture(),
                    capturedSceneTarget.getColorTexture(),
                    0,
                    0,
                    0,
                    0,
                    0,
                    source.width,
                    source.height
            );
            encoder.copyTextureToTexture(
                    source.getDepthTexture(),
                    capturedSceneTarget.getDepthTexture(),
                    0,
                    0,
                    0,
                    0,
                    0,
                    source.width,
                    source.height
            );
            GpuPassProfiler.end(encoder, gpuSample);
        } finally {
            // The encoder is submitted in finally so recorded work is sent even if a copy throws;
            // in that case GpuPassProfiler.end is not reached.
            encoder.submit();
        }
        // The timing starts before ensureTarget, so any reallocation caused by a resize is counted
        // in it.
        DrawStats.recordWaterSceneCaptureNanos(System.nanoTime() - captureStart);
    }

    public static GpuTextureView getColorTextureView() {
        return capturedSceneTarget == null ? null : capturedSceneTarget.getColorTextureView();
    }

    public static GpuTextureView getDepthTextureView() {
        return capturedSceneTarget == null ? null : capturedSceneTarget.getDepthTextureView();
    }

    private static void ensureTarget(int width, int height) {
        // The -1 sizes set by destroyTarget never match a real size, so the first call after close
        // always allocates.
        if (capturedSceneTarget != null && capturedWidth == width && capturedHeight == height) {
            return;
        }

        // The old buffers are freed before the new target is allocated. Going from 1920x1080 to
        // 1280x720 destroys and allocates once; later 1280x720 captures reuse that target.
        destroyTarget();
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(width, height, true, 0);
        RenderTarget target = descriptor.allocate();
        descriptor.prepare(target);
        capturedSceneTarget = target;
        capturedWidth = width;
        capturedHeight = height;
    }

    private static void destroyTarget() {
        if (capturedSceneTarget != null) {
            capturedSceneTarget.destroyBuffers();
            capturedSceneTarget = null;
        }
        // The sizes are reset even when no target was held, which keeps the -1 sentinel
        // consistent.
        capturedWidth = -1;
        capturedHeight = -1;
    }

    public static void close() {
        destroyTarget();
    }
}
