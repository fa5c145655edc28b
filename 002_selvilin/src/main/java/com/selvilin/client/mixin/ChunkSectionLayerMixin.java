package com.selvilin.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.shadow.ShadowPipelines;
import com.selvilin.client.render.shadow.ShadowRenderer;
import com.selvilin.client.render.terrain.TerrainWindPipelines;
import com.selvilin.client.render.water.WaterPipelines;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ChunkSectionLayer.class)
public abstract class ChunkSectionLayerMixin {

    /**
     * Redirect block rendering pipelines when shaders are enabled.
     * Replaces vanilla terrain pipelines with shadow, wind or water variants.
     *
     * Pipeline selection matrix:
     *   Shaders enabled?
     *   |-- No  -> vanilla pipeline
     *   +-- Yes -> Shadow/cascade pass?
     *              |-- Yes -> shadow pipeline
     *              +-- No  -> Shadow pipelines enabled?
     *                         |-- Yes -> recv+shadow pipelines
     *                         +-- No  -> terrain wind pipelines
     *                         Translucent layer -> water pipeline if enabled
     */
    @ModifyReturnValue(method = "pipeline", at = @At("RETURN"))
    private RenderPipeline selvilin$redirectPipeline(RenderPipeline original) {
        if (!ShaderPackManager.areShadersEnabled()) {
            return original;
        }

        // The cast through Object lets the mixin compare its own instance with the layer enum
        // constants.
        ChunkSectionLayer self = (ChunkSectionLayer) (Object) this;
        boolean shadowPipelineEnabled = ShaderPackManager.isShadowPipelineEnabled();

        if (ShadowRenderer.isChunkShadowPass()) {
            // Shadow/cascade pass: force shadow pipelines only when shadow-pipeline is active.
            if (!shadowPipelineEnabled) {
                // In a shadow pass without the shadow pipeline, every layer keeps its vanilla
                // pipeline.
                return original;
            }
            if (self == ChunkSectionLayer.SOLID) {
                // Each replacement is null-checked and falls back to the vanilla pipeline, so a
                // layer never ends up with no pipeline.
                return ShadowPipelines.SHADOW_SOLID != null
                    ? ShadowPipelines.SHADOW_SOLID
                    : original;
            }
            if (self == ChunkSectionLayer.CUTOUT) {
                return ShadowPipelines.SHADOW_CUTOUT != null
                    ? ShadowPipelines.SHADOW_CUTOUT
                    : original;
            }
        } else {
            if (shadowPipelineEnabled) {
                // Shadow-pipeline active: recv+shadow terrain pipelines.
                if (self == ChunkSectionLayer.SOLID) {
                    return ShadowPipelines.TERRAIN_SOLID_RECV != null
                        ? ShadowPipelines.TERRAIN_SOLID_RECV
                        : original;
                }
                if (self == ChunkSectionLayer.CUTOUT) {
                    return ShadowPipelines.TERRAIN_CUTOUT_RECV != null
                        ? ShadowPipelines.TERRAIN_CUTOUT_RECV
                        : original;
                }
            } else {
                // Shadow-pipeline inactive: no shadow sampling, but keep terrain wind animation.
                if (self == ChunkSectionLayer.SOLID) {
                    return TerrainWindPipelines.SOLID != null
                        ? TerrainWindPipelines.SOLID
                        : original;
                }
                if (self == ChunkSectionLayer.CUTOUT) {
                    return TerrainWindPipelines.CUTOUT != null
                        ? TerrainWindPipelines.CUTOUT
                        : original;
                }
            }

            // Water replacement applies only outside shadow passes. In a shadow pass, translucent
            // geometry keeps its vanilla pipeline.
            if (self == ChunkSectionLayer.TRANSLUCENT && ShaderPackManager.isWaterPipelineEnabled()) {
                RenderPipeline waterPipeline = WaterPipelines.TAGGED_TRANSLUCENT_TERRAIN_NO_SHADOWS;
                if (waterPipeline != null) {
                    return waterPipeline;
                }
            }
        }

        // Reached by layers with no replacement, by translucent without the water pipeline, and by
        // any null replacement.
        return original;
    }
}
