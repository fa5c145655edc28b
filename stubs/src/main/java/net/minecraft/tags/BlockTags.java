// Stand-in for Minecraft's BlockTags: the block tags the wind tagging reads.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>("leaves");
    public static final TagKey<Block> FLOWERS = new TagKey<>("flowers");
    public static final TagKey<Block> CROPS = new TagKey<>("crops");
    public static final TagKey<Block> CAVE_VINES = new TagKey<>("cave_vines");

    private BlockTags() {
    }
}
