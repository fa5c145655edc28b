/*
 * Builds and uploads one 64-byte block of water uniforms: wave time, quality-based wave strength,
 * SSR distance and SSR quality, day/night blend factors, and sun and moon directions. beginFrame
 * computes the values and clears the upload flag. upload packs them into a reused direct buffer
 * and writes them, at most once per beginFrame, to a GPU buffer created on first use.
 * ensureUploaded does the same on its own encoder. getSlice exposes the buffer for binding. close
 * frees the buffer and zeroes the scalar values and flags.
 */
package com.selvilin.client.render.water;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.client.config.ShaderQualityPreset;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.CustomCelestials;
import com.selvilin.client.render.DrawStats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Vector3f;

public final class WaterUniforms {
    /**
     * Sixteen floats, 64 bytes, laid out by packWaveUniform as four groups of four.
     */
    private static final int WAVE_UNIFORM_BYTES = 16 * Float.BYTES;

    private static final long START_TIME_NANOS = System.nanoTime();
    /**
     * Allocated once and refilled on every upload, in native byte order.
     */
    private static final ByteBuffer WAVE_UPLOAD_BUFFER =
            ByteBuffer.allocateDirect(WAVE_UNIFORM_BYTES).order(ByteOrder.nativeOrder());
    /**
     * These vectors are reused and are reset each frame to straight up and straight down before
     * the sky state overwrites them.
     */
    private static final Vector3f PREPARED_SUN_DIRECTION = new Vector3f(0.0f, 1.0f, 0.0f);
    private static final Vector3f PREPARED_MOON_DIRECTION = new Vector3f(0.0f, -1.0f, 0.0f);

    private static GpuBuffer waveUniformBuffer;
    private static GpuBufferSlice waveUniformSlice;
    private static float preparedWaveTimeSeconds;
    private static float preparedWaveStrength;
    private static float preparedSsrMaxDistance;
    private static float preparedSsrQuality;
    private static float preparedNightBlend;
    private static float preparedSunVisibility;
    private static float preparedMoonVisibility;
    /**
     * wavePreparedThisFrame is set by beginFrame or the first upload and is cleared only by close.
     * waveUploadedThisFrame is cleared by beginFrame and close and limits writes to one per frame.
     */
    private static boolean wavePreparedThisFrame;
    private static boolean waveUploadedThisFrame;

    private WaterUniforms() {
    }

    private static void ensureGpuResources() {
        if (waveUniformBuffer != null) {
            return;
        }

        waveUniformBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:wave_uniforms",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                WAVE_UNIFORM_BYTES
        );
        waveUniformSlice = waveUniformBuffer.slice();
    }

    private static float getWaveTimeSeconds() {
        // Seconds since class load, wrapped at 4096 so float steps stay below a millisecond. For
        // example, after 5000 s the value is 904, and the shader sees the time jump back to 0
        // every 4096 s.
        return (float) (((System.nanoTime() - START_TIME_NANOS) * 1.0e-9D) % 4096.0D);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static void prepareWaterQuality() {
        ShaderQualityPreset waterQuality = ShaderPackManager.getWaterQualityPreset();
        // OFF zeroes all three values, while ULTRA goes above 1 for both strength and SSR quality.
        preparedWaveStrength = switch (waterQuality) {
            case OFF -> 0.0f;
            case LOW -> 0.45f;
            case MEDIUM -> 0.70f;
            case HIGH -> 1.00f;
            case ULTRA -> 1.18f;
        };
        preparedSsrMaxDistance = switch (waterQuality) {
            case OFF -> 0.0f;
            case LOW -> 48.0f;
            case MEDIUM -> 80.0f;
            case HIGH -> 144.0f;
            case ULTRA -> 192.0f;
        };
        preparedSsrQuality = switch (waterQuality) {
            case OFF -> 0.0f;
            case LOW -> 0.35f;
            case MEDIUM -> 0.65f;
            case HIGH -> 1.0f;
            case ULTRA -> 1.15f;
        };
    }

    private static void prepareCelestials(LevelRenderState levelRenderState) {
        // Daytime defaults are set first, so a missing sky state gives daytime values instead of
        // the previous frame's.
        PREPARED_SUN_DIRECTION.set(0.0f, 1.0f, 0.0f);
        PREPARED_MOON_DIRECTION.set(0.0f, -1.0f, 0.0f);
        preparedNightBlend = 0.0f;
        preparedSunVisibility = 1.0f;
        preparedMoonVisibility = 0.0f;

        if (levelRenderState == null || levelRenderState.skyRenderState == null) {
            return;
        }

        CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.sunAngle, PREPARED_SUN_DIRECTION);
        CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.moonAngle, PREPARED_MOON_DIRECTION);

        // The three factors come from the sun's y component. Night ramps from 0 at y 0.02 to 1 at
        // -0.16, sun from 0 at -0.08 to 1 at 0.16, and moon from 0 at 0.04 to 1 at -0.18. For
        // example, y -0.05 gives night 0.39, sun 0.125 and moon 0.41.
        float sunElevation = PREPARED_SUN_DIRECTION.y;
        preparedNightBlend = clamp01((0.02f - sunElevation) / 0.18f);
        preparedSunVisibility = clamp01((sunElevation + 0.08f) / 0.24f);
        preparedMoonVisibility = clamp01((0.04f - sunElevation) / 0.22f);
    }

    private static void packWaveUniform(float waveTimeSeconds) {
        // The layout is [time, strength, SSR distance, SSR quality], [0, night, sun, moon], [sun
        // xyz, 0], [moon xyz, 0], and reordering it changes what each shader field receives.
        WAVE_UPLOAD_BUFFER.clear();
        WAVE_UPLOAD_BUFFER.putFloat(waveTimeSeconds);
        WAVE_UPLOAD_BUFFER.putFloat(preparedWaveStrength);
        WAVE_UPLOAD_BUFFER.putFloat(preparedSsrMaxDistance);
        WAVE_UPLOAD_BUFFER.putFloat(preparedSsrQuality);
        WAVE_UPLOAD_BUFFER.putFloat(0.0f);
        WAVE_UPLOAD_BUFFER.putFloat(preparedNightBlend);
        WAVE_UPLOAD_BUFFER.putFloat(preparedSunVisibility);
        WAVE_UPLOAD_BUFFER.putFloat(preparedMoonVisibility);
        WAVE_UPLOAD_BUFFER.putFloat(PREPARED_SUN_DIRECTION.x);
        WAVE_UPLOAD_BUFFER.putFloat(PREPARED_SUN_DIRECTION.y);
        WAVE_UPLOAD_BUFFER.putFloat(PREPARED_SUN_DIRECTION.z);
        WAVE_UPLOAD_BUFFER.putFloat(0.0f);
        WAVE_UPLOAD_BUFFER.putFloat(PREPARED_MOON_DIRECTION.x);
        WAVE_UPLOAD_BUFFER.putFloat(PREPARED_MOON_DIRECTION.y);
        WAVE_UPLOAD_BUFFER.putFloat(PREPARED_MOON_DIRECTION.z);
        WAVE_UPLOAD_BUFFER.putFloat(0.0f);
        // After sixteen puts the position is 64; rewind sets it back to 0 so all 64 bytes are
        // written.
        WAVE_UPLOAD_BUFFER.rewind();
    }

    public static void beginFrame(LevelRenderState levelRenderState) {
        preparedWaveTimeSeconds = getWaveTimeSeconds();
        prepareWaterQuality();
        prepareCelestials(levelRenderState);
        wavePreparedThisFrame = true;
        waveUploadedThisFrame = false;
    }

    public static void upload(CommandEncoder encoder) {
        ensureGpuResources();
        // After the first upload, later calls return here until the next beginFrame clears the
        // flag.
        if (waveUploadedThisFrame) {
            return;
        }

        // This fallback runs only before the first beginFrame or after close. It computes time and
        // quality but not the celestial values, so those fields keep their current values.
        if (!wavePreparedThisFrame) {
            preparedWaveTimeSeconds = getWaveTimeSeconds();
            prepareWaterQuality();
            wavePreparedThisFrame = true;
        }

        packWaveUniform(preparedWaveTimeSeconds);
        encoder.writeToBuffer(waveUniformSlice, WAVE_UPLOAD_BUFFER);
        waveUploadedThisFrame = true;
    }

    public static void ensureUploaded() {
        // Checked before an encoder is created, so a frame that has already uploaded does no GPU
        // work here.
        if (waveUploadedThisFrame) {
            return;
        }

        long uploadStart = System.nanoTime();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            upload(encoder);
        } finally {
            encoder.submit();
        }
        // The timing is recorded only when this call went as far as creating an encoder.
        DrawStats.recordWaterUniformUploadNanos(System.nanoTime() - uploadStart);
    }

    public static GpuBufferSlice getSlice() {
        // The buffer is created on first use, so callers can get the slice before any upload.
        ensureGpuResources();
        return waveUniformSlice;
    }

    public static void close() {
        // close does not reset the sun and moon vectors; beginFrame resets them before they are
        // used again.
        if (waveUniformBuffer != null) {
            waveUniformBuffer.close();
            waveUniformBuffer = null;
        }
        waveUniformSlice = null;
        preparedWaveTimeSeconds = 0.0f;
        preparedWaveStrength = 0.0f;
        preparedSsrMaxDistance = 0.0f;
        preparedSsrQuality = 0.0f;
        preparedNightBlend = 0.0f;
        preparedSunVisibility = 0.0f;
        preparedMoonVisibility = 0.0f;
        wavePreparedThisFrame = false;
        waveUploadedThisFrame = false;
    }
}
