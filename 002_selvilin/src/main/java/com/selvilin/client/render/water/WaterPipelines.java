/*
 * Builds the two translucent water pipelines from one base builder. Both share translucent
 * blending, an ALPHA_CUTOUT define of 0.01 and the WATER_SCREEN_SCENE define. They differ in the
 * WATER_SHADOWS define and in the boolean passed to withWaterTerrainCore. isTaggedWater chooses
 * which fluids count as water by their fluid tag. ensureInitialized, or init, must run before the
 * fields are read. close only clears the references, so the next call builds the pipelines again.
 */
package com.selvilin.client.render.water;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.client.render.SelvilinPipelineFactory;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public final class WaterPipelines {
    public static RenderPipeline TAGGED_TRANSLUCENT_TERRAIN;
    public static RenderPipeline TAGGED_TRANSLUCENT_TERRAIN_NO_SHADOWS;

    private WaterPipelines() {
    }

    public static boolean isTaggedWater(FluidState fluidState) {
        // The water fluid tag covers both still and flowing water, so both take this path.
        return fluidState.is(FluidTags.WATER);
    }

    private static RenderPipeline.Builder createWaterBuilder(String location) {
        return SelvilinPipelineFactory.terrain(location, "water")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withShaderDefine("ALPHA_CUTOUT", 0.01f);
    }

    public static void ensureInitialized() {
        // Both pipelines are rebuilt when either is null, which keeps them built as a pair.
        if (TAGGED_TRANSLUCENT_TERRAIN != null && TAGGED_TRANSLUCENT_TERRAIN_NO_SHADOWS != null) {
            return;
        }

        // Only this variant gets WATER_SHADOWS and passes true to withWaterTerrainCore; the
        // no-shadow variant below passes false.
        RenderPipeline.Builder shadowedBuilder = createWaterBuilder("pipeline/tagged_translucent_terrain")
                .withShaderDefine("WATER_SHADOWS")
                .withShaderDefine("WATER_SCREEN_SCENE");
        TAGGED_TRANSLUCENT_TERRAIN = SelvilinPipelineFactory.withWaterTerrainCore(shadowedBuilder, true).build();

        RenderPipeline.Builder noShadowBuilder = createWaterBuilder("pipeline/tagged_translucent_terrain_no_shadows")
                .withShaderDefine("WATER_SCREEN_SCENE");
        TAGGED_TRANSLUCENT_TERRAIN_NO_SHADOWS = SelvilinPipelineFactory.withWaterTerrainCore(noShadowBuilder, false).build();
    }

    public static void init() {
        ensureInitialized();
    }

    public static void close() {
        TAGGED_TRANSLUCENT_TERRAIN = null;
        TAGGED_TRANSLUCENT_TERRAIN_NO_SHADOWS = null;
    }
}
