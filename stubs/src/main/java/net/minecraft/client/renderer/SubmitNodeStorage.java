// Stand-in for Minecraft's SubmitNodeStorage: the frame's submits, kept per order (all in order 0 here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<Integer, SubmitNodeCollection> submitsPerOrder = new TreeMap<>();

    public Map<Integer, SubmitNodeCollection> getSubmitsPerOrder() {
        return this.submitsPerOrder;
    }

    /**
     * Minecraft's submitModel also takes the model, light and overlay; this one records only the
     * entity's size.
     */
    @Override
    public void submitModel(PoseStack poseStack, RenderType renderType, EntityRenderState state) {
        this.submitsPerOrder.computeIfAbsent(0, order -> new SubmitNodeCollection()).models
            .add(new SubmitNodeCollection.ModelSubmit(new Matrix4f(poseStack.last()), renderType, state.width, state.height));
    }
}
