/*
 * Builds six post-processing pipelines on first use and caches them in public static fields, which
 * render code reads directly. All six start from the vanilla post-processing snippet and use the
 * same vertex shader id. They differ in fragment shader, location and the samplers and uniform
 * block they declare, and those names must match the ones renderers bind at draw time.
 * ensureInitialized and init fill the fields, close clears them, and a later ensureInitialized
 * builds them again.
 */
package com.selvilin.client.render.bloom;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.selvilin.client.render.SelvilinRenderBindings;

import net.minecraft.client.renderer.RenderPipelines;

/** Render pipelines used by the Selvilin bloom post-processing chain. */
public final class BloomPipelines {
    /**
     * These six fields are null until ensureInitialized runs and again after close, so code that
     * reads one before initialization gets null.
     */
    public static RenderPipeline LUMINANCE_DOWNSAMPLE;
    public static RenderPipeline EXPOSURE_ADAPT;
    public static RenderPipeline BLOOM_PREFILTER;
    public static RenderPipeline BLOOM_DOWNSAMPLE;
    public static RenderPipeline BLOOM_BLUR;
    public static RenderPipeline BLOOM_COMPOSITE;

    private BloomPipelines() {
    }

    /**
     * The check is all-or-nothing: if even one field is null, all six are rebuilt. If a builder
     * throws partway through, the fields already assigned stay set, and the next call rebuilds
     * every one of them.
     */
    public static void ensureInitialized() {
        if (LUMINANCE_DOWNSAMPLE != null
                && EXPOSURE_ADAPT != null
                && BLOOM_PREFILTER != null
                && BLOOM_DOWNSAMPLE != null
                && BLOOM_BLUR != null
                && BLOOM_COMPOSITE != null) {
            return;
        }

        // The sampler and uniform names declared in each layout are the names a render pass must
        // use when it binds the texture or the uniform buffer.
        LUMINANCE_DOWNSAMPLE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/luminance_downsample"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/luminance_downsample"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withUniform("BloomParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        // This layout declares two samplers, an averaged luminance texture and a previous exposure
        // texture, so the caller has to bind both.
        EXPOSURE_ADAPT = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/exposure_adapt"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/exposure_adapt"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("AverageLuminanceSampler")
                        .withSampler("PreviousExposureSampler")
                        .withUniform("BloomParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        BLOOM_PREFILTER = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/bloom_prefilter"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/bloom_prefilter"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withUniform("BloomParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        // This layout and the blur pipeline's layout are identical (BloomSourceSampler plus
        // BloomParams), so the two pipelines differ only in fragment shader and location.
        BLOOM_DOWNSAMPLE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/bloom_downsample"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/bloom_downsample"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("BloomSourceSampler")
                        .withUniform("BloomParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        BLOOM_BLUR = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/bloom_blur"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/bloom_blur"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("BloomSourceSampler")
                        .withUniform("BloomParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        // The composite pass declares three samplers, the scene color and two blur textures, plus
        // BloomParams, so all four must be bound before drawing.
        BLOOM_COMPOSITE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/bloom_composite"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/bloom_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("BloomBlurSampler0")
                        .withSampler("BloomBlurSampler1")
                        .withUniform("BloomParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Has the same effect as ensureInitialized; after the first successful call it returns at
     * once.
     */
    public static void init() {
        ensureInitialized();
    }

    /**
     * Only drops the references; nothing is closed here, and the next ensureInitialized rebuilds
     * all six pipelines.
     */
    public static void close() {
        LUMINANCE_DOWNSAMPLE = null;
        EXPOSURE_ADAPT = null;
        BLOOM_PREFILTER = null;
        BLOOM_DOWNSAMPLE = null;
        BLOOM_BLUR = null;
        BLOOM_COMPOSITE = null;
    }
}
