/*
 * Marks the vertices of tagged water in their packed light value while shaders are on. At the
 * start of tesselate, a per-thread flag records whether the water pipeline is enabled and this
 * fluid is tagged water. The vertex injection then rewrites the low four bits of the packed light
 * argument from that flag. At the end of tesselate the flag is cleared. Because the flag is a
 * ThreadLocal, tesselate calls on different threads do not see each other's state.
 */
package com.selvilin.client.mixin;

import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.water.WaterPipelines;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidRenderer.class)
public class FluidRendererMixin {

    @Unique
    private static final ThreadLocal<Boolean> selvilin$renderingTaggedWater = ThreadLocal.withInitial(() -> false);

    @Inject(method = "tesselate", at = @At("HEAD"))
    private void selvilin$onTesselateHead(
            BlockAndTintGetter level,
            BlockPos pos,
            FluidRenderer.Output output,
            BlockState blockState,
            FluidState fluidState,
            CallbackInfo ci
    ) {
        // The flag is set once per tesselate call, before any of that call's vertex calls read it.
        selvilin$renderingTaggedWater.set(
                ShaderPackManager.isWaterPipelineEnabled()
                        && WaterPipelines.isTaggedWater(fluidState)
        );
    }

    @Inject(method = "tesselate", at = @At("RETURN"))
    private void selvilin$onTesselateReturn(CallbackInfo ci) {
        // Clearing the flag on return stops a later vertex call outside tesselate on this thread
        // from marking its light as water.
        selvilin$renderingTaggedWater.set(false);
    }

    // The low four bits of the packed light carry a fluid marker: 1 for tagged water, 0 otherwise.
    @ModifyVariable(method = "vertex", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int selvilin$markWaterPackedLight(int packedLight) {
        // With shaders off, the light value is passed through unchanged and its low bits are not
        // cleared.
        if (!ShaderPackManager.areShadersEnabled()) {
            return packedLight;
        }
        // For example, 0x00F000F0 becomes 0x00F000F1.
        if (selvilin$renderingTaggedWater.get()) {
            return (packedLight & ~0xF) | 1;
        }
        // Any light that is not tagged water has its low bits cleared, so 0xF5 becomes 0xF0.
        return packedLight & ~0xF;
    }
}
