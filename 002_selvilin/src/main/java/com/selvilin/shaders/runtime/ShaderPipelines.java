/*
 * Builds the fullscreen post-processing pipelines for the shader effects and publishes them
 * through public static fields that other code reads. ensureInitialized rebuilds every field from
 * the given state on each call. PASSTHROUGH is built whenever at least one effect is on, each
 * effect's pipelines only when its flag is set, and every other field is null; close nulls all of
 * them. The builders differ only in resource location, fragment shader and bind group layout,
 * which lists the sampler slots and uniform block each fragment shader reads.
 */
package com.selvilin.shaders.runtime;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import net.minecraft.client.renderer.RenderPipelines;

public final class ShaderPipelines {
    /**
     * A null field means its effect is off or no effect is enabled, so readers must check before
     * use.
     */
    public static RenderPipeline PASSTHROUGH;
    public static RenderPipeline FXAA;
    public static RenderPipeline AO_APPLY;
    public static RenderPipeline AO_COMPOSITE;
    public static RenderPipeline BLOOM_PREFILTER;
    public static RenderPipeline WATER_COMPOSITE;
    public static RenderPipeline WATER_TRACE;
    public static RenderPipeline CLOUDS_COMPOSITE;
    public static RenderPipeline VOLUMETRIC_CLOUDS;
    public static RenderPipeline VOLUMETRIC_CLOUDS_COMPOSITE;
    public static RenderPipeline ATMOSPHERE_COMPOSITE;
    public static RenderPipeline ATMOSPHERE_SHAFTS;

    private ShaderPipelines() {
    }

    public static void ensureInitialized(ShaderPipelineState state) {
        // With no effect enabled every field is cleared, PASSTHROUGH included, and nothing is
        // built.
        if (!state.hasAnyEffect()) {
            close();
            return;
        }

        // Built whenever any effect is enabled, whichever one it is, using the shared layout with
        // SceneColorSampler as its colour slot.
        PASSTHROUGH = pipeline("pipeline/passthrough", "passthrough", "SceneColorSampler");
        FXAA = state.fxaaEnabled() ? pipeline("pipeline/fxaa", "fxaa", "SceneColorSampler") : null;
        // The AO pair follows one flag: AO_APPLY gets a layout that reads depth only, and
        // AO_COMPOSITE one that also takes colour and an AoSampler.
        AO_APPLY = state.aoEnabled() ? aoTracePipeline() : null;
        AO_COMPOSITE = state.aoEnabled() ? aoCompositePipeline() : null;
        BLOOM_PREFILTER = state.bloomEnabled() ? pipeline("pipeline/bloom_prefilter", "bloom_prefilter", "SceneColorSampler") : null;
        // Water, clouds and atmosphere each build a trace or shaft pipeline and a composite
        // pipeline from one flag, so both members of a pair are set or null together.
        WATER_TRACE = state.waterEnabled() ? waterTracePipeline() : null;
        WATER_COMPOSITE = state.waterEnabled() ? waterCompositePipeline() : null;
        // CLOUDS_COMPOSITE is set to null on every call; the cloud flag drives the two
        // VOLUMETRIC_CLOUDS fields instead.
        CLOUDS_COMPOSITE = null;
        VOLUMETRIC_CLOUDS = state.cloudsEnabled() ? volumetricCloudTracePipeline() : null;
        VOLUMETRIC_CLOUDS_COMPOSITE = state.cloudsEnabled() ? volumetricCloudCompositePipeline() : null;
        ATMOSPHERE_SHAFTS = state.atmosphereEnabled() ? atmosphereShaftPipeline() : null;
        ATMOSPHERE_COMPOSITE = state.atmosphereEnabled() ? atmospherePipeline() : null;
    }

    public static void close() {
        // Only drops the references and destroys nothing; no field is non-null again until
        // ensureInitialized runs with an effect enabled.
        PASSTHROUGH = null;
        FXAA = null;
        AO_APPLY = null;
        AO_COMPOSITE = null;
        BLOOM_PREFILTER = null;
        WATER_COMPOSITE = null;
        WATER_TRACE = null;
        CLOUDS_COMPOSITE = null;
        VOLUMETRIC_CLOUDS = null;
        VOLUMETRIC_CLOUDS_COMPOSITE = null;
        ATMOSPHERE_COMPOSITE = null;
        ATMOSPHERE_SHAFTS = null;
    }

    /**
     * Shared layout: one colour sampler under the given name, SceneDepthSampler and the
     * SelvilinSceneParams uniform block. The sampler and uniform names must match what the fragment
     * shader declares. Every pipeline in this class uses the fullscreen vertex shader on top of
     * POST_PROCESSING_SNIPPET.
     */
    private static RenderPipeline pipeline(String location, String fragmentShader, String samplerName) {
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
     * Reads a noise texture and scene depth only, with its own CloudParams block instead of
     * SelvilinSceneParams.
     */
    private static RenderPipeline volumetricCloudTracePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/volumetric_clouds_trace"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("volumetric_clouds"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("CloudNoiseSampler")
                        .withSampler("SceneDepthSampler")
                        .withUniform("CloudParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Adds WaterSceneColorSampler and WaterSceneDepthSampler to the live scene colour and depth
     * slots, all under SelvilinSceneParams.
     */
    private static RenderPipeline waterTracePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/water_trace"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("water_trace"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withSampler("WaterSceneColorSampler")
                        .withSampler("WaterSceneDepthSampler")
                        .withUniform("SelvilinSceneParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Uses the same bindings as waterTracePipeline plus WaterTraceSampler, declared after the four
     * scene and water samplers.
     */
    private static RenderPipeline waterCompositePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/water_composite"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("water_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withSampler("WaterSceneColorSampler")
                        .withSampler("WaterSceneDepthSampler")
                        .withSampler("WaterTraceSampler")
                        .withUniform("SelvilinSceneParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Registered at pipeline/ao_trace but runs the ao_apply fragment shader; it binds only scene
     * depth and SelvilinSceneParams, so it reads no scene colour.
     */
    private static RenderPipeline aoTracePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/ao_trace"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("ao_apply"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneDepthSampler")
                        .withUniform("SelvilinSceneParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Binds three samplers and no uniform block, so ao_composite must not declare a
     * SelvilinSceneParams binding.
     */
    private static RenderPipeline aoCompositePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/ao_composite"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("ao_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withSampler("AoSampler")
                        .build())
                .build();
    }

    /**
     * Like the AO composite, binds colour, depth and one effect sampler, CloudTraceSampler, with
     * no uniform block.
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
     * Uses the AtmosphereParams block in place of SelvilinSceneParams, alongside colour, depth and
     * AtmosphereShaftSampler.
     */
    private static RenderPipeline atmospherePipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/atmosphere_composite"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("atmosphere_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withSampler("AtmosphereShaftSampler")
                        .withUniform("AtmosphereParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    /**
     * Reads depth only, under the same AtmosphereParams block name that the atmosphere composite
     * binds.
     */
    private static RenderPipeline atmosphereShaftPipeline() {
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ShaderResourceIds.id("pipeline/atmosphere_shafts"))
                .withVertexShader(ShaderResourceIds.coreShader("fullscreen"))
                .withFragmentShader(ShaderResourceIds.coreShader("atmosphere_shafts"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneDepthSampler")
                        .withUniform("AtmosphereParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }
}
