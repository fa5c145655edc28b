// Stand-in for Blaze3D's BindGroupLayout: the samplers and uniform blocks a pipeline's shaders declare, in order.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout.Entry;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout.VulkanBindGroupEntryType;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Entry> entries) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withSampler(String name) {
            this.entries.add(new Entry(name, VulkanBindGroupEntryType.SAMPLED_IMAGE));
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            this.entries.add(new Entry(name, VulkanBindGroupEntryType.UNIFORM_BUFFER));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(this.entries));
        }
    }
}
