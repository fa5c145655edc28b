package com.selvilin.client.mixin;

import com.mojang.blaze3d.vulkan.VulkanConst;

import org.lwjgl.vulkan.VK12;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps Selvilin's private Blaze3D buffer usage bits to Vulkan usage flags.
 */
@Mixin(VulkanConst.class)
public abstract class VulkanConstMixin {
    /**
     * Runs after the normal mapping and only ORs extra flags into its result, so flags already
     * mapped are kept.
     */
    @Inject(method = "bufferUsageToVk", at = @At("RETURN"), cancellable = true)
    private static void selvilin$addIndirectBufferUsage(int usage, CallbackInfoReturnable<Integer> cir) {
        int extra = 0;
        if ((usage & 512) != 0) extra |= VK12.VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT;
        if ((usage & 1024) != 0) extra |= VK12.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT;
        // The result is replaced only when one of Selvilin's bits is set.
        if (extra != 0) cir.setReturnValue(cir.getReturnValue() | extra);
    }
}
