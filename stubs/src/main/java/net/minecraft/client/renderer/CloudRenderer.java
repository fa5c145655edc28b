// Stand-in for Minecraft's CloudRenderer: draws the cloud layer around the camera into the main
// target, one cell per 12 blocks out to the cloud range, drifting with the game time. Cells are
// made in the vertex shader: flat quads (6 vertices) when fast, boxes (36) when fancy.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer {
    private static final float CELL_SIZE = 12.0F;

    public void render(int cloudColor, CloudStatus cloudStatus, float cloudHeight, int cloudRange, Vec3 cameraPos,
            long gameTime, float partialTick) {
        if (cloudStatus == CloudStatus.OFF) {
            return;
        }
        int cellsAcross = 2 * (int) Math.ceil(cloudRange * 16 / CELL_SIZE);
        float drift = (gameTime + partialTick) * 0.03F;
        // CloudInfo, std140: vec4 CloudColor, vec3 CloudOffset, float CellSize.
        ByteBuffer info = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        info.putFloat((cloudColor >> 16 & 0xFF) / 255.0F).putFloat((cloudColor >> 8 & 0xFF) / 255.0F)
            .putFloat((cloudColor & 0xFF) / 255.0F).putFloat((cloudColor >>> 24) / 255.0F);
        info.putFloat((float) -cameraPos.x + drift).putFloat(cloudHeight - (float) cameraPos.y)
            .putFloat((float) -cameraPos.z).putFloat(CELL_SIZE);
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (GpuBuffer infoBuffer = RenderSystem.getDevice().createBuffer(() -> "Cloud info", GpuBuffer.USAGE_UNIFORM, info.flip());
             RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Clouds", target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setPipeline(RenderPipelines.CLOUDS);
            renderPass.setUniform("CloudInfo", infoBuffer.slice());
            renderPass.draw(0, cellsAcross * cellsAcross * (cloudStatus == CloudStatus.FANCY ? 36 : 6));
        }
    }
}
