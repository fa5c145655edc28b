/*
 * Runs full-screen post-processing passes that read a source color target and the scene depth,
 * then write into a target's color. FXAA, bloom, atmosphere and clouds share one single-pass path.
 * Ambient occlusion and water first trace into a private reduced-resolution target, then composite
 * that result with the source into the output. Each entry point returns false without drawing when
 * its pipeline is null or a required texture view is missing, so the caller can skip that effect.
 * Samplers and reduced targets are static, made on first use, and kept until close() or the
 * matching release method.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.selvilin.shaders.render.water.WaterSceneCapture;
import com.selvilin.shaders.runtime.ShaderPipelines;
import com.selvilin.shaders.runtime.ShaderRuntime;

import java.util.Optional;
import java.util.OptionalDouble;

public final class FullscreenPostRenderer {
	private static GpuSampler linearSampler;
	private static GpuSampler nearestSampler;
	/**
	 * Reduced-resolution intermediates. Each is reallocated only when the size computed from its
	 * quality preset changes.
	 */
	private static RenderTarget aoTarget;
	private static RenderTarget waterTraceTarget;
	/**
	 * -1 never matches a computed size, which is at least 1, so a reset forces the next ensure
	 * call to allocate.
	 */
	private static int aoWidth = -1;
	private static int aoHeight = -1;
	private static int waterWidth = -1;
	private static int waterHeight = -1;

	private FullscreenPostRenderer() {
	}

	/**
	 * Returns false when the FXAA pipeline is null. Otherwise the result of apply() is returned.
	 */
	public static boolean applyFxaa(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		if (ShaderPipelines.FXAA == null) {
			return false;
		}
		return apply(commandEncoder, "Selvilin FXAA", ShaderPipelines.FXAA, source, target, sceneTarget);
	}

	public static boolean applyBloom(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		if (ShaderPipelines.BLOOM_PREFILTER == null) {
			return false;
		}
		return apply(commandEncoder, "Selvilin Bloom", ShaderPipelines.BLOOM_PREFILTER, source, target, sceneTarget);
	}

	/**
	 * Needs both AO pipelines and all three views, unlike apply(), which accepts a missing scene
	 * depth.
	 */
	public static boolean applyAmbientOcclusion(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		if (ShaderPipelines.AO_APPLY == null || ShaderPipelines.AO_COMPOSITE == null || !validTargets(source, target, sceneTarget)) {
			return false;
		}
		ensureSampler();
		// Trace-resolution divisor per preset: LOW traces at a quarter of each dimension, MEDIUM
		// and HIGH at half, and ULTRA at full. OFF also maps to 1 if this code is reached.
		int divisor = switch (ShaderRuntime.config().aoQualityPreset()) {
			case OFF -> 1;
			case LOW -> 4;
			case MEDIUM, HIGH -> 2;
			case ULTRA -> 1;
		};
		// Clamped to 1 so a small scene never gives a zero size. For example, 1920x1080 at LOW
		// gives 480x270, and a scene 3 pixels wide gives 1 rather than 0.
		int width = Math.max(1, sceneTarget.width / divisor);
		int height = Math.max(1, sceneTarget.height / divisor);
		ensureAoTarget(width, height);
		// Bound only in the trace pass below; the composite pass does not set it.
		GpuBufferSlice sceneParams = ScenePostUniforms.upload(commandEncoder);

		// First pass: writes occlusion into aoTarget from scene depth alone, with no depth
		// attachment and no clear.
		try (RenderPass pass = commandEncoder.createRenderPass(() -> "Selvilin AO Trace", aoTarget.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(ShaderPipelines.AO_APPLY);
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture("SceneDepthSampler", sceneTarget.getDepthTextureView(), nearestSampler);
			pass.setUniform("SelvilinSceneParams", sceneParams);
			// Three vertices, one instance, with no vertex buffer bound here.
			pass.draw(3, 1, 0, 0);
		}
		// Second pass: samples the source color, the scene depth and aoTarget, so it must come
		// after the trace pass. It writes the result into target.
		try (RenderPass pass = commandEncoder.createRenderPass(() -> "Selvilin AO Composite", target.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(ShaderPipelines.AO_COMPOSITE);
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture("SceneColorSampler", source.getColorTextureView(), nearestSampler);
			pass.bindTexture("SceneDepthSampler", sceneTarget.getDepthTextureView(), nearestSampler);
			// Linear filtering blends the reduced-resolution AO as it is stretched over the
			// full-size target.
			pass.bindTexture("AoSampler", aoTarget.getColorTextureView(), linearSampler);
			pass.draw(3, 1, 0, 0);
		}
		return true;
	}

	public static boolean applyAtmosphere(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		if (ShaderPipelines.ATMOSPHERE_COMPOSITE == null) {
			return false;
		}
		return apply(commandEncoder, "Selvilin Atmosphere", ShaderPipelines.ATMOSPHERE_COMPOSITE, source, target, sceneTarget);
	}

	public static boolean applyClouds(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		if (ShaderPipelines.CLOUDS_COMPOSITE == null) {
			return false;
		}
		return apply(commandEncoder, "Selvilin Clouds", ShaderPipelines.CLOUDS_COMPOSITE, source, target, sceneTarget);
	}

	/**
	 * Also needs this frame's water capture, because both passes sample its color and depth.
	 */
	public static boolean applyWaterComposite(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		if (ShaderPipelines.WATER_TRACE == null
				|| ShaderPipelines.WATER_COMPOSITE == null
				|| !WaterSceneCapture.hasCaptureThisFrame()
				|| !validTargets(source, target, sceneTarget)) {
			return false;
		}
		ensureSampler();
		// Water uses different divisors from AO: LOW and MEDIUM trace at a quarter, HIGH at half,
		// and ULTRA at full.
		int divisor = switch (ShaderRuntime.config().waterQualityPreset()) {
			case OFF -> 1;
			case LOW, MEDIUM -> 4;
			case HIGH -> 2;
			case ULTRA -> 1;
		};
		int width = Math.max(1, sceneTarget.width / divisor);
		int height = Math.max(1, sceneTarget.height / divisor);
		// For example, a 2560x1440 scene at HIGH gives a 1280x720 trace target.
		ensureWaterTarget(width, height);
		GpuBufferSlice sceneParams = ScenePostUniforms.upload(commandEncoder);

		// The trace pass writes waterTraceTarget. The composite below samples it, so these two
		// passes must stay in this order.
		try (RenderPass pass = commandEncoder.createRenderPass(() -> "Selvilin Water Trace", waterTraceTarget.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(ShaderPipelines.WATER_TRACE);
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture("SceneColorSampler", source.getColorTextureView(), nearestSampler);
			pass.bindTexture("SceneDepthSampler", sceneTarget.getDepthTextureView(), nearestSampler);
			pass.bindTexture("WaterSceneColorSampler", WaterSceneCapture.colorTextureView(), linearSampler);
			pass.bindTexture("WaterSceneDepthSampler", WaterSceneCapture.depthTextureView(), nearestSampler);
			pass.setUniform("SelvilinSceneParams", sceneParams);
			pass.draw(3, 1, 0, 0);
		}
		// The composite binds the same inputs as the trace, plus the trace result, and writes into
		// target. It reuses the same uploaded scene parameters.
		try (RenderPass pass = commandEncoder.createRenderPass(() -> "Selvilin Water Composite", target.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(ShaderPipelines.WATER_COMPOSITE);
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture("SceneColorSampler", source.getColorTextureView(), nearestSampler);
			pass.bindTexture("SceneDepthSampler", sceneTarget.getDepthTextureView(), nearestSampler);
			pass.bindTexture("WaterSceneColorSampler", WaterSceneCapture.colorTextureView(), linearSampler);
			pass.bindTexture("WaterSceneDepthSampler", WaterSceneCapture.depthTextureView(), nearestSampler);
			pass.bindTexture("WaterTraceSampler", waterTraceTarget.getColorTextureView(), linearSampler);
			pass.setUniform("SelvilinSceneParams", sceneParams);
			pass.draw(3, 1, 0, 0);
		}
		return true;
	}

	/**
	 * Frees both reduced targets and both samplers. The ensure methods recreate any of them on the
	 * next pass that needs it.
	 */
	public static void close() {
		destroyReducedTargets();
		if (linearSampler != null) {
			linearSampler.close();
			linearSampler = null;
		}
		if (nearestSampler != null) {
			nearestSampler.close();
			nearestSampler = null;
		}
	}

	/**
	 * Frees only the AO target and resets its size, so the next AO pass reallocates it. The water
	 * target and samplers are kept.
	 */
	public static void releaseAmbientOcclusionTarget() {
		if (aoTarget != null) {
			aoTarget.destroyBuffers();
			aoTarget = null;
		}
		aoWidth = -1;
		aoHeight = -1;
	}

	public static void releaseWaterTarget() {
		if (waterTraceTarget != null) {
			waterTraceTarget.destroyBuffers();
			waterTraceTarget = null;
		}
		waterWidth = -1;
		waterHeight = -1;
	}

	/**
	 * Checks that source and target have color and sceneTarget has depth, which are the views both
	 * two-pass effects sample.
	 */
	private static boolean validTargets(RenderTarget source, RenderTarget target, RenderTarget sceneTarget) {
		return source != null
				&& source.getColorTextureView() != null
				&& target != null
				&& target.getColorTextureView() != null
				&& sceneTarget != null
				&& sceneTarget.getDepthTextureView() != null;
	}

	/**
	 * Reuses the target when the size matches. For example, resizing from 1920 to 1280 wide at
	 * MEDIUM changes 960 to 640, so the old buffers are destroyed and a new target is allocated.
	 */
	private static void ensureAoTarget(int width, int height) {
		if (aoTarget != null && aoWidth == width && aoHeight == height) {
			return;
		}
		if (aoTarget != null) {
			aoTarget.destroyBuffers();
		}
		// A color-only target from the shared descriptor helper, allocated and then prepared
		// before it is written.
		RenderTargetDescriptor descriptor = ShaderRenderTargets.colorOnly(width, height);
		aoTarget = descriptor.allocate();
		descriptor.prepare(aoTarget);
		aoWidth = width;
		aoHeight = height;
	}

	private static void ensureWaterTarget(int width, int height) {
		if (waterTraceTarget != null && waterWidth == width && waterHeight == height) {
			return;
		}
		if (waterTraceTarget != null) {
			waterTraceTarget.destroyBuffers();
		}
		RenderTargetDescriptor descriptor = ShaderRenderTargets.colorOnly(width, height);
		waterTraceTarget = descriptor.allocate();
		descriptor.prepare(waterTraceTarget);
		waterWidth = width;
		waterHeight = height;
	}

	private static void destroyReducedTargets() {
		releaseAmbientOcclusionTarget();
		releaseWaterTarget();
	}

	/**
	 * Shared single-pass path: one render pass that reads source color, plus scene depth when
	 * present, and writes target color.
	 */
	private static boolean apply(
			CommandEncoder commandEncoder,
			String label,
			RenderPipeline pipeline,
			RenderTarget source,
			RenderTarget target,
			RenderTarget sceneTarget
	) {
		// Only the source and target color views are required; sceneTarget may be null.
		if (source == null || target == null || source.getColorTextureView() == null || target.getColorTextureView() == null) {
			return false;
		}
		// Both samplers must exist before sceneColorSampler() or the depth binds read them.
		ensureSampler();
		GpuBufferSlice sceneParams = ScenePostUniforms.upload(commandEncoder);
		try (RenderPass pass = commandEncoder.createRenderPass(() -> label, target.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture("SceneColorSampler", source.getColorTextureView(), sceneColorSampler(pipeline));
			// Without a scene depth view, the source color is bound under the depth name instead,
			// so the pipeline's depth sampler still has a texture.
			if (sceneTarget != null && sceneTarget.getDepthTextureView() != null) {
				pass.bindTexture("SceneDepthSampler", sceneTarget.getDepthTextureView(), nearestSampler);
			} else {
				pass.bindTexture("SceneDepthSampler", source.getColorTextureView(), linearSampler);
			}
			pass.setUniform("SelvilinSceneParams", sceneParams);
			pass.draw(3, 1, 0, 0);
		}
		return true;
	}

	/**
	 * Creates whichever sampler is missing and keeps existing ones. Both are clamped to edge on
	 * both axes; one filters linearly, the other uses nearest.
	 */
	private static void ensureSampler() {
		if (linearSampler == null) {
			linearSampler = RenderSystem.getDevice()
					.createSampler(
							AddressMode.CLAMP_TO_EDGE,
							AddressMode.CLAMP_TO_EDGE,
							FilterMode.LINEAR,
							FilterMode.LINEAR,
							1,
							OptionalDouble.of(0.0)
					);
		}
		if (nearestSampler == null) {
			nearestSampler = RenderSystem.getDevice()
					.createSampler(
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
	 * FXAA and the bloom prefilter read scene color with linear filtering. Every other pipeline
	 * passed to apply() uses nearest.
	 */
	private static GpuSampler sceneColorSampler(RenderPipeline pipeline) {
		return pipeline == ShaderPipelines.FXAA || pipeline == ShaderPipelines.BLOOM_PREFILTER
				? linearSampler
				: nearestSampler;
	}
}
