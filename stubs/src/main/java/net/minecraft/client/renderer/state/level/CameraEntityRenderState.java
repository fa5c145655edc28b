// Stand-in for Minecraft's CameraEntityRenderState: what view bobbing reads of the camera's entity.
package net.minecraft.client.renderer.state.level;

public class CameraEntityRenderState {
    public boolean isPlayer;
    public float bob;
    public float backwardsInterpolatedWalkDistance;
}
