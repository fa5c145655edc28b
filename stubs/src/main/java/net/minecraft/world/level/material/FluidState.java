// Stand-in for Minecraft's FluidState: the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid type) {
    public boolean is(TagKey<Fluid> tag) {
        return this.type.tags.contains(tag);
    }

    public boolean isEmpty() {
        return this.type == Fluids.EMPTY;
    }
}
