// Stand-in for Minecraft's Item: an item kind, with the block it places (AIR for none).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class Item {
    private final Block block;

    public Item(Block block) {
        this.block = block;
    }

    public Block block() {
        return this.block;
    }
}
