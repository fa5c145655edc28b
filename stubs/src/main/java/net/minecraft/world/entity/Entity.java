// Stand-in for Minecraft's Entity: a position, a look direction and an eye height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    public Vec3 position;
    public float yRot;
    public float xRot;
    public final float width;
    public final float height;

    public Entity(Vec3 position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    /**
     * The eyes are at 90% of the height.
     */
    public Vec3 getEyePosition() {
        return this.position.add(0.0, this.height * 0.9, 0.0);
    }

    /**
     * Yaw 0 looks to +Z and pitch 90 straight down, in degrees.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(this.xRot);
        double yaw = Math.toRadians(this.yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
