// Stand-in for Minecraft's Camera: a first-person camera at an entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

public class Camera {
    private Entity entity;

    public void setup(Entity entity) {
        this.entity = entity;
    }

    public Entity entity() {
        return this.entity;
    }

    public boolean isDetached() {
        return false;
    }
}
