package com.selvilin.client.render.shadow;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selvilin.client.render.SelvilinRenderBindings;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Collects entity submits as shadow casters. Each submit is stored in the shadow storage with the
 * caster variant of its pipeline, drawing into the shadow target of the stage it is drawn in with
 * that target's light matrices.
 */
public final class ShadowCasterCollector implements SubmitNodeCollector {
    private final SubmitNodeStorage storage;

    public ShadowCasterCollector(SubmitNodeStorage storage) {
        this.storage = storage;
    }

    /**
     * Any extracted entity may cast a shadow. An empty or missing list means there is nothing to
     * collect.
     */
    public static boolean hasPotentialShadowCasters(List<EntityRenderState> entityRenderStates) {
        return entityRenderStates != null && !entityRenderStates.isEmpty();
    }

    /**
     * Submits whose pipeline has no caster variant cast no shadow and are dropped.
     */
    @Override
    public void submitModel(PoseStack poseStack, RenderType renderType, EntityRenderState state) {
        RenderPipeline casterPipeline = EntityShadowPipelines.getCasterPipeline(renderType.pipeline());
        if (casterPipeline == null) {
            return;
        }
        this.storage.submitModel(poseStack, new RenderType(casterPipeline, ShadowCasterCollector::shadowTarget,
                Map.of(SelvilinRenderBindings.ENTITY_SHADOW_MATRICES, ShadowCasterCollector::shadowMatrices)), state);
    }

    /**
     * Resolved when the submits are drawn, because the same submits are drawn twice: into the
     * entity shadow target in the entity stage, then into the held-light target.
     */
    private static RenderTarget shadowTarget() {
        ShadowRenderer shadow = ShadowRenderer.getInstance();
        return ShadowRenderer.isEntityShadowPass() ? shadow.getEntityShadowTarget() : shadow.getHeldLightShadowTarget();
    }

    /**
     * The light matrices of the same target, bound as the caster pipeline's EntityShadowMatrices.
     */
    private static GpuBufferSlice shadowMatrices() {
        ShadowRenderer shadow = ShadowRenderer.getInstance();
        return ShadowRenderer.isEntityShadowPass() ? shadow.entityShadowMatrixSlice : shadow.getHeldLightEntityMatrixSlice();
    }
}
