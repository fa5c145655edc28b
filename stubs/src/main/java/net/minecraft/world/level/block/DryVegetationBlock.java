// Stand-in for Minecraft's DryVegetationBlock: a plant kind the wind tagging recognises.
package net.minecraft.world.level.block;

public class DryVegetationBlock extends Block {
    public DryVegetationBlock() {
        super(0);
    }
}
