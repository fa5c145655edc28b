/*
 * Steers chunk group rendering for the shadow and water passes. At the start of each group, it
 * records on the current thread whether the group is translucent. For the translucent group in the
 * normal pass, with water on, it also captures the main target. While the shadow map renders, the
 * group's output target is swapped for the active cascade's target. After the group's first
 * texture bind, it adds shadow uniforms, and in the main pass it adds the four cascade maps for
 * non-translucent groups. The translucent flag is cleared when the group returns.
 */
package com.selvilin.shaders.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.shaders.render.shadow.DirectionalShadowRenderer;
import com.selvilin.shaders.render.water.WaterSceneCapture;
import com.selvilin.shaders.runtime.ShaderRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {
    @Unique
    private static GpuSampler selvilin$shadowSampler;
    /**
     * Lets the bind redirect, which does not receive the group, know whether the current group is
     * translucent; it is true only between the HEAD and RETURN hooks of a translucent group.
     */
    @Unique
    private static final ThreadLocal<Boolean> selvilin$renderingTranslucent = ThreadLocal.withInitial(() -> false);

    @Inject(method = "renderGroup", at = @At("HEAD"))
    private void selvilin$captureSceneBeforeTranslucent(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        // Set before the early returns, so the flag is correct even when no capture happens.
        selvilin$renderingTranslucent.set(group == ChunkSectionLayerGroup.TRANSLUCENT);
        // No capture while reloading or while the shadow map is being drawn.
        if (ShaderRuntime.resourceReloading() || DirectionalShadowRenderer.isRenderingShadowMap()) {
            return;
        }
        if (group != ChunkSectionLayerGroup.TRANSLUCENT || !ShaderRuntime.pipelineState().waterEnabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.gameRenderer != null) {
            // Taken at HEAD, before this group draws anything into the main target.
            WaterSceneCapture.captureFrom(minecraft.gameRenderer.mainRenderTarget());
        }
    }

    @Inject(method = "renderGroup", at = @At("RETURN"))
    private void selvilin$clearRenderGroupState(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        // Reset so that a later group on this thread does not inherit the translucent flag.
        selvilin$renderingTranslucent.set(false);
    }

    @Redirect(
            method = "renderGroup",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;outputTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;")
    )
    private RenderTarget selvilin$shadowOutputTarget(ChunkSectionLayerGroup group) {
        // Outside the shadow-map pass, or during a reload, the group keeps its vanilla output
        // target.
        if ((ShaderRuntime.resourceReloading() || !DirectionalShadowRenderer.isRenderingShadowMap())) {
            return group.outputTarget();
        }
        // Sends this group into the active cascade's target; a null target falls back to the
        // vanilla one.
        RenderTarget target = DirectionalShadowRenderer.get().target(DirectionalShadowRenderer.activeCascade());
        return target != null ? target : group.outputTarget();
    }

    @Redirect(
            method = "renderGroup",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;bindTexture(Ljava/lang/String;Lcom/mojang/blaze3d/textures/GpuTextureView;Lcom/mojang/blaze3d/textures/GpuSampler;)V", ordinal = 0)
    )
    private void selvilin$bindShadowResources(RenderPass renderPass, String name, GpuTextureView view, GpuSampler sampler) {
        // The vanilla bind always runs first, and the shadow resources are added on top of it.
        renderPass.bindTexture(name, view, sampler);
        if (ShaderRuntime.resourceReloading() || !ShaderRuntime.pipelineState().shadowsEnabled()) {
            return;
        }

        DirectionalShadowRenderer shadows = DirectionalShadowRenderer.get();
        // In the shadow-map pass, a cascade target is the render output, so only the cascade
        // uniform is set and no maps are bound.
        if (DirectionalShadowRenderer.isRenderingShadowMap()) {
            renderPass.setUniform("SelvilinCascade", shadows.cascadeSlice());
            return;
        }
        // Translucent groups in the main pass get neither shadow data nor shadow maps.
        if (selvilin$renderingTranslucent.get()) {
            return;
        }

        renderPass.setUniform("SelvilinShadowData", shadows.shadowDataSlice());
        // Four cascades, bound as SelvilinShadowMap0..3 and SelvilinShadowColorMap0..3; a missing
        // target or view is skipped.
        for (int cascade = 0; cascade < 4; cascade++) {
            RenderTarget target = shadows.target(cascade);
            if (target != null && target.getDepthTextureView() != null) {
                renderPass.bindTexture("SelvilinShadowMap" + cascade, target.getDepthTextureView(), selvilin$shadowSampler());
            }
            if (target != null && target.getColorTextureView() != null) {
                renderPass.bindTexture("SelvilinShadowColorMap" + cascade, target.getColorTextureView(), selvilin$shadowSampler());
            }
        }
    }

    @Unique
    private static GpuSampler selvilin$shadowSampler() {
        // Fetched from the sampler cache on first use and reused afterwards; the same nearest,
        // clamp-to-edge sampler serves both the depth and the color maps.
        if (selvilin$shadowSampler == null) {
            selvilin$shadowSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }
        return selvilin$shadowSampler;
    }
}
