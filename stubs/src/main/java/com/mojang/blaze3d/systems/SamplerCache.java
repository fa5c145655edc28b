// Stand-in for Blaze3D's SamplerCache: one shared sampler per set of modes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;

/**
 * This stub only serves clamp-to-edge samplers, one per filter mode, made on first request;
 * Blaze3D's cache also serves repeat samplers and samplers for any address and filter modes.
 */
public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return this.clampToEdge.computeIfAbsent(filter, f -> RenderSystem.getDevice().createSampler(
            AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, f, f, 1, OptionalDouble.empty()));
    }
}
