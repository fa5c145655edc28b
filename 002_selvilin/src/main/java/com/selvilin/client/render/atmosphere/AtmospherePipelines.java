/*
 * Builds and holds the one render pipeline for the atmosphere composite: a post-processing pass
 * that samples scene color and depth and reads an AtmosphereParams uniform buffer. The pipeline is
 * built on first demand, and close clears it so the next demand builds it again.
 */
package com.selvilin.client.render.atmosphere;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.selvilin.client.render.SelvilinRenderBindings;

import net.minecraft.client.renderer.RenderPipelines;

public final class AtmospherePipelines {
    /**
     * Null before the first build and after close; AtmosphereRenderer refuses to draw while it is
     * null.
     */
    public static RenderPipeline ATMOSPHERE_COMPOSITE;

    private AtmospherePipelines() {
    }

    public static void ensureInitialized() {
        if (ATMOSPHERE_COMPOSITE != null) return;

        // The sampler and uniform names declared here must match the strings AtmosphereRenderer
        // binds in its render pass.
        ATMOSPHERE_COMPOSITE = RenderPipeline
                .builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/atmosphere_composite"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/atmosphere_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withUniform("AtmosphereParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();
    }

    public static void init() {
        ensureInitialized();
    }

    public static void close() {
        ATMOSPHERE_COMPOSITE = null;
    }
}
