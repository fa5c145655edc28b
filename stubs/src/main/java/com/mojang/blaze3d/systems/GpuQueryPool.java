// Stand-in for Blaze3D's timestamp query pool: each query holds the System.nanoTime() at which its write was recorded.
package com.mojang.blaze3d.systems;

import java.util.Arrays;
import java.util.OptionalLong;

public class GpuQueryPool implements AutoCloseable {
    private final OptionalLong[] values;

    public GpuQueryPool(int size) {
        this.values = new OptionalLong[size];
        Arrays.fill(this.values, OptionalLong.empty());
    }

    public void write(int index) {
        this.values[index] = OptionalLong.of(System.nanoTime());
    }

    public OptionalLong getValue(int index) {
        return this.values[index];
    }

    @Override
    public void close() {
    }
}
