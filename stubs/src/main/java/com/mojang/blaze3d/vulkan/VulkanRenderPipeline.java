// Stand-in for the game's compiled Vulkan pipeline: valid when its shader files were found; then it has a real
// push-descriptor set layout and pipeline layout on the device, built from its bind group entries.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record VulkanRenderPipeline(RenderPipeline info, boolean isValid, VulkanBindGroupLayout layout,
                                   long descriptorSetLayout, long pipelineLayout) {
    @Override
    public String toString() {
        return this.info + (this.isValid ? "" : " (invalid)");
    }
}
