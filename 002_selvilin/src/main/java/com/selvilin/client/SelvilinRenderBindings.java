/*
 * Names the uniform buffers and samplers that the mod's render pipelines bind, and provides
 * helpers that attach them to a RenderPipeline.Builder. Each with* helper builds a new
 * BindGroupLayout holding only its own binding or bindings, adds that layout to the given builder
 * and returns the result so calls can be chained. A pipeline that needs several bindings chains
 * several helpers and gets one layout per call. getTerrainShadowDepthSampler turns a cascade index
 * into the sampler name that withTerrainShadowDepthSamplers declares for that cascade.
 */
package com.selvilin.client;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

public final class SelvilinRenderBindings {
    public static final String SHADOW_MATRICES = "ShadowMatrices";
    public static final String TERRAIN_SHADOW_SPLITS = "TerrainShadowSplits";
    public static final String ENTITY_SHADOW_MATRICES = "EntityShadowMatrices";
    public static final String WAVE_UNIFORMS = "WaveUniforms";

    /**
     * Sampler names do not follow cascade order: cascade 0 uses Sampler4 and cascades 1 to 3 use
     * Sampler6 to Sampler8, because Sampler5 belongs to the water scene depth sampler.
     */
    public static final String OVERLAY_SAMPLER = "Sampler1";
    public static final String WATER_SCENE_COLOR_SAMPLER = "Sampler3";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_0 = "Sampler4";
    public static final String WATER_SCENE_DEPTH_SAMPLER = "Sampler5";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_1 = "Sampler6";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_2 = "Sampler7";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_3 = "Sampler8";
    public static final String ENTITY_SHADOW_DEPTH_SAMPLER = "Sampler9";

    private static final String NAMESPACE = "selvilin";

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private SelvilinRenderBindings() {
    }

    /**
     * Places the path in the mod namespace; for example, id("shadow") gives selvilin:shadow.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * Runs the configurer on a new, empty layout builder, builds the layout and passes it to the
     * pipeline builder. Each call therefore adds exactly one separate layout.
     */
    private static RenderPipeline.Builder withBindGroupLayout(
        RenderPipeline.Builder builder,
        Consumer<BindGroupLayout.Builder> layoutConfigurer
    ) {
        BindGroupLayout.Builder layoutBuilder = BindGroupLayout.builder();
        layoutConfigurer.accept(layoutBuilder);
        return builder.withBindGroupLayout(layoutBuilder.build());
    }

    public static RenderPipeline.Builder withShadowMatrices(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withUniform(SHADOW_MATRICES, UniformType.UNIFORM_BUFFER));
    }

    public static RenderPipeline.Builder withTerrainShadowSplits(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withUniform(TERRAIN_SHADOW_SPLITS, UniformType.UNIFORM_BUFFER));
    }

    public static RenderPipeline.Builder withEntityShadowMatrices(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withUniform(ENTITY_SHADOW_MATRICES, UniformType.UNIFORM_BUFFER));
    }

    public static RenderPipeline.Builder withWaveUniforms(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withUniform(WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER));
    }

    public static RenderPipeline.Builder withOverlaySampler(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withSampler(OVERLAY_SAMPLER));
    }

    public static RenderPipeline.Builder withWaterSceneColorSampler(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withSampler(WATER_SCENE_COLOR_SAMPLER));
    }

    /**
     * Maps cascades 0 to 3 to their sampler names, so an index of 2 gives Sampler7. Any other
     * index, including a negative one, throws IllegalArgumentException, so this naming covers at
     * most four cascades.
     */
    public static String getTerrainShadowDepthSampler(int cascadeIndex) {
        return switch (cascadeIndex) {
            case 0 -> TERRAIN_SHADOW_DEPTH_SAMPLER_0;
            case 1 -> TERRAIN_SHADOW_DEPTH_SAMPLER_1;
            case 2 -> TERRAIN_SHADOW_DEPTH_SAMPLER_2;
            case 3 -> TERRAIN_SHADOW_DEPTH_SAMPLER_3;
            default -> throw new IllegalArgumentException("Unsupported terrain cascade index: " + cascadeIndex);
        };
    }

    /**
     * Declares all four terrain cascade samplers in a single layout, in cascade order, so every
     * name that getTerrainShadowDepthSampler returns for indices 0 to 3 is present.
     */
    public static RenderPipeline.Builder withTerrainShadowDepthSamplers(RenderPipeline.Builder builder) {
        return withBindGroupLayout(
            builder,
            layout -> layout
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_0)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_1)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_2)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_3)
        );
    }

    public static RenderPipeline.Builder withEntityShadowDepthSamplers(RenderPipeline.Builder builder) {
        return withBindGroupLayout(
            builder,
            layout -> layout
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_0)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_1)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_2)
        );
    }

    public static RenderPipeline.Builder withEntityShadowDepthSampler(RenderPipeline.Builder builder) {
        // The entity shadow map has its own single sampler, which is separate from the terrain
        // cascade samplers.
        return withBindGroupLayout(builder, layout -> layout.withSampler(ENTITY_SHADOW_DEPTH_SAMPLER));
    }

    public static RenderPipeline.Builder withWaterSceneDepthSampler(RenderPipeline.Builder builder) {
        return withBindGroupLayout(builder, layout -> layout.withSampler(WATER_SCENE_DEPTH_SAMPLER));
    }
}
