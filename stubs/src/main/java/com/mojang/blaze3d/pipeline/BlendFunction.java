// Stand-in for Blaze3D's BlendFunction: how a pipeline blends into its color target.
package com.mojang.blaze3d.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
