// Stand-in for Minecraft's BlockModelLighter: lights each vertex of a quad from the block (or the
// neighbour the face looks into), as packed light coords (block light << 4 | sky light << 20).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public class BlockModelLighter {
    public static int packedLight(BlockAndTintGetter level, BlockPos pos) {
        return level.getBrightness(LightLayer.BLOCK, pos) << 4 | level.getBrightness(LightLayer.SKY, pos) << 20;
    }

    public void prepareQuadLight(BlockAndTintGetter level, BlockPos pos, BakedQuad quad, QuadInstance quadInstance) {
        BlockPos face = quad.cullFace();
        int light = packedLight(level, face == null ? pos : pos.offset(face.getX(), face.getY(), face.getZ()));
        for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
            quadInstance.setLightCoords(vertexIndex, light);
        }
    }
}
