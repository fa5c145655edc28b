// Stand-in for Blaze3D's GpuTexture: a texture the device recorded (label, format, size); no pixels are kept.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String name;
    final int width;
    final int height;

    public GpuTexture(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return this.name;
    }
}
