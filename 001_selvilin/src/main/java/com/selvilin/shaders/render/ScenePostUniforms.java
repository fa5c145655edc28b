/*
 * Collects per-frame camera, sky, weather and screen data in static fields and packs it into one
 * uniform buffer for the post passes. prepare fills the matrices and scalars, falling back to
 * identity matrices, a zero camera position and default sun and fog values when inputs are null.
 * upload then serialises that state on the given encoder, so prepare must come first each frame.
 * The GPU buffer is created on the first upload and reused until close.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ScenePostUniforms {
	/**
	 * Layout: projection at 0, inverse projection at 64, four vec4 rows from 128 to 191, inverse
	 * view rotation at 192, and the camera vec4 at 256, ending at 272.
	 */
	private static final int PARAM_BYTES = 272;
	/**
	 * Fixed yaw of -45 degrees that turns the sun's path away from the X and Z axes; it is used by
	 * setCelestialDirection.
	 */
	private static final float ORBIT_YAW_RADIANS = (float) Math.toRadians(-45.0);
	private static final float ORBIT_YAW_SIN = (float) Math.sin(ORBIT_YAW_RADIANS);
	private static final float ORBIT_YAW_COS = (float) Math.cos(ORBIT_YAW_RADIANS);
	private static final Vector3f WORLD_UP = new Vector3f(0.0f, 1.0f, 0.0f);
	/**
	 * Scratch state shared between prepare and upload; because it is static, one set of values
	 * serves every post pass.
	 */
	private static final Matrix4f projection = new Matrix4f();
	private static final Matrix4f inverseProjection = new Matrix4f();
	private static final Matrix4f modelView = new Matrix4f();
	private static final Matrix4f inverseViewRotation = new Matrix4f();
	private static final Vector3f sunDirection = new Vector3f(0.0f, 1.0f, 0.0f);
	private static final Vector3f sunDirectionView = new Vector3f(0.0f, 1.0f, 0.0f);
	private static final Vector3f upDirectionView = new Vector3f(0.0f, 1.0f, 0.0f);
	private static final Vector3f fogColor = new Vector3f(0.58f, 0.68f, 0.86f);
	private static final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(PARAM_BYTES).order(ByteOrder.nativeOrder());

	private static GpuBuffer paramsBuffer;
	private static GpuBufferSlice paramsSlice;
	private static int screenWidth = 1;
	private static int screenHeight = 1;
	private static float sunVisibility = 1.0f;
	private static float rainFactor = 0.0f;
	private static float fogIntensity = 0.65f;
	private static float timeSeconds = 0.0f;
	private static float cameraX = 0.0f;
	private static float cameraY = 0.0f;
	private static float cameraZ = 0.0f;
	private static float cameraUnderwater = 0.0f;

	private ScenePostUniforms() {
	}

	public static void prepare(
		CameraRenderState cameraState,
		LevelRenderState levelRenderState,
		Matrix4fc modelViewMatrix,
		Vector4f fallbackFogColor,
		RenderTarget mainTarget,
		DeltaTracker deltaTracker
	) {
		if (cameraState != null && cameraState.projectionMatrix != null) {
			projection.set(cameraState.projectionMatrix);
			inverseProjection.set(projection).invert();
		} else {
			projection.identity();
			inverseProjection.identity();
		}

		if (modelViewMatrix != null) {
			modelView.set(modelViewMatrix);
		} else if (cameraState != null && cameraState.viewRotationMatrix != null) {
			modelView.set(cameraState.viewRotationMatrix);
		} else {
			modelView.identity();
		}

		// Inverse of the rotation alone, taken from the camera's view rotation when present,
		// otherwise from whatever modelView now holds.
		if (cameraState != null && cameraState.viewRotationMatrix != null) {
			inverseViewRotation.set(cameraState.viewRotationMatrix).invert();
		} else {
			inverseViewRotation.set(modelView).invert();
		}

		if (cameraState != null && cameraState.pos != null) {
			Vec3 pos = cameraState.pos;
			cameraX = (float) pos.x;
			cameraY = (float) pos.y;
			cameraZ = (float) pos.z;
		} else {
			cameraX = 0.0f;
			cameraY = 0.0f;
			cameraZ = 0.0f;
		}

		// A null target keeps the previous screen size instead of resetting it.
		if (mainTarget != null) {
			screenWidth = Math.max(1, mainTarget.width);
			screenHeight = Math.max(1, mainTarget.height);
		}

		SkyRenderState sky = levelRenderState == null ? null : levelRenderState.skyRenderState;
		if (sky != null) {
			setCelestialDirection(sky.sunAngle, sunDirection);
			unpackRgb(sky.skyColor, fogColor);
		} else {
			sunDirection.set(0.0f, 1.0f, 0.0f);
			fogColor.set(0.58f, 0.68f, 0.86f);
		}
		// Blends 35% toward the fallback, e.g. sky (0.6, 0.7, 0.9) with fallback (0.2, 0.2, 0.2)
		// gives (0.46, 0.525, 0.655).
		if (fallbackFogColor != null) {
			fogColor.lerp(new Vector3f(fallbackFogColor.x, fallbackFogColor.y, fallbackFogColor.z), 0.35f);
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.level != null) {
			rainFactor = clamp01(minecraft.level.getRainLevel(1.0f));
			float partialTick = deltaTracker == null ? 0.0f : deltaTracker.getGameTimeDeltaPartialTick(false);
			// Game time wraps every 24000 ticks at 20 ticks per second, so the value stays below
			// 1200; e.g. tick 24010 with partial tick 0.5 gives 10.5 / 20 = 0.525.
			timeSeconds = (minecraft.level.getGameTime() % 24000L + partialTick) / 20.0f;
			Camera camera = minecraft.gameRenderer == null ? null : minecraft.gameRenderer.mainCamera();
			cameraUnderwater = camera != null && camera.getFluidInCamera() == FogType.WATER ? 1.0f : 0.0f;
		} else {
			rainFactor = 0.0f;
			timeSeconds = 0.0f;
			cameraUnderwater = 0.0f;
		}
		// Ramps from 0 at sun height -0.08 to 1 at 0.16, then rain removes up to 68%; e.g. sun y
		// 0.04 with rain 0.5 gives 0.5 * 0.66 = 0.33.
		sunVisibility = clamp01((sunDirection.y + 0.08f) / 0.24f) * (1.0f - rainFactor * 0.68f);
		// transformDirection ignores translation, so only modelView's rotation and scale reach
		// these view-space vectors.
		modelView.transformDirection(sunDirection, sunDirectionView).normalize();
		modelView.transformDirection(WORLD_UP, upDirectionView).normalize();
		// Only the presence of fog data matters here, not its contents.
		fogIntensity = cameraState != null && cameraState.fogData != null ? 0.85f : 0.55f;
	}

	public static GpuBufferSlice upload(CommandEncoder encoder) {
		ensureBuffer();
		uploadBuffer.clear();
		projection.get(uploadBuffer);
		// JOML's get(ByteBuffer) writes at the current position without advancing it, so each
		// matrix write is followed by an explicit jump.
		uploadBuffer.position(64);
		inverseProjection.get(uploadBuffer);
		uploadBuffer.position(128);
		putVec4(sunDirectionView.x, sunDirectionView.y, sunDirectionView.z, sunVisibility);
		putVec4(upDirectionView.x, upDirectionView.y, upDirectionView.z, rainFactor);
		// Screen size in pixels, time in seconds, and zero in the last component.
		putVec4(screenWidth, screenHeight, timeSeconds, 0.0f);
		putVec4(fogColor.x, fogColor.y, fogColor.z, fogIntensity);
		inverseViewRotation.get(uploadBuffer);
		uploadBuffer.position(256);
		putVec4(cameraX, cameraY, cameraZ, cameraUnderwater);
		// Rewinding keeps the limit at capacity, so all 272 bytes reach the buffer.
		uploadBuffer.rewind();
		encoder.writeToBuffer(paramsSlice, uploadBuffer);
		return paramsSlice;
	}

	public static void close() {
		if (paramsBuffer != null) {
			paramsBuffer.close();
			paramsBuffer = null;
			paramsSlice = null;
		}
	}

	private static void ensureBuffer() {
		if (paramsBuffer != null) {
			return;
		}
		paramsBuffer = RenderSystem.getDevice().createBuffer(
			() -> "selvilin:scene_post_params",
			GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
			PARAM_BYTES
		);
		paramsSlice = paramsBuffer.slice();
	}

	/**
	 * Angle 0 points straight up (0, 1, 0); at pi/2 the direction lies flat at about (-0.707, 0,
	 * 0.707) because of the yaw.
	 */
	private static void setCelestialDirection(float angle, Vector3f out) {
		float horizontal = (float) Math.sin(angle);
		out.set(horizontal * ORBIT_YAW_SIN, (float) Math.cos(angle), horizontal * ORBIT_YAW_COS);
	}

	/**
	 * Reads 0xRRGGBB and ignores any top byte; e.g. 0x80FF40 becomes (0.502, 1.0, 0.251).
	 */
	private static void unpackRgb(int packedRgb, Vector3f out) {
		out.set(
			((packedRgb >> 16) & 0xff) / 255.0f,
			((packedRgb >> 8) & 0xff) / 255.0f,
			(packedRgb & 0xff) / 255.0f
		);
	}

	private static void putVec4(float x, float y, float z, float w) {
		uploadBuffer.putFloat(x);
		uploadBuffer.putFloat(y);
		uploadBuffer.putFloat(z);
		uploadBuffer.putFloat(w);
	}

	private static float clamp01(float value) {
		return Math.max(0.0f, Math.min(1.0f, value));
	}
}
