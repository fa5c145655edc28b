// Stand-in for Minecraft's ModelBlockRenderer: lights each quad of a block model into the shared
// quad instance, then puts it out with the block's tint.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** Grass and foliage green; other blocks are untinted. */
    private static final int FOLIAGE_TINT = 0xFF79C05A;

    private final QuadInstance quadInstance = new QuadInstance();
    private final BlockModelLighter lighter = new BlockModelLighter();

    public void tesselateBlock(BlockQuadOutput output, float originX, float originY, float originZ,
            BlockAndTintGetter level, BlockState state, BlockPos pos, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            this.lighter.prepareQuadLight(level, pos, quad, this.quadInstance);
            putQuadWithTint(output, originX, originY, originZ, level, state, pos, quad);
        }
    }

    private void putQuadWithTint(BlockQuadOutput output, float originX, float originY, float originZ,
            BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad) {
        int tint = state.getBlock() == Blocks.STONE ? 0xFFFFFFFF : FOLIAGE_TINT;
        output.put(originX, originY, originZ, quad, this.quadInstance, tint);
    }
}
