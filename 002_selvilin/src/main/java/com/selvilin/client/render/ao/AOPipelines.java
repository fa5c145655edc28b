package com.selvilin.client.render.ao;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.selvilin.client.render.SelvilinRenderBindings;

import net.minecraft.client.renderer.RenderPipelines;

/**
 * Centralized pipeline construction for all Ambient Occlusion rendering passes.
 * <p>
 * Creates and caches the three pipelines used by the AO system:
 * <ol>
 *   <li><b>XeGTAO Evaluate</b> — Computes the raw AO factor from the depth buffer</li>
 *   <li><b>XeGTAO Denoise</b> — Denoises the raw AO factor using the depth buffer</li>
 *   <li><b>AO Apply</b> — Composites the AO factor with the scene color</li>
 * </ol>
 * <p>
 * Lazy initialization with ensureInitialized() and close().
 */
public final class AOPipelines {
    /**
     * These fields are null until ensureInitialized runs and become null again after close.
     * Callers must check before use.
     */
    public static RenderPipeline AO_EVALUATE;
    public static RenderPipeline AO_DENOISE;
    public static RenderPipeline AO_APPLY;

    private AOPipelines() {
    }

    /**
     * Ensures all AO pipelines are initialized.
     * Safe to call multiple times — only creates pipelines if they are missing.
     */
    public static void ensureInitialized() {
        // Skips the rebuild only when all three are present. If any one is null, all three are
        // rebuilt and any existing ones are replaced.
        if (AO_EVALUATE != null && AO_DENOISE != null && AO_APPLY != null) {
            return;
        }

        // The sampler and uniform names in these layouts must match what each fragment shader
        // declares. The passes chain together: evaluate writes the raw factor that denoise reads
        // as AORawSampler, and apply reads the denoised result as AOBlurredSampler.
        AO_EVALUATE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/ao_evaluate"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/xegtao_evaluate"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("DepthBufferSampler")
                        .withSampler("NoiseSampler")
                        .withUniform("AOParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        AO_DENOISE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/ao_denoise"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/xegtao_denoise"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("AORawSampler")
                        .withSampler("DepthBufferSampler")
                        .withUniform("AOParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        AO_APPLY = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/ao_apply"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/ao_apply"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("AOBlurredSampler")
                        .withSampler("SceneColorSampler")
                        .withUniform("AOParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Initializes all AO pipelines.
     */
    public static void init() {
        // Same as ensureInitialized, so calling it again is harmless.
        ensureInitialized();
    }

    /**
     * Releases all AO pipeline references.
     */
    public static void close() {
        // Only clears the fields. The next ensureInitialized call builds fresh pipelines.
        AO_EVALUATE = null;
        AO_DENOISE = null;
        AO_APPLY = null;
    }
}
