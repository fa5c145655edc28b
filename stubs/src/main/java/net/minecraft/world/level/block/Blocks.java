// Stand-in for Minecraft's Blocks: the blocks of the small world and those the held-light colours name.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block(0);
    public static final Block STONE = new Block(0);
    public static final Block GRASS_BLOCK = new Block(0);
    public static final Block SHORT_GRASS = new VegetationBlock();
    public static final Block OAK_LEAVES = new Block(0, BlockTags.LEAVES);
    public static final Block WATER = new Block(0);
    public static final Block TORCH = new Block(14);
    public static final Block SOUL_TORCH = new Block(10);
    public static final Block SOUL_WALL_TORCH = new Block(10);
    public static final Block SOUL_LANTERN = new Block(10);
    public static final Block SOUL_CAMPFIRE = new Block(10);
    /**
     * Light is fixed per block here, while the game's redstone torches and soul campfire emit only
     * while lit.
     */
    public static final Block REDSTONE_TORCH = new Block(7);
    public static final Block REDSTONE_WALL_TORCH = new Block(7);
    public static final Block SEA_LANTERN = new Block(15);
    public static final Block END_ROD = new Block(14);
    public static final Block BEACON = new Block(15);
    public static final Block LAVA = new Block(15);
    public static final Block LAVA_CAULDRON = new Block(15);
    public static final Block MAGMA_BLOCK = new Block(3);
    public static final Block SHROOMLIGHT = new Block(15);

    private Blocks() {
    }
}
