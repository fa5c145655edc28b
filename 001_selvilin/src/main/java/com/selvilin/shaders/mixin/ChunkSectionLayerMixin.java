/*
 * Swaps the render pipeline that a chunk section layer reports, but only while shadows are on and
 * no resource reload is running. During the shadow-map pass, solid, cutout and translucent layers
 * use depth pipelines. In the normal pass, solid and cutout layers use receiver pipelines.
 * Whenever the matching replacement is still null, or a layer has no replacement, the vanilla
 * pipeline is kept.
 */
package com.selvilin.shaders.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.shaders.render.shadow.DirectionalShadowPipelines;
import com.selvilin.shaders.render.shadow.DirectionalShadowRenderer;
import com.selvilin.shaders.runtime.ShaderRuntime;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ChunkSectionLayer.class)
public abstract class ChunkSectionLayerMixin {
    @ModifyReturnValue(method = "pipeline", at = @At("RETURN"))
    private RenderPipeline selvilin$useDirectionalShadowPipeline(RenderPipeline original) {
        ChunkSectionLayer layer = (ChunkSectionLayer) (Object) this;
        // A reload or disabled shadows leave every layer on its vanilla pipeline.
        if (ShaderRuntime.resourceReloading() || !ShaderRuntime.pipelineState().shadowsEnabled()) {
            return original;
        }

        // Shadow-map pass: only the three listed layers are redirected to depth pipelines.
        if (DirectionalShadowRenderer.isRenderingShadowMap()) {
            if (layer == ChunkSectionLayer.SOLID && DirectionalShadowPipelines.TERRAIN_DEPTH_SOLID != null) {
                return DirectionalShadowPipelines.TERRAIN_DEPTH_SOLID;
            }
            if (layer == ChunkSectionLayer.CUTOUT && DirectionalShadowPipelines.TERRAIN_DEPTH_CUTOUT != null) {
                return DirectionalShadowPipelines.TERRAIN_DEPTH_CUTOUT;
            }
            if (layer == ChunkSectionLayer.TRANSLUCENT && DirectionalShadowPipelines.TERRAIN_DEPTH_TRANSLUCENT != null) {
                return DirectionalShadowPipelines.TERRAIN_DEPTH_TRANSLUCENT;
            }
            return original;
        }

        // Normal pass: translucent terrain gets no receiver pipeline and falls through to the
        // original.
        if (layer == ChunkSectionLayer.SOLID && DirectionalShadowPipelines.TERRAIN_RECEIVER_SOLID != null) {
            return DirectionalShadowPipelines.TERRAIN_RECEIVER_SOLID;
        }
        if (layer == ChunkSectionLayer.CUTOUT && DirectionalShadowPipelines.TERRAIN_RECEIVER_CUTOUT != null) {
            return DirectionalShadowPipelines.TERRAIN_RECEIVER_CUTOUT;
        }
        return original;
    }
}
