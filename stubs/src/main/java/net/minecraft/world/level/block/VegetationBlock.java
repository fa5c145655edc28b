// Stand-in for Minecraft's VegetationBlock: a plant kind the wind tagging recognises.
package net.minecraft.world.level.block;

public class VegetationBlock extends Block {
    public VegetationBlock() {
        super(0);
    }
}
