// Stand-in for Minecraft's BambooSaplingBlock: a plant kind the wind tagging recognises.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block {
    public BambooSaplingBlock() {
        super(0);
    }
}
