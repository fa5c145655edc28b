/*
 * Lazily builds two post-processing pipelines for clouds. The trace pipeline samples a noise
 * texture with a CloudParams uniform block, and the composite pipeline combines scene color, scene
 * depth and the trace output. The class has no init method, so ensureInitialized is the only way
 * to fill the fields, and close clears them so they can be built again.
 */
package com.selvilin.client.render.cloud;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.selvilin.client.render.SelvilinRenderBindings;

import net.minecraft.client.renderer.RenderPipelines;

/** Render pipelines used by the Selvilin volumetric cloud post-processing stack. */
public final class VolumetricCloudPipelines {
    public static RenderPipeline VOLUMETRIC_CLOUDS;
    public static RenderPipeline VOLUMETRIC_CLOUDS_COMPOSITE;

    private VolumetricCloudPipelines() {
    }

    /**
     * If either field is null, both pipelines are rebuilt.
     */
    public static void ensureInitialized() {
        if (VOLUMETRIC_CLOUDS != null && VOLUMETRIC_CLOUDS_COMPOSITE != null) {
            return;
        }

        VOLUMETRIC_CLOUDS = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/volumetric_clouds_trace"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/volumetric_clouds"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("CloudNoiseSampler")
                        .withUniform("CloudParams", UniformType.UNIFORM_BUFFER)
                        .build())
                .build();

        // Unlike the trace pipeline, this layout declares no uniform block, only three samplers,
        // which must all be bound under these exact names.
        VOLUMETRIC_CLOUDS_COMPOSITE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(SelvilinRenderBindings.id("pipeline/volumetric_clouds_composite"))
                .withVertexShader(SelvilinRenderBindings.id("core/ao"))
                .withFragmentShader(SelvilinRenderBindings.id("core/volumetric_clouds_composite"))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withSampler("SceneColorSampler")
                        .withSampler("SceneDepthSampler")
                        .withSampler("CloudTraceSampler")
                        .build())
                .build();
    }

    /**
     * Only clears the references; the next ensureInitialized builds both pipelines again.
     */
    public static void close() {
        VOLUMETRIC_CLOUDS = null;
        VOLUMETRIC_CLOUDS_COMPOSITE = null;
    }
}
