/*
 * Hooks the return of DynamicUniforms.writeChunkSections so that each uniform slice it hands back
 * is recorded, through ChunkSectionInfoRegistry, against the section info it was written from.
 * Later code can then look up the info for a slice it meets.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.selvilin.client.render.indirect.ChunkSectionInfoRegistry;

import net.minecraft.client.renderer.DynamicUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Registers terrain section info from Minecraft's chunk section upload site.
 */
@Mixin(DynamicUniforms.class)
public class DynamicUniformsMixin {
    /**
     * The RETURN point runs after the slices exist, so the callback's return value is the array
     * the method produced.
     */
    @Inject(method = "writeChunkSections", at = @At("RETURN"))
    private void selvilin$registerChunkSectionInfos(DynamicUniforms.ChunkSectionInfo[] infos,
                                                  CallbackInfoReturnable<GpuBufferSlice[]> cir) {
        // Slices and infos are paired by index.
        ChunkSectionInfoRegistry.register(cir.getReturnValue(), infos);
    }
}
