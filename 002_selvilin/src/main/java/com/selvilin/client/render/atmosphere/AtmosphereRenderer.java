/*
 * Draws an atmosphere pass as a full-screen post effect, using a lazily created singleton that
 * owns a uniform buffer and two samplers. beginFrame copies camera matrices, sky colors, sun
 * direction, rain and fog distances into fields and marks the frame prepared. An execute overload
 * then checks the targets, packs those fields and quality-dependent values into a 224-byte uniform
 * block, and issues one three-vertex draw into the output target. The draw reads the source color
 * and the depth texture. The overload that takes only the main target routes through the shared
 * post chain and copies the result back.
 */
package com.selvilin.client.render.atmosphere;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.selvilin.client.config.ShaderQualityPreset;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.CustomCelestials;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.post.SelvilinPostChain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class AtmosphereRenderer {
    /**
     * 224 = two 4x4 float matrices (2 × 64 bytes) plus six vec4 blocks (6 × 16 bytes), matching
     * the layout written in upload.
     */
    private static final int PARAM_BYTES = 224;
    private static final Vector3f WORLD_UP = new Vector3f(0.0F, 1.0F, 0.0F);
    /**
     * Created by ensureInitialized and cleared by close; getInstance returns null outside that
     * window.
     */
    private static AtmosphereRenderer INSTANCE;

    private GpuBuffer paramsBuffer;
    private GpuBufferSlice paramsSlice;
    private GpuSampler linearSampler;
    private GpuSampler depthSampler;
    /**
     * Reused on every upload and sized exactly to PARAM_BYTES, so writing a seventh vec4 would
     * throw BufferOverflowException.
     */
    private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(PARAM_BYTES).order(ByteOrder.nativeOrder());
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f inverseProjection = new Matrix4f();
    private final Matrix4f modelView = new Matrix4f();
    private final Vector3f sunDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f sunDirectionView = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f upDirectionView = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f skyColor = new Vector3f(0.58F, 0.68F, 0.86F);
    private final Vector3f sunColor = new Vector3f(1.0F, 0.86F, 0.62F);
    private final Vector3f fallbackSkyColor = new Vector3f();
    /**
     * Set true only by a successful beginFrame and false only when beginFrame lacks a projection.
     * Execute does not clear it, so a later execute reuses the last prepared frame's data.
     */
    private boolean preparedThisFrame;
    private int screenWidth = 1;
    private int screenHeight = 1;
    private float sunVisibility = 1.0F;
    private float rainFactor;
    private float renderDistanceStart = 128.0F;
    private float renderDistanceEnd = 192.0F;
    private float skyFogEnd = 192.0F;
    private float environmentalFogEnd = 192.0F;
    /**
     * These three are rewritten by each upload and read by appendDebugText; they stay zero until
     * the first upload.
     */
    private float debugFogIntensity;
    private float debugShaftIntensity;
    private int debugSampleCount;

    private AtmosphereRenderer() {
    }

    public static void ensureInitialized() {
        if (INSTANCE == null) {
            INSTANCE = new AtmosphereRenderer();
        }
    }

    public static AtmosphereRenderer getInstance() {
        return INSTANCE;
    }

    public static boolean isEnabled() {
        return INSTANCE != null && ShaderPackManager.isAtmosphericPipelineEnabled();
    }

    /**
     * paramsBuffer serves as the marker for all three resources, which are created together.
     */
    private void ensureGpuResources() {
        if (paramsBuffer != null) return;

        paramsBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:atmosphere_params",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                PARAM_BYTES);
        paramsSlice = paramsBuffer.slice();
        linearSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty());
        // Nearest filtering for depth keeps each sample a real stored depth rather than a blend of
        // neighbouring texels.
        depthSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST,
                FilterMode.NEAREST,
                1,
                OptionalDouble.empty());
    }

    public void beginFrame(CameraRenderState cameraState, LevelRenderState levelRenderState, Matrix4fc modelViewMatrix,
            Vector4f fallbackFogColor, RenderTarget mainTarget) {
        // Without a projection nothing can be uploaded, so the frame is marked unprepared and
        // every execute returns false.
        if (cameraState == null || cameraState.projectionMatrix == null) {
            preparedThisFrame = false;
            return;
        }

        ensureGpuResources();
        projection.set(cameraState.projectionMatrix);
        inverseProjection.set(projection).invert();
        // The view matrix falls back from the supplied one, to the camera's view rotation, to
        // identity.
        if (modelViewMatrix != null) {
            modelView.set(modelViewMatrix);
        } else if (cameraState.viewRotationMatrix != null) {
            modelView.set(cameraState.viewRotationMatrix);
        } else {
            modelView.identity();
        }
        if (mainTarget != null) {
            // Clamped to at least 1 so the uploaded screen size is never zero.
            screenWidth = Math.max(1, mainTarget.width);
            screenHeight = Math.max(1, mainTarget.height);
        }

        // The sky color is reset every frame so that a missing sky state yields the default rather
        // than last frame's color.
        skyColor.set(0.58F, 0.68F, 0.86F);
        if (levelRenderState != null && levelRenderState.skyRenderState != null) {
            CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.sunAngle, sunDirection);
            unpackRgb(levelRenderState.skyRenderState.skyColor, skyColor);
        } else {
            sunDirection.set(0.0F, 1.0F, 0.0F);
        }
        if (fallbackFogColor != null) {
            // Pulls the sky 35% toward the fog color, e.g. a red channel of 0.58 with a fog red of
            // 1.0 gives 0.58 + 0.35 × 0.42 = 0.727.
            skyColor.lerp(fallbackSkyColor.set(fallbackFogColor.x, fallbackFogColor.y, fallbackFogColor.z), 0.35F);
        }

        // Visibility ramps from 0 at sun y = -0.08 to 1 at y = 0.16, e.g. y = 0.04 gives 0.12 /
        // 0.24 = 0.5.
        sunVisibility = clamp01((sunDirection.y + 0.08F) / 0.24F);
        // Warmth is 1 at sun y ≤ 0.05 and 0 at y ≥ 0.52; at full warmth sunColor becomes (1, 0.68,
        // 0.34), a redder low sun.
        float warmth = 1.0F - smoothstep(0.05F, 0.52F, sunDirection.y);
        sunColor.set(1.0F, 0.86F - warmth * 0.18F, 0.62F - warmth * 0.28F);

        // transformDirection ignores translation; normalize keeps unit length if the matrix
        // carries scale.
        modelView.transformDirection(sunDirection, sunDirectionView).normalize();
        modelView.transformDirection(WORLD_UP, upDirectionView).normalize();

        float fallbackRenderDistanceEnd = 192.0F;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // Chunks times 16 blocks with a floor of 64, e.g. 12 chunks gives 192.
            fallbackRenderDistanceEnd = Math.max(64.0F, minecraft.options.getEffectiveRenderDistance() * 16.0F);
        }
        if (minecraft != null && minecraft.level != null) {
            rainFactor = clamp01(minecraft.level.getRainLevel(1.0F));
        } else {
            rainFactor = 0.0F;
        }

        // Without fog data, fog starts 96 blocks before the end, e.g. 192 gives a start of 96, and
        // a short distance of 64 gives 0.
        renderDistanceStart = Math.max(0.0F, fallbackRenderDistanceEnd - 96.0F);
        renderDistanceEnd = fallbackRenderDistanceEnd;
        skyFogEnd = fallbackRenderDistanceEnd;
        environmentalFogEnd = fallbackRenderDistanceEnd;
        if (cameraState.fogData != null) {
            float fogRenderDistanceStart = Math.max(0.0F, cameraState.fogData.renderDistanceStart);
            // The end is kept at least 1 past the start, e.g. start 100 and end 50 become 100 and
            // 101, so the fog span is never zero or negative.
            float fogRenderDistanceEnd = Math.max(fogRenderDistanceStart + 1.0F, cameraState.fogData.renderDistanceEnd);
            renderDistanceStart = fogRenderDistanceStart;
            renderDistanceEnd = fogRenderDistanceEnd;
            skyFogEnd = Math.max(1.0F, cameraState.fogData.skyEnd);
            environmentalFogEnd = Math.max(1.0F, cameraState.fogData.environmentalEnd);
        }
        preparedThisFrame = true;
    }

    public boolean isPreparedThisFrame() {
        return preparedThisFrame;
    }

    /**
     * Takes a source and an output target from the post chain at index 1, copies to main only if
     * the draw was applied, and always submits the encoder, even on a false return or an
     * exception.
     */
    public boolean execute(RenderTarget mainRenderTarget) {
        if (mainRenderTarget == null || mainRenderTarget.getColorTexture() == null) {
            return false;
        }
        SelvilinPostChain postChain = SelvilinPostChain.getInstance();
        RenderTarget source = postChain.beginFrame(mainRenderTarget);
        RenderTarget output = postChain.outputTarget(source, mainRenderTarget, 1);
        if (!canExecute(source, output, mainRenderTarget)) {
            return false;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            boolean applied = execute(encoder, source, output, mainRenderTarget);
            if (applied) {
                postChain.copyToMain(encoder, output, mainRenderTarget);
            }
            return applied;
        } finally {
            encoder.submit();
        }
    }

    /**
     * Writes into caller-supplied targets with no copy back to the main target, and submits its
     * own encoder.
     */
    public boolean execute(RenderTarget sourceColorTarget, RenderTarget outputTarget, RenderTarget depthTarget) {
        if (!canExecute(sourceColorTarget, outputTarget, depthTarget)) {
            return false;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            return execute(encoder, sourceColorTarget, outputTarget, depthTarget);
        } finally {
            encoder.submit();
        }
    }

    /**
     * The caller owns and submits the encoder. The early false return skips the timing record,
     * because it happens before the try block.
     */
    public boolean execute(CommandEncoder encoder, RenderTarget sourceColorTarget, RenderTarget outputTarget,
            RenderTarget depthTarget) {
        long executeStart = System.nanoTime();
        if (encoder == null || !canExecute(sourceColorTarget, outputTarget, depthTarget)) {
            return false;
        }

        ensureGpuResources();
        try {
            // Parameters are written before the render pass opens, so the draw reads this frame's
            // values.
            upload(encoder);

            // No depth attachment and no clear values are set, so the pass only writes color into
            // the output.
            try (RenderPass renderPass = encoder.createRenderPass(
                    () -> "Selvilin Atmosphere Composite",
                    outputTarget.getColorTextureView(),
                    OptionalInt.empty(),
                    null,
                    OptionalDouble.empty())) {
                renderPass.setPipeline(AtmospherePipelines.ATMOSPHERE_COMPOSITE);
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.bindTexture("SceneColorSampler", sourceColorTarget.getColorTextureView(), linearSampler);
                renderPass.bindTexture("SceneDepthSampler", depthTarget.getDepthTextureView(), depthSampler);
                renderPass.setUniform("AtmosphereParams", paramsSlice);
                int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.ATMOSPHERE);
                // Three vertices with no vertex buffer bound, the usual full-screen triangle
                // pattern.
                renderPass.draw(0, 3);
                GpuPassProfiler.end(renderPass, gpuSample);
            }
        } finally {
            DrawStats.recordAtmosphereExecuteNanos(System.nanoTime() - executeStart);
        }
        return true;
    }

    /**
     * The pipeline check also makes execute a no-op before AtmospherePipelines has been
     * initialized or after it is closed.
     */
    private boolean canExecute(RenderTarget sourceColorTarget, RenderTarget outputTarget, RenderTarget depthTarget) {
        return preparedThisFrame
                && sourceColorTarget != null
                && sourceColorTarget.getColorTexture() != null
                && outputTarget != null
                && outputTarget.getColorTexture() != null
                && depthTarget != null
                && depthTarget.getDepthTexture() != null
                && AtmospherePipelines.ATMOSPHERE_COMPOSITE != null;
    }

    private void upload(CommandEncoder encoder) {
        // Quality is re-read on every upload, so a preset change takes effect on the next draw.
        ShaderQualityPreset quality = ShaderPackManager.getAtmosphericQualityPreset();
        debugSampleCount = getSampleCount(quality);
        debugFogIntensity = getFogIntensity(quality);
        debugShaftIntensity = getShaftIntensity(quality);

        // Layout: projection, inverse projection, then six vec4 parameter blocks.
        uploadBuffer.clear();
        projection.get(uploadBuffer);
        // JOML's Matrix4f.get(ByteBuffer) writes at the current position without advancing it, so
        // each matrix needs an explicit offset.
        uploadBuffer.position(64);
        inverseProjection.get(uploadBuffer);
        uploadBuffer.position(128);
        putVec4(sunDirectionView.x, sunDirectionView.y, sunDirectionView.z, sunVisibility);
        putVec4(upDirectionView.x, upDirectionView.y, upDirectionView.z, rainFactor);
        putVec4(skyColor.x, skyColor.y, skyColor.z, debugFogIntensity);
        putVec4(sunColor.x, sunColor.y, sunColor.z, debugShaftIntensity);
        // Screen size and sample count are sent as floats; renderDistanceEnd appears both here and
        // in the next block.
        putVec4(screenWidth, screenHeight, debugSampleCount, renderDistanceEnd);
        putVec4(renderDistanceStart, renderDistanceEnd, skyFogEnd, environmentalFogEnd);
        // Rewinds to 0 for reading; the limit stays at the 224-byte capacity set by clear.
        uploadBuffer.rewind();
        encoder.writeToBuffer(paramsSlice, uploadBuffer);
    }

    private void putVec4(float x, float y, float z, float w) {
        uploadBuffer.putFloat(x);
        uploadBuffer.putFloat(y);
        uploadBuffer.putFloat(z);
        uploadBuffer.putFloat(w);
    }

    private static int getSampleCount(ShaderQualityPreset quality) {
        // Exhaustive over the enum; a null preset throws NullPointerException from the switch.
        return switch (quality) {
            case OFF -> 0;
            case LOW -> 8;
            case MEDIUM -> 12;
            case HIGH -> 20;
            case ULTRA -> 40;
        };
    }

    private static float getFogIntensity(ShaderQualityPreset quality) {
        return switch (quality) {
            case OFF -> 0.0F;
            case LOW -> 0.65F;
            case MEDIUM -> 0.85F;
            case HIGH -> 1.05F;
            case ULTRA -> 1.2F;
        };
    }

    private static float getShaftIntensity(ShaderQualityPreset quality) {
        return switch (quality) {
            case OFF -> 0.0F;
            case LOW -> 0.18F;
            case MEDIUM -> 0.34F;
            case HIGH -> 0.52F;
            case ULTRA -> 0.68F;
        };
    }

    /**
     * Alpha bits are ignored, e.g. 0x3366CC gives (0.2, 0.4, 0.8).
     */
    private static void unpackRgb(int packedColor, Vector3f out) {
        out.set(
                ((packedColor >> 16) & 255) / 255.0F,
                ((packedColor >> 8) & 255) / 255.0F,
                (packedColor & 255) / 255.0F);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * For example, with edges 0.05 and 0.52 a value of 0.285 maps to x = 0.5 and returns 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float x = clamp01((value - edge0) / (edge1 - edge0));
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Reports the values from the most recent upload alongside the preset currently configured.
     */
    public void appendDebugText(List<String> lines) {
        lines.add(String.format(
                Locale.ROOT,
                "Selvilin Atmospherics: %s | fog %.2f | shafts %.2f | samples %d | rain %.2f",
                ShaderPackManager.getAtmosphericQualityPreset().serializedName(),
                debugFogIntensity,
                debugShaftIntensity,
                debugSampleCount,
                rainFactor));
    }

    /**
     * Closes the GPU resources that were created and drops the singleton; a later
     * ensureInitialized makes a fresh instance whose resources are created lazily again.
     */
    public static void close() {
        if (INSTANCE == null) return;
        if (INSTANCE.paramsBuffer != null) INSTANCE.paramsBuffer.close();
        if (INSTANCE.linearSampler != null) INSTANCE.linearSampler.close();
        if (INSTANCE.depthSampler != null) INSTANCE.depthSampler.close();
        INSTANCE = null;
    }
}
