// Stand-in for Minecraft's EntityRenderState: an entity as extracted for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float width;
    public float height;
}
