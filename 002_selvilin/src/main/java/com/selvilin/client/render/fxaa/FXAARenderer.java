/*
 * Draws the FXAA pipeline from a source color target into an output target. A singleton is created
 * by ensureInitialized, creates a linear, edge-clamped sampler on its first draw, and releases it
 * in close. The overload taking the main target gets its source and output from SelvilinPostChain
 * and copies the result back. The two-target overload records on its own encoder. Both of these
 * submit their encoder in a finally block, while the encoder overload only records the pass.
 */
package com.selvilin.client.render.fxaa;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.post.SelvilinPostChain;

import java.util.OptionalDouble;
import java.util.OptionalInt;

/** Runs an optional FXAA post-processing pass against an existing scene color target. */
public final class FXAARenderer {
    /**
     * Null until ensureInitialized and again after close, so getInstance can return null.
     */
    private static FXAARenderer INSTANCE;

    private GpuSampler linearSampler;

    private FXAARenderer() {
    }

    public static void ensureInitialized() {
        if (INSTANCE == null) {
            INSTANCE = new FXAARenderer();
        }
    }

    public static FXAARenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Requires both a live instance and the FXAA setting from ShaderPackManager.
     */
    public static boolean isEnabled() {
        return INSTANCE != null && ShaderPackManager.isFxaaEnabled();
    }

    /**
     * Runs on each draw but creates the sampler only once; it is created again only after close
     * has discarded the instance.
     */
    private void ensureGpuResources() {
        if (linearSampler != null) {
            return;
        }

        linearSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty());
    }

    /**
     * Returns false before touching the post chain when the main target has no color texture. The
     * result is copied back to the main target only when the pass was recorded.
     */
    public boolean execute(RenderTarget mainRenderTarget) {
        if (mainRenderTarget == null || mainRenderTarget.getColorTexture() == null) {
            return false;
        }

        SelvilinPostChain postChain = SelvilinPostChain.getInstance();
        RenderTarget source = postChain.beginFrame(mainRenderTarget);
        RenderTarget output = postChain.outputTarget(source, mainRenderTarget, 1);
        
        // The finally block submits the encoder even when the pass returns false or throws.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            boolean applied = execute(encoder, source, output);
            if (applied) {
                postChain.copyToMain(encoder, output, mainRenderTarget);
            }
            return applied;
        } finally {
            encoder.submit();
        }
    }

    public boolean execute(RenderTarget sourceColorTarget, RenderTarget outputTarget) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            return execute(encoder, sourceColorTarget, outputTarget);
        } finally {
            encoder.submit();
        }
    }

    /**
     * The timer starts before the argument checks, but an early false return skips the finally
     * that records it, so only attempted passes reach DrawStats.
     */
    public boolean execute(CommandEncoder encoder, RenderTarget sourceColorTarget, RenderTarget outputTarget) {
        long executeStart = System.nanoTime();
        if (sourceColorTarget == null || sourceColorTarget.getColorTexture() == null
                || outputTarget == null || outputTarget.getColorTexture() == null
                || encoder == null) {
            return false;
        }
        ensureGpuResources();

        try (RenderPass renderPass = encoder.createRenderPass(
                () -> "FXAA Apply",
                outputTarget.getColorTextureView(),
                OptionalInt.empty(),
                null,
                OptionalDouble.empty()
        )) {
            // Reads FXAAPipelines.FXAA_APPLY as a static field and does not initialize it here.
            renderPass.setPipeline(FXAAPipelines.FXAA_APPLY);
            RenderSystem.bindDefaultUniforms(renderPass);
            // Samples the source through the linear sampler created in ensureGpuResources; the
            // name must match the one in FXAAPipelines' layout.
            renderPass.bindTexture("SceneColorSampler", sourceColorTarget.getColorTextureView(), linearSampler);
            // The GPU profiler sample brackets only the draw call.
            int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.FXAA);
            renderPass.draw(0, 3);
            GpuPassProfiler.end(renderPass, gpuSample);
        } finally {
            // Recorded even if recording the pass throws; the time covers sampler creation and
            // pass recording.
            DrawStats.recordFxaaExecuteNanos(System.nanoTime() - executeStart);
        }

        return true;
    }

    /**
     * Closes the sampler before dropping the instance; afterwards isEnabled is false until
     * ensureInitialized runs again.
     */
    public static void close() {
        if (INSTANCE != null) {
            if (INSTANCE.linearSampler != null) {
                INSTANCE.linearSampler.close();
            }
            INSTANCE = null;
        }
    }
}
