// Stand-in for Minecraft's EntityRenderDispatcher: extracts an entity's render state and submits
// its model (a box the entity's size) at a camera-relative position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private static final RenderType ENTITY_MODEL = new RenderType(RenderPipelines.ENTITY_CUTOUT,
        () -> Minecraft.getInstance().gameRenderer.mainRenderTarget(), Map.of());

    public Camera camera;

    /**
     * The partialTick argument is ignored, so the state holds the entity's current position;
     * Minecraft's dispatcher interpolates between the previous and current tick positions.
     */
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        EntityRenderState state = new EntityRenderState();
        state.x = entity.position.x;
        state.y = entity.position.y;
        state.z = entity.position.z;
        state.width = entity.width;
        state.height = entity.height;
        return state;
    }

    public void submit(EntityRenderState state, CameraRenderState cameraRenderState, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        collector.submitModel(poseStack, ENTITY_MODEL, state);
        poseStack.popPose();
    }
}
