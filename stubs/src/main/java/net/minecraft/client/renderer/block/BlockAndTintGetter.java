// Stand-in for Minecraft's BlockAndTintGetter: where meshing reads blocks and light from.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);

    int getBrightness(LightLayer layer, BlockPos pos);
}
