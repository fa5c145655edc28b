// Stand-in for Minecraft's CameraRenderState: the camera as extracted for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public BlockPos blockPos = BlockPos.ZERO;
    public final Quaternionf orientation = new Quaternionf();
    public float depthFar;
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
    public final FogData fogData = new FogData();
}
