/*
 * Builds the post-processing render pipelines for the enabled effects and holds them in static
 * fields, one per pass. ensureInitialized rebuilds every field from a ShaderPipelineState and sets
 * the fields of disabled passes to null. It must be called again whenever that state changes.
 * Every pipeline shares the fullscreen vertex shader and the post-processing snippet. They differ
 * in fragment shader and bind-group layout, and the sampler and uniform names in each layout must
 * match what its shader declares. close clears every field.
 */
package com.selvilin.shaders.runtime;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import net.minecraft.client.renderer.RenderPipelines;

public final class ShaderPipelines {
    public static RenderPipeline PASSTHROUGH;
    public static RenderPipeline FXAA;
    public static RenderPipeline AO_APPLY;
    public static RenderPipeline BLOOM_PREFILTER;
    public static RenderPipeline WATER_COMPOSITE;
    public static RenderPipeline CLOUDS_COMPOSITE;
    public static RenderPipeline VOLUMETRIC_CLOUDS;
    public static RenderPipeline VOLUMETRIC_CLOUDS_COMPOSITE;
    public static RenderPipeline ATMOSPHERE_COMPOSITE;

    private ShaderPipelines() {
    }

    /**
     * Each call builds new pipeline objects instead of reusing the existing ones. With no effect
     * active, it nulls every field through close and returns.
     */
    public static void ensureInitialized(ShaderPipelineState state) {
        if (!state.hasAnyEffect()) {
            close();
            return;
        }

        PASSTHROUGH = pipeline("pipeline/passthrough", "passthrough", "SceneColorSampler"); // Passthrough is initialized whenever any effect is active
        FXAA = state.fxaaEnabled() ? pipeline("pipeline/fxaa", "fxaa", "SceneColorSampler") : null; // FXAA is initialized only if the anti-aliasing mode is enabled
        AO_APPLY = state.aoEnabled() ? pipeline("pipeline/ao", "ao_apply", "SceneColorSampler") : null; // AO is initialized only if the AO quality preset is enabled
        BLOOM_PREFILTER = state.bloomEnabled() ? pipeline("pipeline/bloom_prefilter", "bloom_prefilter", "SceneColorSampler") : null; // Bloom is initialized only if bloom is enabled
        // With water on and shadows off, the water pipeline is built without the shadow define and
        // without the shadow bindings.
        WATER_COMPOSITE = state.waterEnabled() ? waterPipeline(state.shadowsEnabled()) : null; // Water is initialized only if the water quality preset is enabled
        CLOUDS_COMPOSITE = null; // Cloud composite pass is not used.
        // Both cloud pipelines follow cloudsEnabled together, because the composite binds
        // CloudTraceSampler for the trace pass's output.
        VOLUMETRIC_CLOUDS = state.cloudsEnabled() ? volumetricCloudTracePipeline() : null;
        VOLUMETRIC_CLOUDS_COMPOSITE = state.cloudsEnabled() ? volumetricCloudCompositePipeline() : null;
        ATMOSPHERE_COMPOSITE = state.atmosphereEnabled() ? atmospherePipeline() : null; // Atmosphere is initialized only if the atmosphere quality preset is enabled
    }

    /**
     * Only the references are dropped here; no destroy call is made on the pipelines.
     */
    public static void close() {
        PASSTHROUGH = null;
        FXAA = null;
        AO_APPLY = null;
        BLOOM_PREFILTER = null;
        WATER_COMPOSITE = null;
        CLOUDS_COMPOSITE = null;
        VOLUMETRIC_CLOUDS = null;
        VOLUMETRIC_CLOUDS_COMPOSITE = null;
        ATMOSPHERE_COMPOSITE = null;
    }

    /**
     * Only the first sampler name varies. Depth and SelvilinSceneParams are always bound, so every
     * shader built here must declare them.
     */
    private static RenderPipeline pipeline(String location, String fragmentShader, String samplerName) {
        // Bindings are declared in this order: the given sampler, then SceneDepthSampler, then
        // SelvilinSceneParams.
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id(location))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader(fragmentShader))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler(samplerName)
                        .withSampler("SceneDepthSampler")
                        .withUniform("SelvilinSceneParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * The trace pass binds no scene color or depth, only CloudNoiseSampler and CloudParams, so the
     * volumetric_clouds shader must declare exactly those.
     */
    private static RenderPipeline volumetricCloudTracePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/volumetric_clouds_trace"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("volumetric_clouds"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("CloudNoiseSampler")
                        .withUniform("CloudParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    private static RenderPipeline waterPipeline(boolean shadowsEnabled) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/water"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("water_composite"));
        // On top of the scene color and depth pair, WaterSceneColorSampler and
        // WaterSceneDepthSampler give water_composite a second color and depth input.
        BindGroupLayout.Builder layout = BindGroupLayout.builder()
                .withSampler("SceneColorSampler")
                .withSampler("SceneDepthSampler")
                .withSampler("WaterSceneColorSampler")
                .withSampler("WaterSceneDepthSampler")
                .withUniform("SelvilinSceneParams", UniformType.UNIFORM_BUFFER);
        // The define and the four shadow samplers plus SelvilinShadowData are added together. The
        // shader's SELVILIN_WATER_SHADOWS branch expects exactly this layout.
        if (shadowsEnabled) {
            builder.withShaderDefine("SELVILIN_WATER_SHADOWS");
            layout.withSampler("SulkanShadowMap0")
                    .withSampler("SulkanShadowMap1")
                    .withSampler("SulkanShadowMap2")
                    .withSampler("SulkanShadowMap3")
                    .withUniform("SelvilinShadowData", UniformType.UNIFORM_BUFFER);
        }
        // The layout is built only after the optional shadow bindings are appended, so both
        // variants come from the same builder.
        return builder
                .withBindGroupLayout(layout.build())
                .build();
    }

    /**
     * Unlike the other composites, this one declares no uniform buffer and binds only scene color,
     * scene depth and CloudTraceSampler.
     */
    private static RenderPipeline volumetricCloudCompositePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/volumetric_clouds_composite"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("volumetric_clouds_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withSampler("CloudTraceSampler")
                        .build())
                .build();
    }

    /**
     * Same shape as pipeline(), except the uniform is AtmosphereParams instead of
     * SelvilinSceneParams, so that helper cannot build it.
     */
    private static RenderPipeline atmospherePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/atmosphere_composite"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("atmosphere_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withUniform("AtmosphereParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }
}
