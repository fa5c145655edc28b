/*
 * Builds the terrain shadow pipelines from the game's terrain snippet: casters render depth with
 * the shadow_depth shaders and shadow matrices, and receivers render terrain with the
 * terrain_shadow shaders. Receivers bind the terrain shadow depth samplers, the entity shadow
 * depth sampler and the terrain cascade splits. All four fields stay null until init runs.
 */
package com.selvilin.client;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.selvilin.client.mixin.RenderPipelinesAccessor;

public final class ShadowPipelines {
    private static final float TERRAIN_CASTER_DEPTH_BIAS_SCALE = 0.0f;
    private static final float TERRAIN_CASTER_DEPTH_BIAS_CONSTANT = 0.0f;

    public static RenderPipeline SHADOW_SOLID;
    public static RenderPipeline SHADOW_CUTOUT;
    public static RenderPipeline TERRAIN_SOLID_RECV;
    public static RenderPipeline TERRAIN_CUTOUT_RECV;

    private ShadowPipelines() {
    }

    /**
     * Culling is off so that every terrain face writes depth, whichever way it faces.
     */
    private static RenderPipeline.Builder terrainShadowCasterBuilder(String location, DepthStencilState shadowCasterDepth) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
            .withLocation(SelvilinRenderBindings.id(location))
            .withVertexShader(SelvilinRenderBindings.id("core/shadow_depth"))
            .withFragmentShader(SelvilinRenderBindings.id("core/shadow_depth"))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(shadowCasterDepth)
            .withCull(false);
        return SelvilinRenderBindings.withShadowMatrices(builder);
    }

    /**
     * Each binding call returns the builder it extends, so each result is reassigned before the
     * next binding is added.
     */
    private static RenderPipeline.Builder terrainShadowReceiverBuilder(String location) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
            .withLocation(SelvilinRenderBindings.id(location))
            .withVertexShader(SelvilinRenderBindings.id("core/terrain_shadow"))
            .withFragmentShader(SelvilinRenderBindings.id("core/terrain_shadow"));
        builder = SelvilinRenderBindings.withTerrainShadowDepthSamplers(builder);
        builder = SelvilinRenderBindings.withEntityShadowDepthSampler(builder);
        return SelvilinRenderBindings.withTerrainShadowSplits(builder);
    }

    public static void init() {
        // One depth state is shared by both casters: it uses a less-than-or-equal test, has no
        // depth bias, and the flag is set to true.
        DepthStencilState shadowCasterDepth = new DepthStencilState(
            CompareOp.LESS_THAN_OR_EQUAL,
            true,
            TERRAIN_CASTER_DEPTH_BIAS_CONSTANT,
            TERRAIN_CASTER_DEPTH_BIAS_SCALE
        );

        SHADOW_SOLID = terrainShadowCasterBuilder("pipeline/shadow_solid", shadowCasterDepth).build();
        // The cutout caster adds the 0.1 alpha threshold define that the cutout receiver below
        // also uses.
        SHADOW_CUTOUT = terrainShadowCasterBuilder("pipeline/shadow_cutout", shadowCasterDepth)
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .build();

        TERRAIN_SOLID_RECV = terrainShadowReceiverBuilder("pipeline/terrain_solid_recv").build();
        TERRAIN_CUTOUT_RECV = terrainShadowReceiverBuilder("pipeline/terrain_cutout_recv")
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .build();
    }
}
