// Stand-in for Blaze3D's GpuTextureView: a view of a whole texture, as passes bind and target it.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) implements AutoCloseable {
    public int getWidth(int mipLevel) {
        return Math.max(1, this.texture.width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, this.texture.height >> mipLevel);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return this.texture.toString();
    }
}
