/*
 * At the head of each tinted quad write, passes the block state, the baked quad and the renderer's
 * shared quad instance to VegetationWindTags.markQuad, before vanilla code emits the quad.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.selvilin.client.render.terrain.VegetationWindTags;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererWindMixin {
    /**
     * Shared per-renderer instance that vanilla fills for each quad; it is handed over as is.
     */
    @Shadow @Final private QuadInstance quadInstance;

    @Inject(method = "putQuadWithTint", at = @At("HEAD"))
    private void selvilin$markVegetationWindQuad(
            BlockQuadOutput output,
            float originX,
            float originY,
            float originZ,
            BlockAndTintGetter level,
            BlockState state,
            BlockPos pos,
            BakedQuad quad,
            CallbackInfo ci) {
        // Runs for every tinted quad of every block, so it sits on the chunk meshing path.
        VegetationWindTags.markQuad(state, quad, this.quadInstance);
    }
}
