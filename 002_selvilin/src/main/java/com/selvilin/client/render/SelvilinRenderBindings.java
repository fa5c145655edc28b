/*
 * Collects the uniform-buffer and sampler names that the mod's pipelines bind, along with helpers
 * that attach them to a RenderPipeline.Builder. Each with… helper builds a new BindGroupLayout
 * holding only its own names and passes it to withBindGroupLayout. It returns the resulting
 * builder, so several helpers can be chained while one pipeline is assembled. Pipeline locations
 * and shader ids come from id, and getTerrainShadowDepthSampler turns a cascade index into its
 * sampler name. The class has no mutable state.
 */
package com.selvilin.client.render;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import net.minecraft.resources.Identifier;

public final class SelvilinRenderBindings {
    /**
     * The layouts register these exact strings as uniform-buffer names, so a rename here has to
     * match the name the shaders use.
     */
    public static final String SHADOW_MATRICES = "ShadowMatrices";
    public static final String TERRAIN_SHADOW_SPLITS = "TerrainShadowSplits";
    public static final String ENTITY_SHADOW_MATRICES = "EntityShadowMatrices";
    public static final String WAVE_UNIFORMS = "WaveUniforms";
    public static final String SCENE_LIGHT_UNIFORMS = "SceneLightUniforms";
    /**
     * Sampler names are numbered slots rather than descriptive names, and the terrain cascades
     * take Sampler4, Sampler6 and Sampler7, which are not a contiguous run. Go through
     * getTerrainShadowDepthSampler rather than computing a slot from the cascade index.
     */
    public static final String OVERLAY_SAMPLER = "Sampler1";
    public static final String WATER_SCENE_COLOR_SAMPLER = "Sampler3";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_0 = "Sampler4";
    public static final String WATER_SCENE_DEPTH_SAMPLER = "Sampler5";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_1 = "Sampler6";
    public static final String TERRAIN_SHADOW_DEPTH_SAMPLER_2 = "Sampler7";
    public static final String HELD_LIGHT_SHADOW_DEPTH_SAMPLER = "Sampler8";
    public static final String ENTITY_SHADOW_DEPTH_SAMPLER = "Sampler9";

    /**
     * Used only by id, so every identifier built through this class shares one namespace.
     */
    private static final String NAMESPACE = "selvilin";

    private SelvilinRenderBindings() {
    }

    /**
     * All pipeline locations and shader ids in this mod resolve under the "selvilin" namespace, e.g.
     * "core/ao" becomes selvilin:core/ao.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * This helper and the four after it each attach a layout with exactly one uniform buffer and
     * no samplers.
     */
    public static RenderPipeline.Builder withShadowMatrices(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform(SHADOW_MATRICES, UniformType.UNIFORM_BUFFER)
                .build());
    }

    public static RenderPipeline.Builder withTerrainShadowSplits(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform(TERRAIN_SHADOW_SPLITS, UniformType.UNIFORM_BUFFER)
                .build());
    }

    public static RenderPipeline.Builder withEntityShadowMatrices(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform(ENTITY_SHADOW_MATRICES, UniformType.UNIFORM_BUFFER)
                .build());
    }

    public static RenderPipeline.Builder withWaveUniforms(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform(WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER)
                .build());
    }

    public static RenderPipeline.Builder withSceneLightUniforms(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform(SCENE_LIGHT_UNIFORMS, UniformType.UNIFORM_BUFFER)
                .build());
    }

    /**
     * The sampler helpers attach a layout with only sampler entries and no uniform buffer.
     */
    public static RenderPipeline.Builder withOverlaySampler(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler(OVERLAY_SAMPLER)
                .build());
    }

    public static RenderPipeline.Builder withWaterSceneColorSampler(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler(WATER_SCENE_COLOR_SAMPLER)
                .build());
    }

    /**
     * Maps a cascade index to its sampler name, for example 1 gives "Sampler6". Any index other
     * than 0, 1 or 2, including a negative one, throws IllegalArgumentException rather than
     * falling back to a default slot.
     */
    public static String getTerrainShadowDepthSampler(int cascadeIndex) {
        return switch (cascadeIndex) {
            case 0 -> TERRAIN_SHADOW_DEPTH_SAMPLER_0;
            case 1 -> TERRAIN_SHADOW_DEPTH_SAMPLER_1;
            case 2 -> TERRAIN_SHADOW_DEPTH_SAMPLER_2;
            default -> throw new IllegalArgumentException("Unsupported terrain cascade index: " + cascadeIndex);
        };
    }

    /**
     * Puts all three cascade samplers in one layout, listed in cascade order 0, 1, 2.
     */
    public static RenderPipeline.Builder withTerrainShadowDepthSamplers(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_0)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_1)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_2)
                .build());
    }

    public static RenderPipeline.Builder withEntityShadowDepthSamplers(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_0)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_1)
                .withSampler(TERRAIN_SHADOW_DEPTH_SAMPLER_2)
                .build());
    }

    /**
     * Binds only the single entity shadow sampler, "Sampler9", in a layout of its own.
     */
    public static RenderPipeline.Builder withEntityShadowDepthSampler(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler(ENTITY_SHADOW_DEPTH_SAMPLER)
                .build());
    }

    public static RenderPipeline.Builder withWaterSceneDepthSampler(RenderPipeline.Builder builder) {
        return builder.withBindGroupLayout(BindGroupLayout.builder()
                .withSampler(WATER_SCENE_DEPTH_SAMPLER)
                .build());
    }
}
