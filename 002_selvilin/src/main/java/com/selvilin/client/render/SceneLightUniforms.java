/*
 * Builds a 128-byte uniform block that describes a light held in the player's hand, a sky light
 * tint, the fade range of the nearest shadow cascade and a held-light shadow matrix, and writes it
 * to one lazily created GPU buffer. Each frame, beginFrame resets the shared static state and
 * fills it from the player's two hands and the level render state. setHeldLightShadowProjection
 * may then add a matrix. upload or ensureUploaded packs and writes the block once, and writes it
 * again only after something clears the uploaded flag. close frees the buffer and resets
 * everything; the next getSlice or upload creates a new buffer.
 */
package com.selvilin.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.client.render.shadow.ShadowRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class SceneLightUniforms {
	/**
	 * The layout is four 16-byte rows: position and radius, color and strength, sky color and a
	 * constant 1, then cascade end, fade start, shadow flag and padding. A 4x4 float matrix of 64
	 * bytes follows, giving 128 bytes.
	 */
	private static final int SCENE_LIGHT_UNIFORM_BYTES = 128;
	/**
	 * This one direct, native-order buffer is reused by every pack, so two packs must not overlap.
	 */
	private static final ByteBuffer SCENE_LIGHT_UPLOAD_BUFFER = ByteBuffer.allocateDirect(SCENE_LIGHT_UNIFORM_BYTES).order(ByteOrder.nativeOrder());
	private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
	private static final Vec3 NO_LIGHT_COLOR = new Vec3(0.0, 0.0, 0.0);
	private static final Vec3 DEFAULT_SKY_LIGHT_COLOR = new Vec3(0.72, 0.78, 0.88);
	private static final Vec3 DEFAULT_HELD_LIGHT_DIRECTION = new Vec3(0.0, 0.0, -1.0);
	private static final float DEFAULT_CASCADE0_RECEIVER_END_DISTANCE = 48.0F;
	private static final float HELD_LIGHT_CASCADE0_FADE_RATIO = 0.82F;
	private static final float MIN_HELD_LIGHT_CASCADE0_FADE_WIDTH = 8.0F;
	private static GpuBuffer sceneLightUniformBuffer;
	private static GpuBufferSlice sceneLightUniformSlice;
	private static Vec3 preparedHeldLightPos = Vec3.ZERO;
	private static Vec3 preparedHeldLightColor = NO_LIGHT_COLOR;
	private static float preparedHeldLightRadius;
	private static float preparedHeldLightStrength;
	private static Vec3 preparedHeldLightDirection = DEFAULT_HELD_LIGHT_DIRECTION;
	private static Vec3 preparedAtmosphericSkyLightColor = DEFAULT_SKY_LIGHT_COLOR;
	private static float preparedHeldLightCascade0End = DEFAULT_CASCADE0_RECEIVER_END_DISTANCE;
	/**
	 * This matches setPreparedCascade0Range for the default: 48 * 0.82 = 39.36, and 48 - max(8, 48
	 * * 0.18 = 8.64) = 39.36.
	 */
	private static float preparedHeldLightCascade0FadeStart = DEFAULT_CASCADE0_RECEIVER_END_DISTANCE * HELD_LIGHT_CASCADE0_FADE_RATIO;
	private static final Matrix4f preparedHeldLightShadowProjView = new Matrix4f();
	private static boolean preparedHeldLightShadowActive;
	/**
	 * Only close sets this back to false, so upload's fallback clear runs only before the first
	 * beginFrame or after close.
	 */
	private static boolean preparedThisFrame;
	private static boolean uploadedThisFrame;

	private SceneLightUniforms() {
	}

	/**
	 * USAGE_COPY_DST is what lets upload fill the buffer through writeToBuffer; the slice covers
	 * the whole buffer.
	 */
	private static void ensureGpuResources() {
		if (sceneLightUniformBuffer != null) {
			return;
		}
		sceneLightUniformBuffer = RenderSystem.getDevice().createBuffer(
			() -> "selvilin:scene_light_uniforms",
			GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
			SCENE_LIGHT_UNIFORM_BYTES
		);
		sceneLightUniformSlice = sceneLightUniformBuffer.slice();
	}

	/**
	 * A zero radius and zero strength make hasPreparedHeldLight false. The frame flags are left as
	 * they are.
	 */
	private static void clearPreparedLight() {
		preparedHeldLightPos = Vec3.ZERO;
		preparedHeldLightColor = NO_LIGHT_COLOR;
		preparedHeldLightRadius = 0.0F;
		preparedHeldLightStrength = 0.0F;
		preparedHeldLightDirection = DEFAULT_HELD_LIGHT_DIRECTION;
		preparedAtmosphericSkyLightColor = DEFAULT_SKY_LIGHT_COLOR;
		setPreparedCascade0Range(DEFAULT_CASCADE0_RECEIVER_END_DISTANCE);
		preparedHeldLightShadowProjView.identity();
		preparedHeldLightShadowActive = false;
	}

	/**
	 * A non-positive entity shadow distance falls back to 48.
	 */
	private static float resolveHeldLightCascade0EndDistance() {
		float configuredCascade0End = ShadowRenderer.getEntityShadowDistance();
		if (configuredCascade0End > 0.0F) {
			return configuredCascade0End;
		}
		return DEFAULT_CASCADE0_RECEIVER_END_DISTANCE;
	}

	/**
	 * The end is clamped to at least 1 and the fade is at least 8 wide. For example, end 20 gives
	 * width max(8, 3.6) = 8 and start 12, while end 5 gives start max(0, -3) = 0.
	 */
	private static void setPreparedCascade0Range(float cascade0ReceiverEndDistance) {
		preparedHeldLightCascade0End = Math.max(1.0F, cascade0ReceiverEndDistance);
		float fadeWidth = Math.max(MIN_HELD_LIGHT_CASCADE0_FADE_WIDTH, preparedHeldLightCascade0End * 0.18F);
		preparedHeldLightCascade0FadeStart = Math.max(0.0F, preparedHeldLightCascade0End - fadeWidth);
	}

	/**
	 * Reads bits 16-23, 8-15 and 0-7 as red, green and blue in 0..1. For example, 0xFF8040 gives
	 * (1.0, about 0.502, about 0.251).
	 */
	private static Vec3 unpackRgb(int packedColor) {
		double red = ((packedColor >> 16) & 0xFF) / 255.0;
		double green = ((packedColor >> 8) & 0xFF) / 255.0;
		double blue = (packedColor & 0xFF) / 255.0;
		return new Vec3(red, green, blue);
	}

	private static float unpackAlpha(int packedColor) {
		return ((packedColor >> 24) & 0xFF) / 255.0F;
	}

	/**
	 * The alpha byte of the sunrise color sets the twilight weight, scaled by 0.45. With full
	 * alpha the result is 55% sky color plus 45% twilight color, and with zero alpha it is the
	 * plain sky color.
	 */
	private static Vec3 prepareAtmosphericSkyLight(LevelRenderState levelRenderState) {
		if (levelRenderState == null || levelRenderState.skyRenderState == null) {
			return DEFAULT_SKY_LIGHT_COLOR;
		}

		Vec3 baseSkyColor = unpackRgb(levelRenderState.skyRenderState.skyColor);
		int sunriseAndSunsetColor = levelRenderState.skyRenderState.sunriseAndSunsetColor;
		float twilightBlend = unpackAlpha(sunriseAndSunsetColor);
		if (twilightBlend <= 0.0F) {
			return baseSkyColor;
		}

		Vec3 twilightColor = unpackRgb(sunriseAndSunsetColor);
		double baseWeight = 1.0 - twilightBlend * 0.45;
		double twilightWeight = twilightBlend * 0.45;
		return baseSkyColor.scale(baseWeight).add(twilightColor.scale(twilightWeight));
	}

	/**
	 * A tie goes to the main hand, because the off hand wins only with a strictly greater
	 * intensity.
	 */
	private static HeldLightCandidate pickHeldLight(LocalPlayer player) {
		HeldLightCandidate main = describeHeldLight(player.getMainHandItem(), InteractionHand.MAIN_HAND);
		HeldLightCandidate off = describeHeldLight(player.getOffhandItem(), InteractionHand.OFF_HAND);
		if (main == null) {
			return off;
		}
		if (off == null) {
			return main;
		}
		return off.intensity() > main.intensity() ? off : main;
	}

	/**
	 * A fixed list of items is checked first. Any other item uses the default light emission of
	 * its block, so items without a block (AIR) and non-emitting blocks return null. Intensity is
	 * emission / 15, so lava gives 1.0 and glow berries give 0.4.
	 */
	private static HeldLightCandidate describeHeldLight(ItemStack stack, InteractionHand hand) {
		if (stack.isEmpty()) {
			return null;
		}

		Item item = stack.getItem();
		int emission = 0;
		Vec3 color = NO_LIGHT_COLOR;

		if (item == Items.LAVA_BUCKET) {
			emission = 15;
			color = new Vec3(1.0, 0.56, 0.24);
		} else if (item == Items.BLAZE_ROD) {
			emission = 10;
			color = new Vec3(1.0, 0.74, 0.34);
		} else if (item == Items.MAGMA_CREAM) {
			emission = 8;
			color = new Vec3(1.0, 0.48, 0.22);
		} else if (item == Items.GLOWSTONE_DUST) {
			emission = 7;
			color = new Vec3(1.0, 0.86, 0.55);
		} else if (item == Items.GLOW_BERRIES) {
			emission = 6;
			color = new Vec3(0.92, 0.96, 0.62);
		} else {
			Block block = Block.byItem(item);
			if (block != Blocks.AIR) {
				emission = block.defaultBlockState().getLightEmission();
				color = colorForBlock(block);
			}
		}

		if (emission <= 0) {
			return null;
		}
		return new HeldLightCandidate(hand, emission / 15.0F, color);
	}

	/**
	 * The hand passed here does not change whether the result is null.
	 */
	public static boolean isEmissiveHeldItem(ItemStack stack) {
		return describeHeldLight(stack, InteractionHand.MAIN_HAND) != null;
	}

	private static Vec3 colorForBlock(Block block) {
		if (block == Blocks.SOUL_TORCH || block == Blocks.SOUL_WALL_TORCH
			|| block == Blocks.SOUL_LANTERN || block == Blocks.SOUL_CAMPFIRE) {
			return new Vec3(0.46, 0.82, 1.0);
		}
		if (block == Blocks.REDSTONE_TORCH || block == Blocks.REDSTONE_WALL_TORCH) {
			return new Vec3(1.0, 0.34, 0.26);
		}
		if (block == Blocks.SEA_LANTERN || block == Blocks.END_ROD || block == Blocks.BEACON) {
			return new Vec3(0.8, 0.94, 1.0);
		}
		if (block == Blocks.LAVA || block == Blocks.LAVA_CAULDRON || block == Blocks.MAGMA_BLOCK) {
			return new Vec3(1.0, 0.56, 0.24);
		}
		if (block == Blocks.SHROOMLIGHT) {
			return new Vec3(1.0, 0.78, 0.54);
		}
		// This warm default covers every emissive block not listed above.
		return new Vec3(1.0, 0.84, 0.64);
	}

	/**
	 * Returns +1 for the right side and -1 for the left. With a right main arm, the main hand
	 * gives +1 and the off hand gives -1.
	 */
	private static float handSideSign(LocalPlayer player, InteractionHand hand) {
		boolean mainHandIsRight = player.getMainArm() == HumanoidArm.RIGHT;
		if (hand == InteractionHand.MAIN_HAND) {
			return mainHandIsRight ? 1.0F : -1.0F;
		}
		return mainHandIsRight ? -1.0F : 1.0F;
	}

	/**
	 * Places the light 0.34 forward, 0.24 toward the holding side and 0.18 below the eyes. When
	 * the view is almost straight up or down, forward × up is nearly zero, so +X is used as the
	 * side axis.
	 */
	private static Vec3 computeHeldLightPosition(LocalPlayer player, InteractionHand hand) {
		Vec3 eyePos = player.getEyePosition();
		Vec3 forward = player.getViewVector(1.0F);
		Vec3 right = forward.cross(WORLD_UP);
		if (right.lengthSqr() < 1.0E-6) {
			right = new Vec3(1.0, 0.0, 0.0);
		} else {
			right = right.normalize();
		}

		double handOffset = 0.24 * handSideSign(player, hand);
		return eyePos
			.add(forward.scale(0.34))
			.add(right.scale(handOffset))
			.add(0.0, -0.18, 0.0);
	}

	/**
	 * The write order must match the layout above. Matrix4f.get(ByteBuffer) writes at the current
	 * position, which is 64 after the 16 floats, and does not move it. rewind then lets
	 * writeToBuffer read bytes 0..127.
	 */
	private static void packSceneLightUniform() {
		SCENE_LIGHT_UPLOAD_BUFFER.clear();
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedHeldLightPos.x);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedHeldLightPos.y);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedHeldLightPos.z);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(preparedHeldLightRadius);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedHeldLightColor.x);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedHeldLightColor.y);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedHeldLightColor.z);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(preparedHeldLightStrength);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedAtmosphericSkyLightColor.x);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedAtmosphericSkyLightColor.y);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat((float) preparedAtmosphericSkyLightColor.z);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(1.0F);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(preparedHeldLightCascade0End);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(preparedHeldLightCascade0FadeStart);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(preparedHeldLightShadowActive ? 1.0F : 0.0F);
		SCENE_LIGHT_UPLOAD_BUFFER.putFloat(0.0F);
		preparedHeldLightShadowProjView.get(SCENE_LIGHT_UPLOAD_BUFFER);
		SCENE_LIGHT_UPLOAD_BUFFER.rewind();
	}

	/**
	 * Clearing first means every early return below leaves no held light, while the sky tint and
	 * cascade range are still set. It also drops any shadow matrix, so
	 * setHeldLightShadowProjection must be called after this method.
	 */
	public static void beginFrame(LevelRenderState levelRenderState) {
		clearPreparedLight();
		preparedThisFrame = true;
		uploadedThisFrame = false;
		preparedAtmosphericSkyLightColor = prepareAtmosphericSkyLight(levelRenderState);
		setPreparedCascade0Range(resolveHeldLightCascade0EndDistance());

		if (levelRenderState == null || levelRenderState.cameraRenderState == null) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null || minecraft.level == null) {
			return;
		}

		HeldLightCandidate heldLight = pickHeldLight(player);
		if (heldLight == null) {
			return;
		}

		Vec3 lightWorldPos = computeHeldLightPosition(player, heldLight.hand());
		Vec3 cameraPos = levelRenderState.cameraRenderState.pos;
		Vec3 heldLightDirection = player.getViewVector(1.0F);

		// The position is stored relative to the camera position in the render state.
		preparedHeldLightPos = lightWorldPos.subtract(cameraPos);
		preparedHeldLightColor = heldLight.color();
		// For example, a lava bucket (intensity 1) gives radius 8 and strength 0.35, and glow
		// berries (0.4) give radius 6.2 and strength 0.32.
		preparedHeldLightRadius = 5.0F + heldLight.intensity() * 3.0F;
		preparedHeldLightStrength = 0.30F + heldLight.intensity() * 0.05F;
		preparedHeldLightDirection = heldLightDirection.lengthSqr() < 1.0E-6 ? DEFAULT_HELD_LIGHT_DIRECTION : heldLightDirection.normalize();
	}

	public static boolean hasPreparedHeldLight() {
		return preparedHeldLightRadius > 0.0F && preparedHeldLightStrength > 0.0F;
	}

	public static Vec3 getPreparedHeldLightPosition() {
		return preparedHeldLightPos;
	}

	public static Vec3 getPreparedHeldLightDirection() {
		return preparedHeldLightDirection;
	}

	public static float getPreparedHeldLightRadius() {
		return preparedHeldLightRadius;
	}

	/**
	 * A null matrix forces the shadow off. Clearing the uploaded flag makes the next
	 * ensureUploaded write the new matrix.
	 */
	public static void setHeldLightShadowProjection(Matrix4fc heldLightShadowProjView, boolean active) {
		preparedHeldLightShadowActive = active && heldLightShadowProjView != null;
		if (preparedHeldLightShadowActive) {
			preparedHeldLightShadowProjView.set(heldLightShadowProjView);
		} else {
			preparedHeldLightShadowProjView.identity();
		}
		uploadedThisFrame = false;
	}

	/**
	 * The buffer is created before the flag check, so a slice exists even when the upload is
	 * skipped.
	 */
	public static void upload(CommandEncoder encoder) {
		ensureGpuResources();
		if (uploadedThisFrame) {
			return;
		}
		if (!preparedThisFrame) {
			clearPreparedLight();
			preparedThisFrame = true;
		}
		packSceneLightUniform();
		encoder.writeToBuffer(sceneLightUniformSlice, SCENE_LIGHT_UPLOAD_BUFFER);
		uploadedThisFrame = true;
	}

	/**
	 * Uses its own encoder and submits it even if upload throws.
	 */
	public static void ensureUploaded() {
		if (uploadedThisFrame) {
			return;
		}

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		try {
			upload(encoder);
		} finally {
			encoder.submit();
		}
	}

	public static GpuBufferSlice getSlice() {
		ensureGpuResources();
		return sceneLightUniformSlice;
	}

	public static void close() {
		if (sceneLightUniformBuffer != null) {
			sceneLightUniformBuffer.close();
			sceneLightUniformBuffer = null;
		}
		sceneLightUniformSlice = null;
		clearPreparedLight();
		preparedThisFrame = false;
		uploadedThisFrame = false;
	}

	/**
	 * Intensity is emission / 15, so vanilla levels 1..15 map to about 0.067..1.0.
	 */
	private record HeldLightCandidate(InteractionHand hand, float intensity, Vec3 color) {
	}
}
