// Stand-in for the game's Vulkan bind group layout: a pipeline's bind group entries in declaration order; entry i is
// binding i of the pipeline's push-descriptor set layout.
package com.mojang.blaze3d.vulkan;

import java.util.List;

public record VulkanBindGroupLayout(List<Entry> entries) {
    public record Entry(String name, VulkanBindGroupEntryType type) {
    }

    public enum VulkanBindGroupEntryType {
        UNIFORM_BUFFER,
        SAMPLED_IMAGE
    }
}
