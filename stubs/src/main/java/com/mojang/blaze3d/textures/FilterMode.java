// Stand-in for Blaze3D's FilterMode: a sampler's filtering.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
