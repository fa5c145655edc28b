// Stand-in for Blaze3D's GpuSampler: a sampler the device recorded, named by its number and its modes.
package com.mojang.blaze3d.textures;

public class GpuSampler implements AutoCloseable {
    private final String name;

    public GpuSampler(String name) {
        this.name = name;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return this.name;
    }
}
