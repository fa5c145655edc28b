/*
 * Holds two lazily built terrain pipelines from the shared factory: SOLID, and CUTOUT, which adds
 * an ALPHA_CUTOUT define of 0.5. Call ensureInitialized before reading the fields. close only
 * drops the references, so the next ensureInitialized builds both again.
 */
package com.selvilin.client.render.terrain;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.client.render.SelvilinPipelineFactory;

public final class TerrainWindPipelines {
    public static RenderPipeline SOLID;
    public static RenderPipeline CUTOUT;

    private TerrainWindPipelines() {
    }

    public static void ensureInitialized() {
        // Both are rebuilt if either is null, so a partly cleared state never leaves one pipeline
        // missing.
        if (SOLID != null && CUTOUT != null) {
            return;
        }
        RenderPipeline.Builder solidBuilder = SelvilinPipelineFactory.terrain("pipeline/wind_solid_terrain", "terrain");
        SOLID = SelvilinPipelineFactory.withTerrainCore(solidBuilder).build();

        RenderPipeline.Builder cutoutBuilder = SelvilinPipelineFactory.terrain("pipeline/wind_cutout_terrain", "terrain")
            .withShaderDefine("ALPHA_CUTOUT", 0.5f);
        CUTOUT = SelvilinPipelineFactory.withTerrainCore(cutoutBuilder).build();
    }

    public static void close() {
        SOLID = null;
        CUTOUT = null;
    }
}
