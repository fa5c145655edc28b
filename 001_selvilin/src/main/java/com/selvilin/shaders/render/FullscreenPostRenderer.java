/*
 * Runs each post effect as a single fullscreen draw that reads a source target's colour and depth
 * and writes into an output target's colour. Each public apply method returns false when its
 * pipeline is null and otherwise hands off to the shared apply routine, which also returns false
 * if either target or colour view is missing. Both samplers are created lazily on the first draw
 * and shared by every effect until close releases them. The water composite additionally binds the
 * captured water scene and, when shadows are on, the shadow cascade maps.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.selvilin.shaders.render.shadow.DirectionalShadowRenderer;
import com.selvilin.shaders.render.water.WaterSceneCapture;
import com.selvilin.shaders.runtime.ShaderPipelines;
import com.selvilin.shaders.runtime.ShaderRuntime;

import java.util.Optional;
import java.util.OptionalDouble;

public final class FullscreenPostRenderer {
	/**
	 * Linear sampler, used for scene colour in FXAA and bloom and for colour views that stand in
	 * for a missing depth view.
	 */
	private static GpuSampler linearSampler;
	/**
	 * Point sampler, used for depth textures and for scene colour in every pipeline other than
	 * FXAA and bloom.
	 */
	private static GpuSampler nearestSampler;

	private FullscreenPostRenderer() {
	}

	/**
	 * A null pipeline means the effect is not available; returning false lets the caller skip the
	 * pass, and the other apply methods follow the same pattern.
	 */
	public static boolean applyFxaa(RenderTarget source, RenderTarget output) {
		if (ShaderPipelines.FXAA == null) {
			return false;
		}
		return apply("Selvilin FXAA", ShaderPipelines.FXAA, source, output);
	}

	public static boolean applyBloom(RenderTarget source, RenderTarget output) {
		if (ShaderPipelines.BLOOM_PREFILTER == null) {
			return false;
		}
		return apply("Selvilin Bloom", ShaderPipelines.BLOOM_PREFILTER, source, output);
	}

	public static boolean applyAmbientOcclusion(RenderTarget source, RenderTarget output) {
		if (ShaderPipelines.AO_APPLY == null) {
			return false;
		}
		return apply("Selvilin AO", ShaderPipelines.AO_APPLY, source, output);
	}

	public static boolean applyAtmosphere(RenderTarget source, RenderTarget output) {
		if (ShaderPipelines.ATMOSPHERE_COMPOSITE == null) {
			return false;
		}
		return apply("Selvilin Atmosphere", ShaderPipelines.ATMOSPHERE_COMPOSITE, source, output);
	}

	public static boolean applyClouds(RenderTarget source, RenderTarget output) {
		if (ShaderPipelines.CLOUDS_COMPOSITE == null) {
			return false;
		}
		return apply("Selvilin Clouds", ShaderPipelines.CLOUDS_COMPOSITE, source, output);
	}

	public static boolean applyWaterComposite(RenderTarget source, RenderTarget output) {
		if (ShaderPipelines.WATER_COMPOSITE == null) {
			return false;
		}
		return apply("Selvilin Water Composite", ShaderPipelines.WATER_COMPOSITE, source, output);
	}

	/**
	 * Releases both samplers and nulls the fields, so the next apply recreates them through
	 * ensureSampler.
	 */
	public static void close() {
		if (linearSampler != null) {
			linearSampler.close();
			linearSampler = null;
		}
		if (nearestSampler != null) {
			nearestSampler.close();
			nearestSampler = null;
		}
	}

	private static boolean apply(String label, RenderPipeline pipeline, RenderTarget source, RenderTarget output) {
		// A missing target or colour view makes the call a no-op returning false, before any
		// encoder is created or submitted.
		if (source == null || output == null || source.getColorTextureView() == null || output.getColorTextureView() == null) {
			return false;
		}
		ensureSampler();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Carries scene depth into the output so that later passes reading the output see it.
		// Skipped when either target lacks depth or both are the same target. The copy size comes
		// from the output, at least 1x1.
		if (source.getDepthTexture() != null && output.getDepthTexture() != null && source != output) {
			encoder.copyTextureToTexture(
				source.getDepthTexture(),
				output.getDepthTexture(),
				0,
				0,
				0,
				0,
				0,
				Math.max(1, output.width),
				Math.max(1, output.height)
			);
		}
		// The uniforms are written on this encoder before the pass opens, so the pass reads the
		// values most recently set by ScenePostUniforms.prepare.
		GpuBufferSlice sceneParams = ScenePostUniforms.upload(encoder);
		// There is no depth attachment. The finally block submits the encoder whether the draw
		// completes or a binding throws.
		try (RenderPass pass = encoder.createRenderPass(() -> label, output.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture("SceneColorSampler", source.getColorTextureView(), sceneColorSampler(pipeline));
			// The slot is bound in both branches; with no depth view, the colour view substitutes,
			// filtered linearly.
			if (source.getDepthTextureView() != null) {
				pass.bindTexture("SceneDepthSampler", source.getDepthTextureView(), nearestSampler);
			} else {
				pass.bindTexture("SceneDepthSampler", source.getColorTextureView(), linearSampler);
			}
			// Identity comparison with the static field: only the water composite gets the extra
			// water and shadow bindings.
			if (pipeline == ShaderPipelines.WATER_COMPOSITE) {
				// With no capture, the source's own colour and depth stand in, so both water slots
				// still receive a texture.
				if (WaterSceneCapture.hasCapture()) {
					pass.bindTexture("WaterSceneColorSampler", WaterSceneCapture.colorTextureView(), linearSampler);
					pass.bindTexture("WaterSceneDepthSampler", WaterSceneCapture.depthTextureView(), nearestSampler);
				} else {
					pass.bindTexture("WaterSceneColorSampler", source.getColorTextureView(), linearSampler);
					// Without a depth view the colour view fills the slot, as for SceneDepthSampler.
					if (source.getDepthTextureView() != null) {
						pass.bindTexture("WaterSceneDepthSampler", source.getDepthTextureView(), nearestSampler);
					} else {
						pass.bindTexture("WaterSceneDepthSampler", source.getColorTextureView(), linearSampler);
					}
				}
				if (ShaderRuntime.pipelineState().shadowsEnabled()) {
					bindWaterShadowResources(pass, source);
				}
			}
			pass.setUniform("SelvilinSceneParams", sceneParams);
			// Three vertices, one instance, no vertex buffer: the whole fullscreen effect is this
			// single triangle draw.
			pass.draw(3, 1, 0, 0);
			return true;
		} finally {
			encoder.submit();
		}
	}

	/**
	 * Creates each sampler only while its field is null; both clamp at the edges, so edge texels
	 * repeat instead of wrapping.
	 */
	private static void ensureSampler() {
		if (linearSampler == null) {
			linearSampler = RenderSystem.getDevice().createSampler(
				AddressMode.CLAMP_TO_EDGE,
				AddressMode.CLAMP_TO_EDGE,
				FilterMode.LINEAR,
				FilterMode.LINEAR,
				1,
				OptionalDouble.of(0.0)
			);
		}
		if (nearestSampler == null) {
			nearestSampler = RenderSystem.getDevice().createSampler(
				AddressMode.CLAMP_TO_EDGE,
				AddressMode.CLAMP_TO_EDGE,
				FilterMode.NEAREST,
				FilterMode.NEAREST,
				1,
				OptionalDouble.of(0.0)
			);
		}
	}

	/**
	 * FXAA and the bloom prefilter sample scene colour with linear filtering; every other pipeline
	 * samples it point-wise.
	 */
	private static GpuSampler sceneColorSampler(RenderPipeline pipeline) {
		return (pipeline == ShaderPipelines.FXAA || pipeline == ShaderPipelines.BLOOM_PREFILTER)
			? linearSampler
			: nearestSampler;
	}

	/**
	 * Does nothing when there is no shadow data slice. All four cascade slots are bound, and a
	 * cascade without a depth view gets the fallback target's depth view instead.
	 */
	private static void bindWaterShadowResources(RenderPass pass, RenderTarget fallback) {
		DirectionalShadowRenderer shadows = DirectionalShadowRenderer.get();
		if (shadows.shadowDataSlice() == null) {
			return;
		}
		pass.setUniform("SelvilinShadowData", shadows.shadowDataSlice());
		for (int cascade = 0; cascade < 4; cascade++) {
			RenderTarget target = shadows.target(cascade);
			if (target != null && target.getDepthTextureView() != null) {
				pass.bindTexture("SelvilinShadowMap" + cascade, target.getDepthTextureView(), nearestSampler);
			} else {
				pass.bindTexture("SelvilinShadowMap" + cascade, fallback.getDepthTextureView(), nearestSampler);
			}
		}
	}
}
