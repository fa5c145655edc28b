// Stand-in for Minecraft's ModelManager: the block models, a cube for full blocks and a cross for plants.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class ModelManager {
    private static final List<BakedQuad> CUBE = List.of(
        quad(new BlockPos(0, 1, 0), 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0),
        quad(new BlockPos(0, -1, 0), 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1),
        quad(new BlockPos(0, 0, -1), 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0),
        quad(new BlockPos(0, 0, 1), 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1),
        quad(new BlockPos(-1, 0, 0), 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0),
        quad(new BlockPos(1, 0, 0), 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1));
    private static final List<BakedQuad> CROSS = List.of(
        quad(null, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 1),
        quad(null, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1));

    private static BakedQuad quad(BlockPos cullFace, float... xyz) {
        Vector3f[] positions = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = new Vector3f(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]);
        }
        return new BakedQuad(positions, cullFace);
    }

    /**
     * Air and water have no block model (water is drawn by the fluid renderer).
     */
    public List<BakedQuad> getBlockModel(BlockState state) {
        if (state.getBlock() == Blocks.AIR || state.getBlock() == Blocks.WATER) {
            return List.of();
        }
        // Every other block gets the same untextured cube here, where the game bakes each state's
        // own model from its resources.
        return state.getBlock() instanceof VegetationBlock ? CROSS : CUBE;
    }
}
