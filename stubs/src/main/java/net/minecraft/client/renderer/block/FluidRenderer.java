// Stand-in for Minecraft's FluidRenderer: draws a water block's surface (when open above) as one
// quad, 1/8 below the block top, vertex by vertex.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    private static final int WATER_COLOR = 0xC03F76E4;

    public interface Output {
        void addVertex(float x, float y, float z, int color, float u, float v, int packedLight);
    }

    /**
     * Only the top surface is drawn, at a fixed height and with one fixed colour; Minecraft's
     * fluid renderer also draws sides and bottom, takes the height from the fluid level and takes
     * the colour from the biome.
     */
    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState, FluidState fluidState) {
        BlockPos above = pos.offset(0, 1, 0);
        if (!level.getBlockState(above).getFluidState().isEmpty()) {
            return;
        }
        int light = BlockModelLighter.packedLight(level, above);
        float x = pos.getX() & 15;
        float y = (pos.getY() & 15) + 0.875F;
        float z = pos.getZ() & 15;
        vertex(output, x, y, z, WATER_COLOR, 0.0F, 0.0F, light);
        vertex(output, x, y, z + 1.0F, WATER_COLOR, 0.0F, 1.0F, light);
        vertex(output, x + 1.0F, y, z + 1.0F, WATER_COLOR, 1.0F, 1.0F, light);
        vertex(output, x + 1.0F, y, z, WATER_COLOR, 1.0F, 0.0F, light);
    }

    private void vertex(Output output, float x, float y, float z, int color, float u, float v, int packedLight) {
        output.addVertex(x, y, z, color, u, v, packedLight);
    }
}
