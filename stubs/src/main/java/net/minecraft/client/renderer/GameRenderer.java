// Stand-in for Minecraft's GameRenderer: owns the main render target; each frame it sets up the
// camera at the player's eyes (projection, view rotation, fog), has the level renderer extract and
// render the level, then ends the frame on the device.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final Camera mainCamera = new Camera();
    private final GpuBuffer fogBuffer;

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget("Main", width, height, true);
        this.fogBuffer = RenderSystem.getDevice().createBuffer(() -> "Fog", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 32);
    }

    public RenderTarget mainRenderTarget() {
        return this.mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return this.gameRenderState;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        // Only the level is rendered here; Minecraft's render also draws the GUI and any open
        // screen after the level.
        if (renderLevel && this.minecraft.level != null && this.minecraft.player != null) {
            renderLevel(deltaTracker);
        }
        RenderSystem.getDynamicUniforms().reset();
        RenderSystem.flipFrame();
    }

    private void renderLevel(DeltaTracker deltaTracker) {
        LocalPlayer player = this.minecraft.player;
        this.mainCamera.setup(player);
        CameraRenderState camera = this.gameRenderState.levelRenderState.cameraRenderState;
        int renderDistance = this.minecraft.options.getEffectiveRenderDistance() * 16;
        camera.pos = player.getEyePosition();
        camera.blockPos = BlockPos.containing(camera.pos);
        // Looking down -Z with no rotation; yaw 0 looks to +Z, as the entity's view vector does.
        camera.orientation.rotationYXZ((float) (Math.PI - Math.toRadians(player.yRot)), (float) -Math.toRadians(player.xRot), 0.0F);
        camera.viewRotationMatrix.rotation(new Quaternionf(camera.orientation).conjugate());
        camera.depthFar = renderDistance * 4.0F;
        // The field of view is fixed at 70 degrees here, where Minecraft takes it from the FOV
        // option and changes it for effects such as sprinting.
        camera.projectionMatrix.setPerspective((float) Math.toRadians(70.0),
            (float) this.mainRenderTarget.width / this.mainRenderTarget.height, 0.05F, camera.depthFar);
        camera.entityRenderState.isPlayer = true;

        // Fog closes in with rain and darkens with the sky.
        FogData fog = camera.fogData;
        // Fog here comes only from rain and sky darkness; Minecraft's fog also depends on the
        // biome, the fluid the camera is in and status effects.
        float rain = this.minecraft.level.getRainLevel(1.0F);
        float brightness = 1.0F - this.minecraft.level.getSkyDarken() / 15.0F;
        fog.renderDistanceStart = renderDistance - Mth.clamp(renderDistance / 10, 4, 64);
        fog.renderDistanceEnd = renderDistance;
        fog.environmentalEnd = renderDistance * (1.0F - 0.5F * rain);
        fog.skyEnd = renderDistance;
        fog.cloudEnd = LevelRenderer.CLOUD_RANGE * 16.0F;
        fog.color.set(0.75F * brightness, 0.85F * brightness, brightness, 1.0F);
        // Fog, std140: vec4 FogColor, then the render-distance start and end, the environmental and
        // sky ends.
        ByteBuffer fogData = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        fogData.putFloat(fog.color.x).putFloat(fog.color.y).putFloat(fog.color.z).putFloat(fog.color.w)
            .putFloat(fog.renderDistanceStart).putFloat(fog.renderDistanceEnd).putFloat(fog.environmentalEnd).putFloat(fog.skyEnd);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToBuffer(this.fogBuffer.slice(), fogData.flip());
        encoder.submit();

        LevelRenderer levelRenderer = this.minecraft.levelRenderer;
        levelRenderer.extractLevel(this.mainCamera, deltaTracker);
        levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, deltaTracker, false, camera, camera.viewRotationMatrix,
            this.fogBuffer.slice(), fog.color, true);
    }
}
