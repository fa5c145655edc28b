// Stand-in for Minecraft's SugarCaneBlock: a plant kind the wind tagging recognises.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock() {
        super(0);
    }
}
