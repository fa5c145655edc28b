package com.selvilin.client.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Gives Selvilin's draw code access to the render pass's command buffer and its descriptor push.
 */
@Mixin(VulkanRenderPass.class)
public interface VulkanRenderPassAccessor {
	@Invoker("commandBuffer")
	VkCommandBuffer selvilin$invokeSecondaryCommandBuffer();

	@Invoker("pushDescriptors")
	void selvilin$invokePushDescriptors();
}
