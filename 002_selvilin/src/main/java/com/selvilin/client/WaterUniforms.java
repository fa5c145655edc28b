/*
 * Keeps a 16-byte GPU uniform buffer holding the wave animation time in seconds, written at most
 * once per frame. beginFrame samples the time and clears the uploaded flag. upload or
 * ensureUploaded then writes it, and later calls in that frame return early, so every draw in a
 * frame sees the same time. The GPU buffer is created lazily by the first upload or getSlice.
 */
package com.selvilin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WaterUniforms {
    /**
     * One float of time followed by three zero floats fills the 16 bytes.
     */
    private static final int WAVE_UNIFORM_BYTES = 16;
    private static final long START_TIME_NANOS = System.nanoTime();
    private static final ByteBuffer WAVE_UPLOAD_BUFFER = ByteBuffer.allocateDirect(WAVE_UNIFORM_BYTES)
        .order(ByteOrder.nativeOrder());

    private static GpuBuffer waveUniformBuffer;
    private static GpuBufferSlice waveUniformSlice;

    private static float preparedWaveTimeSeconds;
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
        // Seconds since this class loaded, wrapped modulo 4096 so the float stays small enough to
        // keep fine steps; 5000 seconds becomes 904.
        return (float) (((System.nanoTime() - START_TIME_NANOS) * 1.0e-9) % 4096.0);
    }

    private static void packWaveUniform(float waveTimeSeconds) {
        // clear resets the position for writing; rewind afterwards lets writeToBuffer read all 16
        // bytes from the start.
        WAVE_UPLOAD_BUFFER.clear();
        WAVE_UPLOAD_BUFFER.putFloat(waveTimeSeconds);
        WAVE_UPLOAD_BUFFER.putFloat(0.0F);
        WAVE_UPLOAD_BUFFER.putFloat(0.0F);
        WAVE_UPLOAD_BUFFER.putFloat(0.0F);
        WAVE_UPLOAD_BUFFER.rewind();
    }

    public static void beginFrame() {
        preparedWaveTimeSeconds = getWaveTimeSeconds();
        wavePreparedThisFrame = true;
        waveUploadedThisFrame = false;
    }

    public static void upload(CommandEncoder encoder) {
        ensureGpuResources();
        if (waveUploadedThisFrame) {
            return;
        }
        // If beginFrame was not called this frame, the time is sampled here instead.
        if (!wavePreparedThisFrame) {
            preparedWaveTimeSeconds = getWaveTimeSeconds();
            wavePreparedThisFrame = true;
        }
        packWaveUniform(preparedWaveTimeSeconds);
        encoder.writeToBuffer(waveUniformSlice, WAVE_UPLOAD_BUFFER);
        waveUploadedThisFrame = true;
    }

    public static void ensureUploaded() {
        if (waveUploadedThisFrame) {
            return;
        }

        // Uses its own encoder, which is submitted in finally even if upload throws.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            upload(encoder);
        } finally {
            encoder.submit();
        }
    }

    public static GpuBufferSlice getSlice() {
        ensureGpuResources();
        return waveUniformSlice;
    }
}
