/*
 * Exposes FeatureRenderDispatcher's createFrameContext, so Selvilin code can build a
 * FeatureFrameContext.
 */
package com.selvilin.client.mixin;

import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker mixin to create a FeatureFrameContext from a FeatureRenderDispatcher.
 */
@Mixin(FeatureRenderDispatcher.class)
public interface FeatureRenderDispatcherAccessor {
    /**
     * Mixin supplies the body; calling it on a dispatcher cast to this interface runs that method.
     */
    @Invoker("createFrameContext")
    FeatureFrameContext selvilin$createFrameContext();
}
