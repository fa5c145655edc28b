// Stand-in for the game's command encoder backend: a real Vulkan command pool on the backend device. Each render pass
// takes a command buffer from it to record into while it is open, and gives it back when closed; none is submitted.
package com.mojang.blaze3d.systems;

import static com.mojang.blaze3d.systems.GpuDeviceBackend.check;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK12.*;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;

public class CommandEncoderBackend {
    private final VkDevice device;
    private final long pool;

    CommandEncoderBackend(VkDevice device) {
        this.device = device;
        try (MemoryStack stack = stackPush()) {
            LongBuffer pool = stack.mallocLong(1);
            check(vkCreateCommandPool(device, VkCommandPoolCreateInfo.calloc(stack).sType$Default(), null, pool));
            this.pool = pool.get(0);
        }
    }

    /** A new command buffer in the recording state. */
    public VkCommandBuffer beginCommandBuffer() {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer handle = stack.mallocPointer(1);
            check(vkAllocateCommandBuffers(this.device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                .commandPool(this.pool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), handle));
            VkCommandBuffer commandBuffer = new VkCommandBuffer(handle.get(0), this.device);
            check(vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()));
            return commandBuffer;
        }
    }

    public void endCommandBuffer(VkCommandBuffer commandBuffer) {
        check(vkEndCommandBuffer(commandBuffer));
        vkFreeCommandBuffers(this.device, this.pool, commandBuffer);
    }

    void close() {
        vkDestroyCommandPool(this.device, this.pool, null);
    }
}
