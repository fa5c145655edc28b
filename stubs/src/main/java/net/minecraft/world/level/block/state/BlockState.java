// Stand-in for Minecraft's BlockState: one state of a block (the stand-in has one per block).
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(TagKey<Block> tag) {
        return this.block.tags.contains(tag);
    }

    public int getLightEmission() {
        return this.block.lightEmission;
    }

    /**
     * Only WATER yields a fluid here; the game also gives lava and waterlogged states theirs.
     */
    public FluidState getFluidState() {
        return new FluidState(this.block == Blocks.WATER ? Fluids.WATER : Fluids.EMPTY);
    }
}
