// Stand-in for Minecraft's VineBlock: a plant kind the wind tagging recognises.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock() {
        super(0);
    }
}
