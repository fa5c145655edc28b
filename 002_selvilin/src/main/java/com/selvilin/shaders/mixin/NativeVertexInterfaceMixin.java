/*
 * Patches vertex input locations through GraphVertexInterface.apply at the start of
 * createVulkanShaderModule, before that method's own code uses the SPIR-V words.
 */
package com.selvilin.shaders.mixin;

import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;
import com.selvilin.shaders.graph.GraphVertexInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IntermediaryShaderModule.class)
public abstract class NativeVertexInterfaceMixin {
	@Inject(method = "createVulkanShaderModule", at = @At("HEAD"))
	private void selvilin$vertexLocations(VulkanDevice device, CallbackInfoReturnable<Long> ci) {
		// The cast goes through Object because the mixin class is not statically the target type.
		GraphVertexInterface.apply((IntermediaryShaderModule) (Object) this);
	}
}
