/*
 * Hooks chunk group rendering so that, with shaders on, each pass gets extra uniforms and
 * textures, and shadow passes draw into shadow targets. At the head of renderGroup it records in a
 * thread-local flag whether the group is translucent. It also runs ambient occlusion and scene
 * capture before translucent terrain and uploads the water, light-matrix and scene-light uniforms;
 * at return it clears the flag. Inside renderGroup the output target is swapped for a held-light
 * or cascade shadow target during shadow passes. The first texture bind is extended to attach
 * wave, shadow and scene-light uniforms plus water-scene and shadow depth samplers. That bind
 * wrapper reads the flag set at the head, so it depends on the head hook having run first.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.SceneLightUniforms;
import com.selvilin.client.render.SelvilinRenderBindings;
import com.selvilin.client.render.ao.AORenderer;
import com.selvilin.client.render.shadow.ShadowRenderer;
import com.selvilin.client.render.water.WaterSceneCapture;
import com.selvilin.client.render.water.WaterUniforms;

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
public class ChunkSectionsToRenderMixin {

    /**
     * Clamp-to-edge samplers taken lazily from the render system's sampler cache on first use,
     * then reused for every later bind.
     */
    @Unique
    private static GpuSampler selvilin$clampLinearSampler;
    @Unique
    private static GpuSampler selvilin$clampNearestSampler;

    /**
     * Translucency of the group currently inside renderGroup: set at the head, cleared at return,
     * and read by the bind wrapper, which receives only the render pass and no group argument.
     */
    @Unique
    private static final ThreadLocal<Boolean> selvilin$isTranslucent =
        ThreadLocal.withInitial(() -> false);

    /**
     * Returns the cached linear sampler, filling it on the first call; it is used only for the
     * water scene colour texture.
     */
    @Unique
    private static GpuSampler selvilin$getClampLinearSampler() {
        if (selvilin$clampLinearSampler == null) {
            selvilin$clampLinearSampler = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.LINEAR);
        }
        return selvilin$clampLinearSampler;
    }

    /**
     * Same lazy lookup with nearest filtering, used for every depth texture bound below, so depth
     * texels are read without interpolation.
     */
    @Unique
    private static GpuSampler selvilin$getClampNearestSampler() {
        if (selvilin$clampNearestSampler == null) {
            selvilin$clampNearestSampler = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);
        }
        return selvilin$clampNearestSampler;
    }

    @Inject(method = "renderGroup", at = @At("HEAD"))
    private void selvilin$trackPass(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        selvilin$isTranslucent.set(group == ChunkSectionLayerGroup.TRANSLUCENT);
        boolean shadowPass = ShadowRenderer.isChunkShadowPass();
        // Ambient occlusion runs on the main target at the start of a translucent group outside
        // shadow passes, so it finishes before any translucent geometry is drawn.
        if (group == ChunkSectionLayerGroup.TRANSLUCENT && !shadowPass) {
            AORenderer ao = AORenderer.getInstance();
            if (ao != null) {
                ao.executeIfPrepared(Minecraft.getInstance().gameRenderer.mainRenderTarget());
            }
        }
        if (ShaderPackManager.areShadersEnabled()) {
            WaterUniforms.ensureUploaded();
        }
        // The light matrix is uploaded only for main passes; shadow passes get their caster
        // matrices in the bind wrapper instead.
        if (ShaderPackManager.isShadowPipelineEnabled() && !shadowPass) {
            ShadowRenderer shadow = ShadowRenderer.getInstance();
            if (shadow != null) shadow.ensureLightMatrixUploaded();
        }
        // Scene-light uniforms are uploaded for any pass with the shadow pipeline on and for
        // translucent passes with water on, covering every case in which the bind wrapper sets
        // them.
        if (ShaderPackManager.isShadowPipelineEnabled()
                || (ShaderPackManager.isWaterPipelineEnabled() && group == ChunkSectionLayerGroup.TRANSLUCENT)) {
            SceneLightUniforms.ensureUploaded();
        }
        // The main target is copied before translucent terrain draws, so the copy holds only what
        // was drawn earlier; the bind wrapper exposes it as Sampler3 and Sampler5.
        if (ShaderPackManager.isWaterPipelineEnabled() && group == ChunkSectionLayerGroup.TRANSLUCENT) {
            WaterSceneCapture.captureFrom(
                Minecraft.getInstance().gameRenderer.mainRenderTarget());
        }
    }

    @Inject(method = "renderGroup", at = @At("RETURN"))
    private void selvilin$clearPass(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        // Reset so a later pass on this thread never sees a stale translucent flag.
        selvilin$isTranslucent.set(false);
    }

    @Redirect(
        method = "renderGroup",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;outputTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;"
        )
    )
    private RenderTarget selvilin$redirectOutputTarget(ChunkSectionLayerGroup group) {
        if (!ShaderPackManager.areShadersEnabled()) {
            return group.outputTarget();
        }

        // The held-light check comes first, so when both a held-light pass and a chunk shadow pass
        // are flagged, terrain goes to the held-light target.
        if (ShaderPackManager.isShadowPipelineEnabled() && ShadowRenderer.isHeldLightTerrainShadowPass()) {
            ShadowRenderer shadow = ShadowRenderer.getInstance();
            if (shadow != null) {
                return shadow.getHeldLightShadowTarget();
            }
        }

        // Cascade passes write to the target of the cascade being drawn now; with no renderer
        // instance the vanilla target is kept.
        if (ShaderPackManager.isShadowPipelineEnabled() && ShadowRenderer.isChunkShadowPass()) {
            ShadowRenderer shadow = ShadowRenderer.getInstance();
            if (shadow != null) {
                return shadow.getShadowTarget(ShadowRenderer.getActiveTerrainCascadeIndex());
            }
        }

        return group.outputTarget();
    }

    /**
     * Only the first bindTexture call in renderGroup is wrapped, so the extra bindings are added
     * once per pass, right after vanilla's own first texture.
     */
    @Redirect(
        method = "renderGroup",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderPass;bindTexture(Ljava/lang/String;Lcom/mojang/blaze3d/textures/GpuTextureView;Lcom/mojang/blaze3d/textures/GpuSampler;)V",
            ordinal = 0
        )
    )
    private void selvilin$bindExtraTextures(RenderPass renderPass, String name, GpuTextureView view,
                                           GpuSampler sampler) {
        // Vanilla's bind always happens first, with or without shaders.
        renderPass.bindTexture(name, view, sampler);
        if (!ShaderPackManager.areShadersEnabled()) {
            return;
        }
        renderPass.setUniform("WaveUniforms", WaterUniforms.getSlice());
        boolean shadowPass = ShadowRenderer.isChunkShadowPass();
        boolean translucentPass = selvilin$isTranslucent.get();
        // Example: a translucent main pass with water on gives water true and shadow false; a
        // solid main pass with shadows on gives the reverse; a shadow pass never takes the water
        // path.
        boolean waterPipelineEnabled = !shadowPass && translucentPass && ShaderPackManager.isWaterPipelineEnabled();
        boolean shadowPipelineEnabled = ShaderPackManager.isShadowPipelineEnabled()
            && (shadowPass || !translucentPass);
        if (!shadowPipelineEnabled && !waterPipelineEnabled) {
            return;
        }
        // The instance is fetched only when shadow bindings apply, so a null here also means no
        // shadow bindings are made.
        ShadowRenderer shadow = shadowPipelineEnabled ? ShadowRenderer.getInstance() : null;
        // Shadow passes take the caster matrix of either the held-light pass or the active
        // cascade.
        if (shadow != null && shadowPass) {
            renderPass.setUniform("ShadowMatrices",
                ShadowRenderer.isHeldLightTerrainShadowPass()
                    ? shadow.getHeldLightTerrainCasterMatrixSlice()
                    : shadow.getTerrainCasterMatrixSlice(ShadowRenderer.getActiveTerrainCascadeIndex()));
        }
        if (shadow != null && shadow.terrainShadowSplitSlice != null) {
            renderPass.setUniform("TerrainShadowSplits", shadow.terrainShadowSplitSlice);
        }
        // Shadow passes stop here: they take only matrices and splits, not scene light or
        // samplers.
        if (shadowPass) {
            return;
        }
        renderPass.setUniform("SceneLightUniforms", SceneLightUniforms.getSlice());
        if (waterPipelineEnabled) {
            // Each capture texture is bound only if present: Sampler3 gets colour with linear
            // filtering, Sampler5 gets depth with nearest.
            if (WaterSceneCapture.getColorTextureView() != null) {
                renderPass.bindTexture("Sampler3",
                    WaterSceneCapture.getColorTextureView(),
                    selvilin$getClampLinearSampler());
            }
            if (WaterSceneCapture.getDepthTextureView() != null) {
                renderPass.bindTexture("Sampler5",
                    WaterSceneCapture.getDepthTextureView(),
                    selvilin$getClampNearestSampler());
            }
        }
        if (shadow != null) {
            // Every cascade up to the maximum count is bound, not just the active one; a cascade
            // with no target or no depth view is skipped.
            for (int cascadeIndex = 0; cascadeIndex < ShadowRenderer.getMaxTerrainCascadeCount(); cascadeIndex++) {
                RenderTarget cascadeShadow = shadow.getShadowTarget(cascadeIndex);
                if (cascadeShadow != null && cascadeShadow.getDepthTextureView() != null) {
                    renderPass.bindTexture(SelvilinRenderBindings.getTerrainShadowDepthSampler(cascadeIndex),
                        cascadeShadow.getDepthTextureView(),
                        selvilin$getClampNearestSampler());
                }
            }
            // Entity and held-light shadow depths go to the fixed sampler names Sampler9 and
            // Sampler8.
            RenderTarget entityShadow = shadow.getEntityShadowTarget();
            if (entityShadow != null && entityShadow.getDepthTextureView() != null) {
                renderPass.bindTexture("Sampler9",
                    entityShadow.getDepthTextureView(),
                    selvilin$getClampNearestSampler());
            }
            RenderTarget heldLightShadow = shadow.getHeldLightShadowTarget();
            if (heldLightShadow != null && heldLightShadow.getDepthTextureView() != null) {
                renderPass.bindTexture("Sampler8",
                    heldLightShadow.getDepthTextureView(),
                    selvilin$getClampNearestSampler());
            }
        }
    }
}
