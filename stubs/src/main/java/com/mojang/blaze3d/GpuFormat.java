// Stand-in for Blaze3D's GpuFormat: the texel formats of the textures made here.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32_FLOAT
}
