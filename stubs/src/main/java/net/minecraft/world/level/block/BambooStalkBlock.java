// Stand-in for Minecraft's BambooStalkBlock: a plant kind the wind tagging recognises.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock() {
        super(0);
    }
}
