/*
 * Gathers per-frame camera, sky, fog, weather and time state into static fields during prepare,
 * then packs them into one 336-byte uniform block in upload for post-processing shaders. prepare
 * has to run before upload each frame, because upload only reads the fields that prepare fills.
 * Where an input is null, a field takes a default or keeps its previous value. The GPU buffer is
 * created on the first upload and reused until close releases it, after which the next upload
 * creates a new one.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.shaders.runtime.ShaderRuntime;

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
     * Size of the packed block: two 64-byte matrices, four vec4s, a third 64-byte matrix, then
     * five vec4s, which ends at byte 336.
     */
    private static final int PARAM_BYTES = 336;
    /**
     * Turns the sun's orbit about the vertical axis by -45 degrees, and setCelestialDirection uses
     * its sine and cosine to split the horizontal part between x and z.
     */
    private static final float ORBIT_YAW_RADIANS = (float) Math.toRadians(-45.0);
    private static final float ORBIT_YAW_SIN = (float) Math.sin(ORBIT_YAW_RADIANS);
    private static final float ORBIT_YAW_COS = (float) Math.cos(ORBIT_YAW_RADIANS);
    private static final Vector3f WORLD_UP = new Vector3f(0.0F, 1.0F, 0.0F);

    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f inverseProjection = new Matrix4f();
    private static final Matrix4f modelView = new Matrix4f();
    private static final Matrix4f inverseViewRotation = new Matrix4f();
    private static final Vector3f sunDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f sunDirectionView = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f reflectedSunDirectionView = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f upDirectionView = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f fogColor = new Vector3f(0.58F, 0.68F, 0.86F);
    private static final Vector3f vanillaSkyColor = new Vector3f(0.58F, 0.68F, 0.86F);
    private static final Vector4f vanillaFogColor = new Vector4f(0.58F, 0.68F, 0.86F, 1.0F);
    private static final Vector4f sunriseAndSunsetColor = new Vector4f();
    /**
     * Direct staging buffer in native byte order, reused by every upload, whose capacity equals
     * PARAM_BYTES so that one full pack fills it exactly.
     */
    private static final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(PARAM_BYTES).order(ByteOrder.nativeOrder());

    private static GpuBuffer paramsBuffer;
    private static GpuBufferSlice paramsSlice;
    private static int screenWidth = 1;
    private static int screenHeight = 1;
    private static float sunVisibility = 1.0F;
    private static float rainFactor;
    private static float fogIntensity = 0.65F;
    private static float timeSeconds;
    private static float cameraX;
    private static float cameraY;
    private static float cameraZ;
    private static float cameraUnderwater;
    private static float vanillaSkyFogEnd = 512.0F;

    private ScenePostUniforms() {
    }

    /**
     * Refreshes the cached values from this frame's state, and null inputs fall back to identity
     * matrices, the origin or default colors, while the screen size and vanilla fog color keep the
     * previous frame's value when they have no source.
     */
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
        // Prefers the view rotation matrix and otherwise inverts whichever model-view was chosen
        // above, which may itself be identity.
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
            cameraX = 0.0F;
            cameraY = 0.0F;
            cameraZ = 0.0F;
        }

        if (mainTarget != null) {
            // Clamped to at least 1 so the shader never receives a zero size, and a null target
            // keeps the previous size.
            screenWidth = Math.max(1, mainTarget.width);
            screenHeight = Math.max(1, mainTarget.height);
        }

        SkyRenderState sky = levelRenderState == null ? null : levelRenderState.skyRenderState;
        if (sky != null) {
            // sunDirection follows the yawed orbit, while reflectedSunDirectionView follows the
            // unyawed vanilla orbit and is moved into view space right here.
            setCelestialDirection(sky.sunAngle, sunDirection);
            setVanillaCelestialDirection(sky.sunAngle, reflectedSunDirectionView);
            modelView.transformDirection(reflectedSunDirectionView).normalize();
            unpackRgb(sky.skyColor, fogColor);
            // fogColor starts as the sky color and may be blended below, while vanillaSkyColor
            // keeps the raw sky color.
            unpackRgb(sky.skyColor, vanillaSkyColor);
            unpackArgb(sky.sunriseAndSunsetColor, sunriseAndSunsetColor);
        } else {
            sunDirection.set(0.0F, 1.0F, 0.0F);
            reflectedSunDirectionView.set(0.0F, 1.0F, 0.0F);
            fogColor.set(0.58F, 0.68F, 0.86F);
            vanillaSkyColor.set(0.58F, 0.68F, 0.86F);
            sunriseAndSunsetColor.zero();
        }
        if (cameraState != null && cameraState.fogData != null) {
            vanillaFogColor.set(cameraState.fogData.color);
            vanillaSkyFogEnd = Math.max(cameraState.fogData.skyEnd, 1.0F);
        } else if (fallbackFogColor != null) {
            vanillaFogColor.set(fallbackFogColor);
            vanillaSkyFogEnd = 512.0F;
        }
        // Pulls fogColor 35% toward the fallback color, so a sky red of 0.6 and a fallback red of
        // 1.0 give 0.6 + 0.35 * 0.4 = 0.74.
        if (fallbackFogColor != null) {
            fogColor.lerp(new Vector3f(fallbackFogColor.x, fallbackFogColor.y, fallbackFogColor.z), 0.35F);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            rainFactor = clamp01(minecraft.level.getRainLevel(1.0F));
            float partialTick = deltaTracker == null ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(false);
            // Wraps game time to one 24000-tick day and converts at 20 ticks per second, so the
            // value runs from 0 to 1200, and tick 24010 with partial 0.5 gives (10 + 0.5) / 20 =
            // 0.525.
            timeSeconds = (minecraft.level.getGameTime() % 24000L + partialTick) / 20.0F;
            Camera camera = minecraft.gameRenderer == null ? null : minecraft.gameRenderer.mainCamera();
            cameraUnderwater = camera != null && camera.getFluidInCamera() == FogType.WATER ? 1.0F : 0.0F;
        } else {
            rainFactor = 0.0F;
            timeSeconds = 0.0F;
            cameraUnderwater = 0.0F;
        }

        // Ramps from 0 at sun height -0.08 to 1 at 0.16 (0.04 gives 0.5), and full rain then cuts
        // it to 32%, so it must follow the sun and rain updates above.
        sunVisibility = clamp01((sunDirection.y + 0.08F) / 0.24F) * (1.0F - rainFactor * 0.68F);
        // These view-space directions need the final modelView and sunDirection, which is why they
        // come last.
        modelView.transformDirection(sunDirection, sunDirectionView).normalize();
        modelView.transformDirection(WORLD_UP, upDirectionView).normalize();
        fogIntensity = cameraState != null && cameraState.fogData != null ? 0.85F : 0.55F;
    }

    /**
     * Creates the GPU buffer on first use, packs the cached values in the shader's layout and
     * writes them into it.
     */
    public static GpuBufferSlice upload(CommandEncoder encoder) {
        ensureBuffer();
        uploadBuffer.clear();
        projection.get(uploadBuffer);
        // Matrix4f.get writes column-major at the current position without advancing it, so each
        // matrix is followed by an explicit position jump.
        uploadBuffer.position(64);
        inverseProjection.get(uploadBuffer);
        uploadBuffer.position(128);
        putVec4(sunDirectionView.x, sunDirectionView.y, sunDirectionView.z, sunVisibility);
        putVec4(upDirectionView.x, upDirectionView.y, upDirectionView.z, rainFactor);
        // Screen size, time and the water quality tier share one vec4, all stored as floats.
        putVec4(screenWidth, screenHeight, timeSeconds, ShaderRuntime.config().waterQualityPreset().tier());
        putVec4(fogColor.x, fogColor.y, fogColor.z, fogIntensity);
        // Written at byte 192 after the four vec4s, and the jump to 256 then steps past it.
        inverseViewRotation.get(uploadBuffer);
        uploadBuffer.position(256);
        putVec4(cameraX, cameraY, cameraZ, cameraUnderwater);
        putVec4(reflectedSunDirectionView.x, reflectedSunDirectionView.y, reflectedSunDirectionView.z, 0.0F);
        putVec4(vanillaSkyColor.x, vanillaSkyColor.y, vanillaSkyColor.z, vanillaSkyFogEnd);
        putVec4(vanillaFogColor.x, vanillaFogColor.y, vanillaFogColor.z, vanillaFogColor.w);
        putVec4(sunriseAndSunsetColor.x, sunriseAndSunsetColor.y, sunriseAndSunsetColor.z, sunriseAndSunsetColor.w);
        // Back to position 0 so the write sends all 336 bytes, since clear left the limit at
        // capacity.
        uploadBuffer.rewind();
        encoder.writeToBuffer(paramsSlice, uploadBuffer);
        return paramsSlice;
    }

    /**
     * Releases the GPU buffer, and a later upload then creates a fresh one.
     */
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
        paramsBuffer = RenderSystem.getDevice().createBuffer(() -> "selvilin:scene_post_params", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, PARAM_BYTES);
        paramsSlice = paramsBuffer.slice();
    }

    /**
     * Angle 0 gives straight up (0, 1, 0), and angle pi/2 gives (-0.707, 0, 0.707) because of the
     * -45 degree yaw.
     */
    private static void setCelestialDirection(float angle, Vector3f out) {
        float horizontal = (float) Math.sin(angle);
        out.set(horizontal * ORBIT_YAW_SIN, (float) Math.cos(angle), horizontal * ORBIT_YAW_COS);
    }

    /**
     * Same orbit without the yaw, in the x-y plane, so angle pi/2 gives (-1, 0, 0).
     */
    private static void setVanillaCelestialDirection(float angle, Vector3f out) {
        out.set(-(float) Math.sin(angle), (float) Math.cos(angle), 0.0F);
    }

    /**
     * Reads bits 16-23, 8-15 and 0-7 as red, green and blue scaled to 0..1, and the top byte is
     * ignored.
     */
    private static void unpackRgb(int packedRgb, Vector3f out) {
        out.set(((packedRgb >> 16) & 255) / 255.0F, ((packedRgb >> 8) & 255) / 255.0F, (packedRgb & 255) / 255.0F);
    }

    /**
     * The top byte, taken with an unsigned shift, becomes alpha in w, so 0x80FF0000 gives (1, 0,
     * 0, 0.502).
     */
    private static void unpackArgb(int packedArgb, Vector4f out) {
        out.set(((packedArgb >> 16) & 255) / 255.0F,
                ((packedArgb >> 8) & 255) / 255.0F,
                (packedArgb & 255) / 255.0F,
                ((packedArgb >>> 24) & 255) / 255.0F);
    }

    private static void putVec4(float x, float y, float z, float w) {
        uploadBuffer.putFloat(x);
        uploadBuffer.putFloat(y);
        uploadBuffer.putFloat(z);
        uploadBuffer.putFloat(w);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
