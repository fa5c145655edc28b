/*
 * Defines the render pipeline for translucent terrain that draws fluids tagged as water, and the
 * tag test that decides which fluid states qualify. init must run before
 * TAGGED_TRANSLUCENT_TERRAIN is read, since the field is null until then.
 */
package com.selvilin.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.client.mixin.RenderPipelinesAccessor;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public final class WaterPipelines {
    public static RenderPipeline TAGGED_TRANSLUCENT_TERRAIN;

    private WaterPipelines() {
    }

    public static boolean isTaggedWater(FluidState fluidState) {
        return fluidState.is(FluidTags.WATER);
    }

    public static void init() {
        // Starts from the terrain snippet, then swaps in the water shaders and translucent
        // blending.
        RenderPipeline.Builder waveCutoutBuilder = RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
            .withLocation(SelvilinRenderBindings.id("pipeline/tagged_translucent_terrain"))
            .withVertexShader(SelvilinRenderBindings.id("core/water"))
            .withFragmentShader(SelvilinRenderBindings.id("core/water"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withShaderDefine("ALPHA_CUTOUT", 0.01F);
        // Each helper takes the builder and returns one with a scene color sampler, a depth
        // sampler or wave uniforms added.
        waveCutoutBuilder = SelvilinRenderBindings.withWaterSceneColorSampler(waveCutoutBuilder);
        waveCutoutBuilder = SelvilinRenderBindings.withWaterSceneDepthSampler(waveCutoutBuilder);
        TAGGED_TRANSLUCENT_TERRAIN = SelvilinRenderBindings.withWaveUniforms(waveCutoutBuilder).build();
    }

}
