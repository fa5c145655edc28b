// Stand-in for Minecraft's LocalPlayer: the player, with what it holds in each hand.
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Entity {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offhandItem = ItemStack.EMPTY;

    public LocalPlayer(Vec3 position) {
        super(position, 0.6F, 1.8F);
    }

    public ItemStack getMainHandItem() {
        return this.mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return this.offhandItem;
    }

    /**
     * Always the right arm in this stub; Minecraft takes it from the main-hand option.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public boolean isSleeping() {
        return false;
    }
}
