// Stand-in for Minecraft's SubmitNodeCollector: what entity renderers submit their models to.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    /**
     * The model is the entity's box, at the pose stack's current transform (camera-relative).
     */
    void submitModel(PoseStack poseStack, RenderType renderType, EntityRenderState state);
}
