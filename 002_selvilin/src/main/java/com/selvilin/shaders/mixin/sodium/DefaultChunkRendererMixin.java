/*
 * Adds directional shadow data to Sodium's terrain render pass. The second texture bind inside
 * DefaultChunkRenderer.render is redirected, so Sodium's own bind still happens. When shadows are
 * active, the shadow uniform block and the per-cascade terrain and entity depth maps are then
 * bound to the same pass. All of these share one nearest-filtered sampler that is fetched once and
 * cached.
 */
package com.selvilin.shaders.mixin.sodium;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.shaders.render.shadow.DirectionalShadowRenderer;
import com.selvilin.shaders.runtime.ShaderRuntime;

import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class DefaultChunkRendererMixin {
	/**
	 * Static and filled on first use by selvilin$shadowSampler(), not when the class loads.
	 */
	@Unique
	private static GpuSampler selvilin$shadowSampler;

	@Redirect(
			method = "render",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/blaze3d/systems/RenderPass;bindTexture(Ljava/lang/String;Lcom/mojang/blaze3d/textures/GpuTextureView;Lcom/mojang/blaze3d/textures/GpuSampler;)V",
					ordinal = 1
			)
	)
	private void selvilin$bindTerrainShadowResources(RenderPass renderPass, String name, GpuTextureView view, GpuSampler sampler) {
		// The redirected call runs first and unchanged, so Sodium's binding is in place even when
		// every shadow binding below is skipped.
		renderPass.bindTexture(name, view, sampler);
		// No shadow bindings are added while resources reload, when the pipeline has shadows
		// turned off, or while the shadow map itself is being drawn.
		if (ShaderRuntime.resourceReloading()
				|| !ShaderRuntime.pipelineState().shadowsEnabled()
				|| DirectionalShadowRenderer.isRenderingShadowMap()) {
			return;
		}

		DirectionalShadowRenderer shadows = DirectionalShadowRenderer.get();
		// If the shadow targets or the data slice are not ready, nothing is added and the pass
		// stays as Sodium set it up.
		if (!shadows.resourcesReady()) {
			return;
		}
		renderPass.setUniform("SelvilinShadowData", shadows.shadowDataSlice());
		// Binds four cascades, SelvilinShadowMap0 to SelvilinShadowMap3. A cascade with no entity
		// target reuses its terrain depth, so every entity sampler name is still bound.
		for (int cascade = 0; cascade < 4; cascade++) {
			RenderTarget target = shadows.target(cascade);
			renderPass.bindTexture("SelvilinShadowMap" + cascade, target.getDepthTextureView(), selvilin$shadowSampler());
			RenderTarget entityTarget = shadows.entityTarget(cascade);
			renderPass.bindTexture("SelvilinEntityShadowMap" + cascade,
					entityTarget != null ? entityTarget.getDepthTextureView() : target.getDepthTextureView(),
					selvilin$shadowSampler());
		}
	}

	@Unique
	private static GpuSampler selvilin$shadowSampler() {
		// Taken from the shared sampler cache, clamped to edge with nearest filtering. Later calls
		// return the same object.
		if (selvilin$shadowSampler == null) {
			selvilin$shadowSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		}
		return selvilin$shadowSampler;
	}
}
