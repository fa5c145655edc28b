// Stand-in for the game's Vulkan constants: maps Blaze3D buffer usage bits to Vulkan buffer usage flags.
package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK12.*;

import com.mojang.blaze3d.buffers.GpuBuffer;

public final class VulkanConst {
    private VulkanConst() {
    }

    public static int bufferUsageToVk(int usage) {
        int vkUsage = 0;
        if ((usage & GpuBuffer.USAGE_COPY_DST) != 0) vkUsage |= VK_BUFFER_USAGE_TRANSFER_DST_BIT;
        if ((usage & GpuBuffer.USAGE_VERTEX) != 0) vkUsage |= VK_BUFFER_USAGE_VERTEX_BUFFER_BIT;
        if ((usage & GpuBuffer.USAGE_INDEX) != 0) vkUsage |= VK_BUFFER_USAGE_INDEX_BUFFER_BIT;
        if ((usage & GpuBuffer.USAGE_UNIFORM) != 0) vkUsage |= VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT;
        return vkUsage;
    }
}
