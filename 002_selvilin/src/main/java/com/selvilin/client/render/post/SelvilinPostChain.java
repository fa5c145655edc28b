/*
 * Runs a chain of post-processing passes by ping-ponging between two offscreen colour targets that
 * follow the main target's size. A frame starts with beginFrame, where the first pass reads the
 * main target directly, or with begin, which first copies the main colour into targetA. For each
 * pass the caller asks outputTarget for a destination, so sources and outputs alternate and the
 * last pass lands on the main target. copyToMain copies a result that ended off-screen. The one
 * shared instance owns both targets until close destroys them.
 */
package com.selvilin.client.render.post;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.client.render.GpuPassProfiler;

public final class SelvilinPostChain {
    private static final SelvilinPostChain INSTANCE = new SelvilinPostChain();

    private RenderTarget targetA;
    private RenderTarget targetB;

    /**
     * -1 can never equal a size clamped to at least 1, so after construction or destroyTargets the
     * next ensureTargets call always allocates.
     */
    private int width = -1;
    private int height = -1;

    private SelvilinPostChain() {
    }

    public static SelvilinPostChain getInstance() {
        return INSTANCE;
    }

    public RenderTarget beginFrame(RenderTarget mainTarget) {
        int targetWidth = Math.max(1, mainTarget.width);
        int targetHeight = Math.max(1, mainTarget.height);
        ensureTargets(targetWidth, targetHeight);
        return mainTarget;
    }

    /**
     * The chain's first source is then targetA rather than the main target, which holds a copy of
     * the main colour at full size.
     */
    public RenderTarget begin(RenderTarget mainTarget) {
        int targetWidth = Math.max(1, mainTarget.width);
        int targetHeight = Math.max(1, mainTarget.height);
        ensureTargets(targetWidth, targetHeight);
        copyColor(mainTarget, this.targetA, targetWidth, targetHeight);
        return this.targetA;
    }

    /**
     * Any source other than targetA, the main target included, gives targetA.
     */
    public RenderTarget nextTarget(RenderTarget currentSource) {
        return currentSource == this.targetA ? this.targetB : this.targetA;
    }

    /**
     * Example after begin with three passes: targetA goes to targetB with 3 left, targetB goes to
     * targetA with 2 left, and targetA goes to the main target with 1 left. After beginFrame with
     * two passes, the main target goes to targetA, then targetA goes to the main target. If the
     * last pass still reads the main target, it writes to targetA, and the result stays there for
     * copyToMain.
     */
    public RenderTarget outputTarget(RenderTarget currentSource, RenderTarget mainTarget, int remainingPasses) {
        if (remainingPasses == 1 && currentSource != mainTarget) {
            return mainTarget;
        }
        return nextTarget(currentSource);
    }

    public void copyToMain(RenderTarget source, RenderTarget mainTarget) {
        if (source == mainTarget) {
            return;
        }
        copyColor(source, mainTarget, Math.max(1, mainTarget.width), Math.max(1, mainTarget.height));
    }

    /**
     * Records the copy on the caller's encoder and leaves submitting it to the caller, while the
     * other overload creates and submits its own encoder.
     */
    public void copyToMain(CommandEncoder encoder, RenderTarget source, RenderTarget mainTarget) {
        if (source == mainTarget) {
            return;
        }
        copyColor(encoder, source, mainTarget, Math.max(1, mainTarget.width), Math.max(1, mainTarget.height));
    }

    /**
     * Both targets are rebuilt together whenever either one is missing or the size changed. For
     * example, a resize from 1920x1080 to 1280x720 destroys both and allocates two new 1280x720
     * targets.
     */
    private void ensureTargets(int targetWidth, int targetHeight) {
        if (this.targetA != null
                && this.targetB != null
                && this.width == targetWidth
                && this.height == targetHeight) {
            return;
        }

        destroyTargets();
        this.width = targetWidth;
        this.height = targetHeight;
        this.targetA = allocateColorTarget(targetWidth, targetHeight);
        this.targetB = allocateColorTarget(targetWidth, targetHeight);
    }

    private static RenderTarget allocateColorTarget(int targetWidth, int targetHeight) {
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(targetWidth, targetHeight, false, 0);
        RenderTarget target = descriptor.allocate();
        descriptor.prepare(target);
        return target;
    }

    private static void copyColor(RenderTarget source, RenderTarget target, int targetWidth, int targetHeight) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            copyColor(encoder, source, target, targetWidth, targetHeight);
        } finally {
            encoder.submit();
        }
    }

    private static void copyColor(
            CommandEncoder encoder,
            RenderTarget source,
            RenderTarget target,
            int targetWidth,
            int targetHeight
    ) {
        // The profiler sample covers only this texture copy and counts it under POST.
        int gpuSample = GpuPassProfiler.begin(encoder, GpuPassProfiler.Category.POST);
        // Copies a width-by-height region at mip level 0 with every offset zero. Callers size it
        // from the main target, and the ping-pong targets are allocated at that same clamped size.
        encoder.copyTextureToTexture(
                source.getColorTexture(),
                target.getColorTexture(),
                0,
                0,
                0,
                0,
                0,
                targetWidth,
                targetHeight
        );
        GpuPassProfiler.end(encoder, gpuSample);
    }

    /**
     * Each target's buffers are destroyed and its field set to null, so calling this again does
     * nothing to targets already released.
     */
    private void destroyTargets() {
        if (this.targetA != null) {
            this.targetA.destroyBuffers();
            this.targetA = null;
        }
        if (this.targetB != null) {
            this.targetB.destroyBuffers();
            this.targetB = null;
        }
        this.width = -1;
        this.height = -1;
    }

    /**
     * Releases the shared instance's targets, and a later begin or beginFrame allocates new ones.
     */
    public static void close() {
        INSTANCE.destroyTargets();
    }
}
