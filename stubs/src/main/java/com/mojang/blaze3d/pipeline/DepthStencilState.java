// Stand-in for Blaze3D's DepthStencilState: a pipeline's depth test, depth write and depth bias.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasConstant, float depthBiasScaleFactor) {
}
