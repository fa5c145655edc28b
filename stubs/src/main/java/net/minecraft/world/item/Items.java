// Stand-in for Minecraft's Items: the items the held-light code names, and the torch the player holds.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item TORCH = new Item(Blocks.TORCH);
    public static final Item LAVA_BUCKET = new Item(Blocks.AIR);
    public static final Item BLAZE_ROD = new Item(Blocks.AIR);
    public static final Item MAGMA_CREAM = new Item(Blocks.AIR);
    public static final Item GLOWSTONE_DUST = new Item(Blocks.AIR);
    public static final Item GLOW_BERRIES = new Item(Blocks.AIR);

    private Items() {
    }
}
