/*
 * Builds the terrain shadow pipelines lazily and stores them in public static fields. There are
 * two casters, solid and alpha-cutout, on the shadow_depth shader with the caster core, and two
 * receivers on the terrain_shadow shader with the receiver core. ensureInitialized rebuilds all
 * four whenever any one is null, and close clears them for the next call.
 */
package com.selvilin.client.render.shadow;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.selvilin.client.render.SelvilinPipelineFactory;

public final class ShadowPipelines {
    // Depth bias is disabled for the terrain shadow caster path.
    private static final float TERRAIN_CASTER_DEPTH_BIAS_SCALE = 0.0F;
    private static final float TERRAIN_CASTER_DEPTH_BIAS_CONSTANT = 0.0F;

    public static RenderPipeline SHADOW_SOLID;
    public static RenderPipeline SHADOW_CUTOUT;
    public static RenderPipeline TERRAIN_SOLID_RECV;
    public static RenderPipeline TERRAIN_CUTOUT_RECV;

    private ShadowPipelines() {
    }

    /**
     * Casters set the default colour target, the shared depth state and culling off before the
     * factory's terrain caster core is applied.
     */
    private static RenderPipeline.Builder terrainShadowCasterBuilder(String location, DepthStencilState shadowCasterDepth) {
        RenderPipeline.Builder builder = SelvilinPipelineFactory.terrain(location, "shadow_depth")
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(shadowCasterDepth)
                .withCull(false);

        return SelvilinPipelineFactory.withTerrainShadowCasterCore(builder);
    }

    private static RenderPipeline.Builder terrainShadowReceiverBuilder(String location) {
        return SelvilinPipelineFactory.withTerrainShadowReceiverCore(
                SelvilinPipelineFactory.terrain(location, "terrain_shadow"));
    }

    public static void ensureInitialized() {
        if (SHADOW_SOLID != null
                && SHADOW_CUTOUT != null
                && TERRAIN_SOLID_RECV != null
                && TERRAIN_CUTOUT_RECV != null) {
            return;
        }

        // Both casters share this state: the depth test passes on less-than-or-equal, depth is
        // written, and both biases are zero.
        DepthStencilState shadowCasterDepth = new DepthStencilState(
                CompareOp.LESS_THAN_OR_EQUAL,
                true,
                TERRAIN_CASTER_DEPTH_BIAS_CONSTANT,
                TERRAIN_CASTER_DEPTH_BIAS_SCALE
        );

        SHADOW_SOLID = terrainShadowCasterBuilder("pipeline/shadow_solid", shadowCasterDepth).build();

        // 0.1 is the ALPHA_CUTOUT threshold, and the cutout receiver below uses the same value.
        SHADOW_CUTOUT = terrainShadowCasterBuilder("pipeline/shadow_cutout", shadowCasterDepth)
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .build();

        TERRAIN_SOLID_RECV = terrainShadowReceiverBuilder("pipeline/terrain_solid_recv")
                .build();

        TERRAIN_CUTOUT_RECV = terrainShadowReceiverBuilder("pipeline/terrain_cutout_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .build();
    }

    public static void init() {
        ensureInitialized();
    }

    /**
     * Clears only the references, and the next ensureInitialized call builds new pipelines.
     */
    public static void close() {
        SHADOW_SOLID = null;
        SHADOW_CUTOUT = null;
        TERRAIN_SOLID_RECV = null;
        TERRAIN_CUTOUT_RECV = null;
    }
}
