// Stand-in for Minecraft's Block: a block kind with its light emission and tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public final int lightEmission;
    public final Set<TagKey<Block>> tags;
    private final BlockState defaultState = new BlockState(this);

    @SafeVarargs
    public Block(int lightEmission, TagKey<Block>... tags) {
        this.lightEmission = lightEmission;
        this.tags = Set.of(tags);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }

    /**
     * The item names its block here; the game gives air for any item that is not a block item.
     */
    public static Block byItem(Item item) {
        return item.block();
    }
}
