// Stand-in for Blaze3D's UniformType: the kind of a pipeline's uniform binding.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
