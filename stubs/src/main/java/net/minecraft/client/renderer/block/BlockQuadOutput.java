// Stand-in for Minecraft's BlockQuadOutput: receives each block quad, placed at a section-relative
// origin, with its per-vertex light and its tint colour.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;

public interface BlockQuadOutput {
    void put(float originX, float originY, float originZ, BakedQuad quad, QuadInstance quadInstance, int tintColor);
}
