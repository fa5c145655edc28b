/*
 * Exposes the two static pipeline snippets held by RenderPipelines, for terrain and for entities,
 * so other code can build pipelines from them.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Accessor("TERRAIN_SNIPPET")
    static RenderPipeline.Snippet getTerrainSnippet() {
        // Mixin replaces this body when it applies the accessor; the error is reached only if it
        // was not applied.
        throw new AssertionError();
    }

    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet getEntitySnippet() {
        throw new AssertionError();
    }
}
