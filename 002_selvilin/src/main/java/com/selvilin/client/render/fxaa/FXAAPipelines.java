/*
 * Lazily builds the single FXAA pipeline, which reads one scene color sampler and declares no
 * uniform block. init delegates to ensureInitialized, and close clears the field so it can be
 * rebuilt.
 */
package com.selvilin.client.render.fxaa;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.client.render.SelvilinRenderBindings;

import net.minecraft.client.renderer.RenderPipelines;

/** Render pipelines used by the optional FXAA post-processing pass. */
public final class FXAAPipelines {
    public static RenderPipeline FXAA_APPLY;

    private FXAAPipelines() {
    }

    /**
     * Returns at once once the pipeline exists. FXAARenderer reads FXAA_APPLY without calling
     * this, so init or ensureInitialized has to run first.
     */
    public static void ensureInitialized() {
        if (FXAA_APPLY != null) {
            return;
        }

        FXAA_APPLY = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/fxaa_apply"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/fxaa"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .build())
                .build();
    }

    public static void init() {
        ensureInitialized();
    }

    /**
     * Drops only the reference; no GPU resource is released here.
     */
    public static void close() {
        FXAA_APPLY = null;
    }
}
