/*
 * Adds screen-space atmospheric fog and light shafts as a post-process over the rendered scene.
 * beginFrame gathers camera matrices, the sun direction in view space, sky and sun colors, rain
 * level and fog distances into fields. execute then packs those fields into a 224-byte uniform
 * block and runs two fullscreen passes. The first draws shafts into a downscaled target from scene
 * depth, and the second blends scene color, depth and that shaft texture into the output. One
 * lazily created instance owns the uniform buffer, samplers and shaft target until close releases
 * them.
 */
package com.selvilin.shaders.render.atmosphere;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.selvilin.shaders.config.ShaderQualityPreset;
import com.selvilin.shaders.render.ShaderRenderTargets;
import com.selvilin.shaders.render.sky.CustomCelestials;
import com.selvilin.shaders.runtime.ShaderPipelines;
import com.selvilin.shaders.runtime.ShaderRuntime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class AtmosphereRenderer {
	/**
	 * Two 4x4 float matrices (2 × 64 bytes) plus six vec4 rows (6 × 16 bytes) give 128 + 96 = 224.
	 */
	private static final int PARAM_BYTES = 224;
	private static final Vector3f WORLD_UP = new Vector3f(0.0F, 1.0F, 0.0F);
	/**
	 * Created on the first get call and cleared by close, after which get builds a fresh instance
	 * with no GPU resources yet.
	 */
	private static AtmosphereRenderer instance;

	/**
	 * Direct and in native byte order so the float layout written here matches what writeToBuffer
	 * hands to the GPU.
	 */
	private final ByteBuffer upload_buffer = ByteBuffer.allocateDirect(PARAM_BYTES).order(ByteOrder.nativeOrder());
	private final Matrix4f projection = new Matrix4f();
	private final Matrix4f inverse_projection = new Matrix4f();
	private final Matrix4f model_view = new Matrix4f();
	private final Vector3f sun_direction = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f sun_direction_view = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f up_direction_view = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f sky_color = new Vector3f(0.58F, 0.68F, 0.86F);
	private final Vector3f sun_color = new Vector3f(1.0F, 0.86F, 0.62F);
	/**
	 * Scratch vector for the fog color, so the per-frame lerp allocates nothing.
	 */
	private final Vector3f fallback_sky_color = new Vector3f();

	private GpuBuffer params_buffer;
	private GpuBufferSlice params_slice;
	private GpuSampler linear_sampler;
	private GpuSampler nearest_sampler;
	private RenderTarget shaft_target;
	/**
	 * -1 marks "no shaft target"; a computed size is always at least 1, so it never matches by
	 * accident.
	 */
	private int shaft_width = -1;
	private int shaft_height = -1;
	/**
	 * Set only by beginFrame. execute refuses to run until the latest beginFrame call has
	 * completed.
	 */
	private boolean prepared_this_frame;
	private int screen_width = 1;
	private int screen_height = 1;
	private float sun_visibility = 1.0F;
	private float rain_factor;
	private float render_distance_start = 128.0F;
	private float render_distance_end = 192.0F;
	private float sky_fog_end = 192.0F;
	private float environmental_fog_end = 192.0F;

	private AtmosphereRenderer() {
	}

	public static AtmosphereRenderer get() {
		if (instance == null) {
			instance = new AtmosphereRenderer();
		}
		return instance;
	}

	public static boolean isEnabled() {
		return ShaderRuntime.pipelineState().atmosphereEnabled();
	}

	public void beginFrame(
			CameraRenderState camera_render_state,
			LevelRenderState level_render_state,
			Matrix4fc model_view_matrix,
			Vector4f environment_fog_color,
			RenderTarget main_target
	) {
		// Marking the frame unprepared here makes a later execute return false instead of using
		// stale matrices.
		if (!isEnabled() || camera_render_state == null || camera_render_state.projectionMatrix == null) {
			this.prepared_this_frame = false;
			return;
		}

		ensureGpuResources();
		this.projection.set(camera_render_state.projectionMatrix);
		// The inverse is taken on a copy, so projection itself stays as given. Both are uploaded.
		this.inverse_projection.set(this.projection).invert();
		// Preference order: the explicit model-view, then the camera's view rotation, then
		// identity.
		if (model_view_matrix != null) {
			this.model_view.set(model_view_matrix);
		} else if (camera_render_state.viewRotationMatrix != null) {
			this.model_view.set(camera_render_state.viewRotationMatrix);
		} else {
			this.model_view.identity();
		}

		if (main_target != null) {
			this.screen_width = Math.max(1, main_target.width);
			this.screen_height = Math.max(1, main_target.height);
		}

		// Reset every frame so that missing sky state gives the default blue, not last frame's
		// color.
		this.sky_color.set(0.58F, 0.68F, 0.86F);
		if (level_render_state != null && level_render_state.skyRenderState != null) {
			CustomCelestials.setCelestialDirection(level_render_state.skyRenderState.sunAngle, this.sun_direction);
			unpackRgb(level_render_state.skyRenderState.skyColor, this.sky_color);
		} else {
			this.sun_direction.set(0.0F, 1.0F, 0.0F);
		}
		if (environment_fog_color != null) {
			// Moves the sky color 35% toward the fog color, e.g. sky red 0.58 with fog red 0.0
			// becomes 0.58 × 0.65 ≈ 0.377.
			this.sky_color.lerp(this.fallback_sky_color.set(environment_fog_color.x, environment_fog_color.y, environment_fog_color.z), 0.35F);
		}

		// Ramps from 0 at sun height -0.08 to 1 at 0.16; at height 0.04 the value is 0.12 / 0.24 =
		// 0.5.
		this.sun_visibility = clamp01((this.sun_direction.y + 0.08F) / 0.24F);
		// warmth is 1 with the sun at or below 0.05 and 0 at or above 0.52. Full warmth gives a
		// sun color of (1, 0.68, 0.34).
		float warmth = 1.0F - smoothstep(0.05F, 0.52F, this.sun_direction.y);
		this.sun_color.set(1.0F, 0.86F - 0.18F * warmth, 0.62F - 0.28F * warmth);
		// transformDirection ignores translation, so only the camera rotation turns the
		// world-space directions into view space.
		this.model_view.transformDirection(this.sun_direction, this.sun_direction_view).normalize();
		this.model_view.transformDirection(WORLD_UP, this.up_direction_view).normalize();

		float max_distance = 192.0F;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null) {
			// Render distance in chunks times 16 blocks, with a floor of 64, e.g. 12 chunks gives
			// 192.
			max_distance = Math.max(64.0F, minecraft.options.getEffectiveRenderDistance() * 16.0F);
		}
		this.rain_factor = minecraft != null && minecraft.level != null
				? clamp01(minecraft.level.getRainLevel(1.0F))
				: 0.0F;
		// Without fog data, fog begins 96 blocks before the far distance, clamped at 0.
		this.render_distance_start = Math.max(0.0F, max_distance - 96.0F);
		this.render_distance_end = max_distance;
		this.sky_fog_end = max_distance;
		this.environmental_fog_end = max_distance;
		if (camera_render_state.fogData != null) {
			this.render_distance_start = Math.max(0.0F, camera_render_state.fogData.renderDistanceStart);
			// End is kept at least one unit past start, so the fog range is never empty or
			// inverted.
			this.render_distance_end = Math.max(this.render_distance_start + 1.0F, camera_render_state.fogData.renderDistanceEnd);
			this.sky_fog_end = Math.max(1.0F, camera_render_state.fogData.skyEnd);
			this.environmental_fog_end = Math.max(1.0F, camera_render_state.fogData.environmentalEnd);
		}
		this.prepared_this_frame = true;
	}

	/**
	 * Returns true only when both passes were recorded, and false when it skipped.
	 */
	public boolean execute(CommandEncoder command_encoder, RenderTarget source_color_target, RenderTarget output_target, RenderTarget depth_target) {
		if (command_encoder == null || !canExecute(source_color_target, output_target, depth_target)) {
			return false;
		}

		// Does nothing once the buffer exists; this covers an execute call on a freshly rebuilt
		// instance.
		ensureGpuResources();
		// Reallocates the shaft target when the screen size or quality preset changed since the
		// last frame.
		ensureShaftTarget();
		upload(command_encoder);

		// Shaft pass: renders into the low-resolution target with no depth attachment and no
		// clear.
		try (RenderPass render_pass = command_encoder.createRenderPass(
				() -> "Selvilin Atmosphere Shafts",
				this.shaft_target.getColorTextureView(),
				Optional.empty(),
				null,
				OptionalDouble.empty()
		)) {
			render_pass.setPipeline(ShaderPipelines.ATMOSPHERE_SHAFTS);
			RenderSystem.bindDefaultUniforms(render_pass);
			render_pass.bindTexture("SceneDepthSampler", depth_target.getDepthTextureView(), this.nearest_sampler);
			render_pass.setUniform("AtmosphereParams", this.params_slice);
			// Three vertices, one instance, with no vertex buffer bound.
			render_pass.draw(3, 1, 0, 0);
		}

		// Composite pass: reads the shaft texture through the linear sampler, so it is filtered up
		// from its lower resolution.
		try (RenderPass render_pass = command_encoder.createRenderPass(
				() -> "Selvilin Atmosphere Composite",
				output_target.getColorTextureView(),
				Optional.empty(),
				null,
				OptionalDouble.empty()
		)) {
			render_pass.setPipeline(ShaderPipelines.ATMOSPHERE_COMPOSITE);
			RenderSystem.bindDefaultUniforms(render_pass);
			render_pass.bindTexture("SceneColorSampler", source_color_target.getColorTextureView(), this.nearest_sampler);
			render_pass.bindTexture("SceneDepthSampler", depth_target.getDepthTextureView(), this.nearest_sampler);
			render_pass.bindTexture("AtmosphereShaftSampler", this.shaft_target.getColorTextureView(), this.linear_sampler);
			render_pass.setUniform("AtmosphereParams", this.params_slice);
			render_pass.draw(3, 1, 0, 0);
		}

		return true;
	}

	/**
	 * Needs beginFrame to have completed, every target to have its texture, and both pipelines to
	 * be loaded.
	 */
	private boolean canExecute(RenderTarget source_color_target, RenderTarget output_target, RenderTarget depth_target) {
		return this.prepared_this_frame
				&& source_color_target != null
				&& source_color_target.getColorTexture() != null
				&& output_target != null
				&& output_target.getColorTexture() != null
				&& depth_target != null
				&& depth_target.getDepthTexture() != null
				&& ShaderPipelines.ATMOSPHERE_SHAFTS != null
				&& ShaderPipelines.ATMOSPHERE_COMPOSITE != null;
	}

	private void ensureShaftTarget() {
		// LOW renders shafts at quarter resolution and other presets at half, e.g. 1920×1080 gives
		// 480×270 on LOW and 960×540 otherwise.
		int scale = ShaderRuntime.config().atmosphereQualityPreset() == ShaderQualityPreset.LOW ? 4 : 2;
		int width = Math.max(1, this.screen_width / scale);
		int height = Math.max(1, this.screen_height / scale);
		if (this.shaft_target != null && this.shaft_width == width && this.shaft_height == height) {
			return;
		}

		// The old target's buffers are freed before the new allocation, so a resize never leaks
		// GPU memory.
		destroyShaftTarget();
		RenderTargetDescriptor descriptor = ShaderRenderTargets.colorOnly(width, height);
		this.shaft_target = descriptor.allocate();
		descriptor.prepare(this.shaft_target);
		this.shaft_width = width;
		this.shaft_height = height;
	}

	private void destroyShaftTarget() {
		if (this.shaft_target != null) {
			this.shaft_target.destroyBuffers();
			this.shaft_target = null;
		}
		this.shaft_width = -1;
		this.shaft_height = -1;
	}

	private void upload(CommandEncoder command_encoder) {
		ShaderQualityPreset quality = ShaderRuntime.config().atmosphereQualityPreset();
		this.upload_buffer.clear();
		// JOML's get(ByteBuffer) writes at the current position without advancing it, hence the
		// explicit position calls at 64 and 128.
		this.projection.get(this.upload_buffer);
		this.upload_buffer.position(64);
		this.inverse_projection.get(this.upload_buffer);
		this.upload_buffer.position(128);
		putVec4(this.sun_direction_view.x, this.sun_direction_view.y, this.sun_direction_view.z, this.sun_visibility);
		putVec4(this.up_direction_view.x, this.up_direction_view.y, this.up_direction_view.z, this.rain_factor);
		putVec4(this.sky_color.x, this.sky_color.y, this.sky_color.z, fogIntensity(quality));
		putVec4(this.sun_color.x, this.sun_color.y, this.sun_color.z, shaftIntensity(quality));
		// Screen size, sample count and far render distance share one vec4; render_distance_end
		// also appears in the next row.
		putVec4(this.screen_width, this.screen_height, sampleCount(quality), this.render_distance_end);
		putVec4(this.render_distance_start, this.render_distance_end, this.sky_fog_end, this.environmental_fog_end);
		// Rewinding resets the position to 0 and keeps the limit at 224, so the whole block is
		// written to the buffer.
		this.upload_buffer.rewind();
		command_encoder.writeToBuffer(this.params_slice, this.upload_buffer);
	}

	/**
	 * params_buffer doubles as the "already created" flag for the buffer and both samplers.
	 */
	private void ensureGpuResources() {
		if (this.params_buffer != null) {
			return;
		}
		// COPY_DST lets writeToBuffer fill the buffer each frame; UNIFORM lets it be bound as
		// AtmosphereParams.
		this.params_buffer = RenderSystem.getDevice().createBuffer(() -> "selvilin:atmosphere_params", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_UNIFORM, PARAM_BYTES);
		this.params_slice = this.params_buffer.slice();
		this.linear_sampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.of(0.0));
		this.nearest_sampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.of(0.0));
	}

	private void putVec4(float x, float y, float z, float w) {
		this.upload_buffer.putFloat(x);
		this.upload_buffer.putFloat(y);
		this.upload_buffer.putFloat(z);
		this.upload_buffer.putFloat(w);
	}

	/**
	 * Sent in the z slot of the screen-size row; OFF gives 0, and higher presets give 4, 6, 10 or
	 * 16.
	 */
	private static int sampleCount(ShaderQualityPreset quality) {
		return switch (quality) {
			case OFF -> 0;
			case LOW -> 4;
			case MEDIUM -> 6;
			case HIGH -> 10;
			case ULTRA -> 16;
		};
	}

	private static float fogIntensity(ShaderQualityPreset quality) {
		return switch (quality) {
			case OFF -> 0.0F;
			case LOW -> 0.65F;
			case MEDIUM -> 0.85F;
			case HIGH -> 1.05F;
			case ULTRA -> 1.20F;
		};
	}

	private static float shaftIntensity(ShaderQualityPreset quality) {
		return switch (quality) {
			case OFF -> 0.0F;
			case LOW -> 0.18F;
			case MEDIUM -> 0.34F;
			case HIGH -> 0.52F;
			case ULTRA -> 0.68F;
		};
	}

	/**
	 * Reads 8-bit red, green and blue from bits 16–23, 8–15 and 0–7 and ignores the top byte, e.g.
	 * 0x7FA0FF gives (0.498, 0.627, 1.0).
	 */
	private static void unpackRgb(int color, Vector3f target) {
		target.set(
				((color >> 16) & 255) / 255.0F,
				((color >> 8) & 255) / 255.0F,
				(color & 255) / 255.0F
		);
	}

	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}

	/**
	 * Cubic ease between the edges, which must differ to avoid dividing by zero; the midpoint
	 * gives t = 0.5 and a result of 0.5.
	 */
	private static float smoothstep(float edge0, float edge1, float value) {
		float t = clamp01((value - edge0) / (edge1 - edge0));
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Frees every GPU resource of the current instance and drops it, so the next get starts from
	 * scratch.
	 */
	public static void close() {
		if (instance == null) {
			return;
		}
		if (instance.params_buffer != null) {
			instance.params_buffer.close();
		}
		if (instance.linear_sampler != null) {
			instance.linear_sampler.close();
		}
		if (instance.nearest_sampler != null) {
			instance.nearest_sampler.close();
		}
		instance.destroyShaftTarget();
		instance = null;
	}
}
