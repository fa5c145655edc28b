/*
 * Renders volumetric clouds through a fixed per-frame sequence on one lazily created instance.
 * beginFrame captures the inverse camera matrices, fog, sun and moon directions and rain. render
 * only records the cloud settings and marks a request. execute uploads a 320-byte uniform block,
 * traces clouds into an offscreen target sized by the quality preset, then composites that trace
 * over the scene colour, using scene depth, into the output target. GPU buffers, samplers and a
 * procedurally generated tiling 256×256 RGBA noise texture are created on first use and released
 * by close; calls must come in the order beginFrame, render, execute.
 */
package com.selvilin.client.render.cloud;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.client.config.ShaderQualityPreset;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.CustomCelestials;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class VolumetricCloudRenderer {
    /**
     * Size of the uniform block: two 4×4 float matrices (2 × 64 bytes) followed by twelve vec4s
     * (12 × 16 bytes), so 128 + 192 = 320, matching the layout written in upload.
     */
    private static final int CLOUD_PARAMS_BYTES = 320;
    /**
     * Edge length in texels of the square noise texture; also the divisor that maps texel
     * coordinates to u, v in [0,1) during generation.
     */
    private static final int CLOUD_NOISE_SIZE = 256;

    /**
     * Null until ensureInitialized and again after close; isEnabled and getInstance both reflect
     * that.
     */
    private static VolumetricCloudRenderer INSTANCE;

    /**
     * Direct, native-order staging buffer reused by every upload, so no allocation happens per
     * frame; its capacity equals the GPU buffer size.
     */
    private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(CLOUD_PARAMS_BYTES).order(ByteOrder.nativeOrder());
    private final Matrix4f inverseProjection = new Matrix4f();
    private final Matrix4f inverseModelView = new Matrix4f();
    /**
     * Reset to these values at the start of every prepared frame before any sky state is applied.
     */
    private final Vector3f sunDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f moonDirection = new Vector3f(0.0F, -1.0F, 0.0F);
    /**
     * Carried between frames: beginFrame only overwrites it when fog data or a fallback colour is
     * supplied.
     */
    private final Vector4f fogColor = new Vector4f(0.65F, 0.78F, 1.0F, 1.0F);

    private GpuBuffer paramsBuffer;
    private GpuBufferSlice paramsSlice;
    private GpuSampler linearSampler;
    private GpuSampler depthSampler;
    private GpuSampler noiseSampler;
    private GpuTexture cloudNoiseTexture;
    private GpuTextureView cloudNoiseTextureView;
    private RenderTarget cloudTraceTarget;

    /**
     * Set by beginFrame when a camera state is present; render, isRequestedThisFrame and
     * canExecute all require it.
     */
    private boolean preparedThisFrame;
    /**
     * Set by render and cleared by beginFrame and by execute, so one request is drawn at most
     * once.
     */
    private boolean cloudRequestedThisFrame;
    /**
     * Passed to the shader and used to bound maxDistance in upload; beginFrame keeps it at least
     * 64.
     */
    private float preparedFogCloudEnd = 1024.0F;
    private float preparedSunVisibility = 1.0F;
    private float preparedMoonVisibility;
    private float preparedRainFactor;
    private int screenWidth = 1;
    private int screenHeight = 1;
    /**
     * -1 means no trace target exists; otherwise it is the size of the current one, compared in
     * ensureTraceTarget to decide on reallocation.
     */
    private int traceWidth = -1;
    private int traceHeight = -1;

    /**
     * Captured by render and read by upload during execute; pendingCameraPos also serves as the
     * marker that a request carries data.
     */
    private int pendingCloudColor;
    private CloudStatus pendingCloudStatus = CloudStatus.FAST;
    private float pendingCloudHeight;
    private int pendingCloudRange;
    private Vec3 pendingCameraPos;
    private long pendingGameTime;
    private float pendingPartialTick;

    private VolumetricCloudRenderer() {
    }

    /**
     * Creates the instance only once; later calls keep the existing one and its GPU resources.
     */
    public static void ensureInitialized() {
        if (INSTANCE == null) {
            INSTANCE = new VolumetricCloudRenderer();
        }
    }

    public static VolumetricCloudRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * False after close as well as when the pack setting is off.
     */
    public static boolean isEnabled() {
        return INSTANCE != null && ShaderPackManager.isVolumetricCloudsEnabled();
    }

    /**
     * Must run before render each frame. It clears any previous request first, so a request left
     * over from an earlier frame cannot be executed. Without a camera state the frame stays
     * unprepared and every later step returns false.
     */
    public void beginFrame(CameraRenderState cameraState, LevelRenderState levelRenderState,
                           Matrix4fc projectionMatrix, Matrix4fc modelViewMatrix,
                           Vector4f fallbackFogColor, RenderTarget mainTarget) {
        this.cloudRequestedThisFrame = false;
        this.pendingCameraPos = null;
        if (cameraState == null) {
            this.preparedThisFrame = false;
            return;
        }

        // GPU resources, including the noise texture, are built here on the first prepared frame,
        // before any execute.
        ensureGpuResources();
        // Explicit matrices take precedence, the camera state's matrices are the fallback, and
        // identity is the last resort.
        if (projectionMatrix != null) {
            this.inverseProjection.set(projectionMatrix).invert();
        } else if (cameraState.projectionMatrix != null) {
            this.inverseProjection.set(cameraState.projectionMatrix).invert();
        } else {
            this.inverseProjection.identity();
        }
        if (modelViewMatrix != null) {
            this.inverseModelView.set(modelViewMatrix).invert();
        } else if (cameraState.viewRotationMatrix != null) {
            this.inverseModelView.set(cameraState.viewRotationMatrix).invert();
        } else {
            this.inverseModelView.identity();
        }

        // cloudEnd is floored at 64, so a cloudEnd of 20 is stored as 64. If neither fog data nor
        // a fallback colour is given, colour and end keep last frame's values.
        if (cameraState.fogData != null) {
            this.preparedFogCloudEnd = Math.max(64.0F, cameraState.fogData.cloudEnd);
            if (cameraState.fogData.color != null) {
                this.fogColor.set(cameraState.fogData.color);
            } else if (fallbackFogColor != null) {
                this.fogColor.set(fallbackFogColor);
            }
        } else if (fallbackFogColor != null) {
            this.fogColor.set(fallbackFogColor);
            this.preparedFogCloudEnd = 1024.0F;
        }

        this.sunDirection.set(0.0F, 1.0F, 0.0F);
        this.moonDirection.set(0.0F, -1.0F, 0.0F);
        this.preparedSunVisibility = 1.0F;
        this.preparedMoonVisibility = 0.0F;
        this.preparedRainFactor = 0.0F;

        if (levelRenderState != null && levelRenderState.skyRenderState != null) {
            CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.sunAngle, this.sunDirection);
            CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.moonAngle, this.moonDirection);
            float sunElevation = this.sunDirection.y;
            // Sun visibility ramps from 0 at elevation -0.08 to 1 at 0.16; for example, elevation
            // 0.04 gives 0.12 / 0.24 = 0.5. Moon visibility ramps the other way, from 0 at sun
            // elevation 0.04 to 1 at -0.18, so between -0.08 and 0.04 both are partly visible.
            this.preparedSunVisibility = clamp01((sunElevation + 0.08F) / 0.24F);
            this.preparedMoonVisibility = clamp01((-sunElevation + 0.04F) / 0.22F);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            // Rain is sampled at partial tick 1.0 and clamped to [0,1]; with no level loaded it
            // stays 0.
            this.preparedRainFactor = clamp01(minecraft.level.getRainLevel(1.0F));
        }

        // Screen size is floored at 1, so the trace size divisions never yield zero.
        if (mainTarget != null) {
            this.screenWidth = Math.max(1, mainTarget.width);
            this.screenHeight = Math.max(1, mainTarget.height);
        }
        this.preparedThisFrame = true;
    }

    /**
     * Queues the cloud draw rather than drawing it: it only stores the arguments and returns true
     * if execute may later run. It returns false when the frame is unprepared, clouds are OFF, the
     * camera position is missing, or either pipeline is not loaded.
     */
    public boolean render(int cloudColor, CloudStatus cloudStatus, float cloudHeight,
                          int cloudRange, Vec3 cameraPos, long gameTime, float partialTick) {
        if (!this.preparedThisFrame || cloudStatus == CloudStatus.OFF || cameraPos == null) {
            return false;
        }
        if (VolumetricCloudPipelines.VOLUMETRIC_CLOUDS == null
                || VolumetricCloudPipelines.VOLUMETRIC_CLOUDS_COMPOSITE == null) {
            return false;
        }

        this.pendingCloudColor = cloudColor;
        this.pendingCloudStatus = cloudStatus;
        this.pendingCloudHeight = cloudHeight;
        this.pendingCloudRange = cloudRange;
        this.pendingCameraPos = cameraPos;
        this.pendingGameTime = gameTime;
        this.pendingPartialTick = partialTick;
        this.cloudRequestedThisFrame = true;
        return true;
    }

    /**
     * Same first three conditions that canExecute checks, without looking at the render targets.
     */
    public boolean isRequestedThisFrame() {
        return this.preparedThisFrame && this.cloudRequestedThisFrame && this.pendingCameraPos != null;
    }

    /**
     * Overload that owns its encoder; the encoder is submitted in the finally block even when
     * nothing was recorded.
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
     * Records the trace pass and the composite pass onto the caller's encoder without submitting
     * it. When inputs fail canExecute or the trace target has no colour view, it returns before
     * the try block, leaving the request flag set and no time recorded.
     */
    public boolean execute(CommandEncoder encoder, RenderTarget sourceColorTarget,
                           RenderTarget outputTarget, RenderTarget depthTarget) {
        long executeStart = System.nanoTime();
        if (encoder == null || !canExecute(sourceColorTarget, outputTarget, depthTarget)) {
            return false;
        }

        ensureGpuResources();
        // Trace size follows the current quality preset, so a preset or window size change
        // reallocates the target here.
        ensureTraceTarget(getTraceWidth(), getTraceHeight());
        if (this.cloudTraceTarget == null || this.cloudTraceTarget.getColorTextureView() == null) {
            return false;
        }
        try {
            // Upload must precede both passes so the trace pass reads this frame's parameters from
            // paramsSlice.
            upload(encoder);

            try (RenderPass renderPass = encoder.createRenderPass(
                    () -> "Selvilin Cloud Trace",
                    this.cloudTraceTarget.getColorTextureView(),
                    OptionalInt.empty(),
                    null,
                    OptionalDouble.empty()
            )) {
                renderPass.setPipeline(VolumetricCloudPipelines.VOLUMETRIC_CLOUDS);
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.bindTexture("CloudNoiseSampler", this.cloudNoiseTextureView, this.noiseSampler);
                renderPass.setUniform("CloudParams", this.paramsSlice);
                int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.CLOUD);
                renderPass.draw(0, 3);
                GpuPassProfiler.end(renderPass, gpuSample);
            }

            // The trace is read through the linear sampler, so a reduced-size trace is filtered
            // when stretched over the output. Depth uses the nearest sampler so neighbouring depth
            // values are not blended.
            try (RenderPass renderPass = encoder.createRenderPass(
                    () -> "Selvilin Cloud Composite",
                    outputTarget.getColorTextureView(),
                    OptionalInt.empty(),
                    null,
                    OptionalDouble.empty()
            )) {
                renderPass.setPipeline(VolumetricCloudPipelines.VOLUMETRIC_CLOUDS_COMPOSITE);
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.bindTexture("SceneColorSampler", sourceColorTarget.getColorTextureView(), this.linearSampler);
                renderPass.bindTexture("SceneDepthSampler", depthTarget.getDepthTextureView(), this.depthSampler);
                renderPass.bindTexture("CloudTraceSampler", this.cloudTraceTarget.getColorTextureView(), this.linearSampler);
                int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.CLOUD);
                renderPass.draw(0, 3);
                GpuPassProfiler.end(renderPass, gpuSample);
            }
            return true;
        } finally {
            // Clearing the flag here consumes the request even if a pass throws, so a second
            // execute in the same frame does nothing.
            this.cloudRequestedThisFrame = false;
            DrawStats.recordCloudExecuteNanos(System.nanoTime() - executeStart);
        }
    }

    /**
     * Every pipeline and texture the two passes bind must exist; any null makes execute a no-op.
     */
    private boolean canExecute(RenderTarget sourceColorTarget, RenderTarget outputTarget, RenderTarget depthTarget) {
        return this.preparedThisFrame
                && this.cloudRequestedThisFrame
                && this.pendingCameraPos != null
                && sourceColorTarget != null
                && sourceColorTarget.getColorTexture() != null
                && outputTarget != null
                && outputTarget.getColorTexture() != null
                && depthTarget != null
                && depthTarget.getDepthTexture() != null
                && VolumetricCloudPipelines.VOLUMETRIC_CLOUDS != null
                && VolumetricCloudPipelines.VOLUMETRIC_CLOUDS_COMPOSITE != null;
    }

    /**
     * Builds the uniform block from the per-frame and pending values and writes it to the GPU
     * buffer through the encoder. The quality preset picks step count, step length and detail mix:
     * HIGH gives 20 steps of 56 units with detail mix 0.46, and OFF gives zero for all three.
     */
    private void upload(CommandEncoder encoder) {
        ShaderQualityPreset quality = ShaderPackManager.getCloudQualityPreset();
        Vec3 cameraPos = this.pendingCameraPos;
        if (cameraPos == null) {
            return;
        }

        float maxSteps = switch (quality) {
            case LOW -> 10.0F;
            case MEDIUM -> 14.0F;
            case HIGH -> 20.0F;
            case ULTRA -> 28.0F;
            case OFF -> 0.0F;
        };
        float stepLength = switch (quality) {
            case LOW -> 88.0F;
            case MEDIUM -> 72.0F;
            case HIGH -> 56.0F;
            case ULTRA -> 42.0F;
            case OFF -> 0.0F;
        };
        float detailMix = switch (quality) {
            case LOW -> 0.22F;
            case MEDIUM -> 0.34F;
            case HIGH -> 0.46F;
            case ULTRA -> 0.58F;
            case OFF -> 0.0F;
        };
        // Distance is the smaller of the fog end times 1.08 and the cloud range times 16, never
        // below 256. With fog end 1024 and range 64, min(1105.92, 1024) = 1024; with range 8,
        // min(1105.92, 128) = 128, which is raised to 256.
        float maxDistance = Math.max(256.0F, Math.min(this.preparedFogCloudEnd * 1.08F, this.pendingCloudRange * 16.0F));
        // For example, game time 1000 with partial tick 0.5 gives 1000.5 × 0.0022 = 2.2011.
        float cloudTime = ((this.pendingGameTime + this.pendingPartialTick) * 0.0022F);

        DrawStats.recordCloudDebug(this.traceWidth, this.traceHeight, (int) maxSteps, 2);

        // Unpacks an ARGB-packed int into 0..1 channels. When the top byte is 0 or 1, each channel
        // is raised to a floor: 0x00808080 gives about 0.502 per channel, raised to 0.76, 0.8 and
        // 0.86.
        float cloudR = ((this.pendingCloudColor >> 16) & 255) / 255.0F;
        float cloudG = ((this.pendingCloudColor >> 8) & 255) / 255.0F;
        float cloudB = (this.pendingCloudColor & 255) / 255.0F;
        if (((this.pendingCloudColor >>> 24) & 255) <= 1) {
            cloudR = Math.max(cloudR, 0.76F);
            cloudG = Math.max(cloudG, 0.8F);
            cloudB = Math.max(cloudB, 0.86F);
        }

        // Full rain (factor 1.0) subtracts 0.03 from low-layer coverage, adds 8 to its thickness
        // and subtracts 0.015 from high-layer coverage. MEDIUM in full rain therefore gives low
        // coverage 0.69 and thickness 36.
        float rainCoverageBoost = this.preparedRainFactor * 0.03F;
        float lowLayerAltitude = this.pendingCloudHeight - 14.0F;
        float lowLayerThickness = switch (quality) {
            case LOW -> 22.0F;
            case MEDIUM -> 28.0F;
            case HIGH -> 34.0F;
            case ULTRA -> 38.0F;
            case OFF -> 0.0F;
        } + (this.preparedRainFactor * 8.0F);
        // The high layer sits 96 units above the cloud height, while the low layer sits 14 below
        // it.
        float highLayerAltitude = this.pendingCloudHeight + 96.0F;
        float highLayerThickness = switch (quality) {
            case LOW -> 10.0F;
            case MEDIUM -> 12.0F;
            case HIGH -> 14.0F;
            case ULTRA -> 16.0F;
            case OFF -> 0.0F;
        };
        float lowLayerCoverage = switch (quality) {
            case LOW -> 0.76F;
            case MEDIUM -> 0.72F;
            case HIGH -> 0.68F;
            case ULTRA -> 0.64F;
            case OFF -> 1.0F;
        } - rainCoverageBoost;
        float highLayerCoverage = switch (quality) {
            case LOW -> 0.87F;
            case MEDIUM -> 0.83F;
            case HIGH -> 0.79F;
            case ULTRA -> 0.75F;
            case OFF -> 1.0F;
        } - (this.preparedRainFactor * 0.015F);
        // 1 only for FANCY cloud status; FAST yields 0.
        float fancyFlag = this.pendingCloudStatus == CloudStatus.FANCY ? 1.0F : 0.0F;

        // Layout: inverse projection at byte 0, inverse model-view at 64, then twelve vec4s from
        // 128 to 320. The explicit position calls are needed because JOML's get writes at the
        // buffer's position without advancing it.
        this.uploadBuffer.clear();
        this.inverseProjection.get(this.uploadBuffer);
        this.uploadBuffer.position(64);
        this.inverseModelView.get(this.uploadBuffer);
        this.uploadBuffer.position(128);
        putVec4((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z, cloudTime);
        putVec4(cloudR, cloudG, cloudB, this.preparedRainFactor);
        putVec4(this.sunDirection.x, this.sunDirection.y, this.sunDirection.z, this.preparedSunVisibility);
        putVec4(this.moonDirection.x, this.moonDirection.y, this.moonDirection.z, this.preparedMoonVisibility);
        putVec4(this.fogColor.x, this.fogColor.y, this.fogColor.z, this.preparedFogCloudEnd);
        // Screen and trace sizes go in as floats, occupying one vec4 like every other slot.
        putVec4(this.screenWidth, this.screenHeight, this.traceWidth, this.traceHeight);
        putVec4(maxSteps, stepLength, detailMix, fancyFlag);
        putVec4(lowLayerAltitude, lowLayerThickness, maxDistance, lowLayerCoverage);
        putVec4(0.00076F, 4.0F + (detailMix * 2.4F), 0.82F, 0.28F);
        putVec4(highLayerAltitude, highLayerThickness, maxDistance * 1.12F, highLayerCoverage);
        putVec4(0.00102F, 5.2F + (detailMix * 2.8F), 0.54F, 0.42F);
        putVec4(0.22F, 0.58F, 0.0F, 0.0F);
        // clear left the limit at 320, so rewinding to position 0 makes the write copy the whole
        // block.
        this.uploadBuffer.rewind();
        encoder.writeToBuffer(this.paramsSlice, this.uploadBuffer);
    }

    /**
     * The params buffer doubles as the created flag: once it exists, none of these resources are
     * rebuilt for the life of this instance.
     */
    private void ensureGpuResources() {
        if (this.paramsBuffer != null) {
            return;
        }

        this.paramsBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:volumetric_cloud_params",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                CLOUD_PARAMS_BYTES
        );
        this.paramsSlice = this.paramsBuffer.slice();
        // Linear clamped sampler for scene colour and the trace, nearest clamped for depth,
        // repeating linear for the tiling noise.
        this.linearSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty()
        );
        this.depthSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST,
                FilterMode.NEAREST,
                1,
                OptionalDouble.empty()
        );
        this.noiseSampler = RenderSystem.getDevice().createSampler(
                AddressMode.REPEAT,
                AddressMode.REPEAT,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty()
        );
        createCloudNoiseTexture();
    }

    /**
     * Fills each texel with four noise fields: broad shapes in red, finer cells in green, a ridged
     * detail field in blue and a very coarse field in alpha. Each field's frequency equals its
     * tiling period (4, 9, 18, 2), so u going from 0 to 1 advances x by exactly one period and the
     * texture wraps seamlessly under the repeating sampler.
     */
    private void createCloudNoiseTexture() {
        byte[] noiseData = new byte[CLOUD_NOISE_SIZE * CLOUD_NOISE_SIZE * 4];
        for (int y = 0; y < CLOUD_NOISE_SIZE; y++) {
            for (int x = 0; x < CLOUD_NOISE_SIZE; x++) {
                float u = x / (float) CLOUD_NOISE_SIZE;
                float v = y / (float) CLOUD_NOISE_SIZE;
                float broad = tileableFbm(u * 4.0F + 1.3F, v * 4.0F - 2.1F, 4, 3);
                float cells = tileableFbm(u * 9.0F - 4.7F, v * 9.0F + 3.6F, 9, 2);
                // Folding n into 1 - |2n - 1| makes a ridge: n = 0.5 gives 1, n = 0 or 1 gives 0,
                // and n = 0.25 gives 0.5.
                float detail = 1.0F - Math.abs((tileableFbm(u * 18.0F + 2.9F, v * 18.0F - 6.4F, 18, 2) * 2.0F) - 1.0F);
                float weather = tileableFbm(u * 2.0F + 7.1F, v * 2.0F - 5.2F, 2, 3);
                int index = (y * CLOUD_NOISE_SIZE + x) * 4;
                noiseData[index] = (byte) toByte(broad);
                noiseData[index + 1] = (byte) toByte(cells);
                noiseData[index + 2] = (byte) toByte(detail);
                noiseData[index + 3] = (byte) toByte(weather);
            }
        }

        int usage = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST;
        this.cloudNoiseTexture = RenderSystem.getDevice().createTexture(
                () -> "selvilin:cloud_noise",
                usage,
                GpuFormat.RGBA8_UNORM,
                CLOUD_NOISE_SIZE,
                CLOUD_NOISE_SIZE,
                1,
                1
        );
        ByteBuffer noiseBuffer = ByteBuffer.allocateDirect(noiseData.length).order(ByteOrder.nativeOrder());
        noiseBuffer.put(noiseData);
        noiseBuffer.rewind();
        // A separate encoder is created and submitted so the texture contents upload independently
        // of any frame's encoder.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToTexture(this.cloudNoiseTexture, noiseBuffer, NativeImage.Format.RGBA, 0, 0, 0, 0, CLOUD_NOISE_SIZE, CLOUD_NOISE_SIZE);
        encoder.submit();
        this.cloudNoiseTextureView = RenderSystem.getDevice().createTextureView(this.cloudNoiseTexture);
    }

    /**
     * Reuses the target while its size matches; otherwise frees the old one and allocates one at
     * the new size.
     */
    private void ensureTraceTarget(int width, int height) {
        if (this.cloudTraceTarget != null && this.traceWidth == width && this.traceHeight == height) {
            return;
        }

        destroyTraceTarget();
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(width, height, false, 0);
        this.cloudTraceTarget = descriptor.allocate();
        descriptor.prepare(this.cloudTraceTarget);
        this.traceWidth = width;
        this.traceHeight = height;
    }

    /**
     * Resetting the size to -1 forces the next ensureTraceTarget to allocate.
     */
    private void destroyTraceTarget() {
        if (this.cloudTraceTarget != null) {
            this.cloudTraceTarget.destroyBuffers();
            this.cloudTraceTarget = null;
        }
        this.traceWidth = -1;
        this.traceHeight = -1;
    }

    /**
     * LOW traces at a quarter of each screen dimension, MEDIUM and HIGH at half, ULTRA and OFF at
     * full size; 1920×1080 on LOW gives 480×270. The floor of 1 keeps tiny screens at least 1×1
     * after integer division.
     */
    private int getTraceWidth() {
        int divisor = switch (ShaderPackManager.getCloudQualityPreset()) {
            case LOW -> 4;
            case MEDIUM, HIGH -> 2;
            case ULTRA, OFF -> 1;
        };
        return Math.max(1, this.screenWidth / divisor);
    }

    /**
     * Same divisor rule as getTraceWidth, applied to the height.
     */
    private int getTraceHeight() {
        int divisor = switch (ShaderPackManager.getCloudQualityPreset()) {
            case LOW -> 4;
            case MEDIUM, HIGH -> 2;
            case ULTRA, OFF -> 1;
        };
        return Math.max(1, this.screenHeight / divisor);
    }

    /**
     * Writes four floats at the current position and advances it 16 bytes, so successive calls
     * fill consecutive vec4 slots.
     */
    private void putVec4(float x, float y, float z, float w) {
        this.uploadBuffer.putFloat(x);
        this.uploadBuffer.putFloat(y);
        this.uploadBuffer.putFloat(z);
        this.uploadBuffer.putFloat(w);
    }

    /**
     * Rounds to nearest: 0.5 gives 127.5 + 0.5 = 128. Inputs outside [0,1] clamp to 0 or 255.
     */
    private static int toByte(float value) {
        return Math.max(0, Math.min(255, (int) ((clamp01(value) * 255.0F) + 0.5F)));
    }

    /**
     * Sums octaves of value noise, each at double frequency and period and half amplitude (0.58,
     * 0.29, 0.145, ...), then divides by the total amplitude so the result stays in [0,1). The
     * per-octave offsets keep tiling intact, because doubling a shift of one period gives a shift
     * of the doubled period. Zero octaves returns 0.
     */
    private static float tileableFbm(float x, float y, int period, int octaves) {
        float value = 0.0F;
        float amplitude = 0.58F;
        float normalizer = 0.0F;
        float sampleX = x;
        float sampleY = y;
        int currentPeriod = period;
        for (int octave = 0; octave < octaves; octave++) {
            value += tileableValueNoise(sampleX, sampleY, currentPeriod) * amplitude;
            normalizer += amplitude;
            sampleX = (sampleX * 2.0F) + 17.3F;
            sampleY = (sampleY * 2.0F) - 11.7F;
            currentPeriod *= 2;
            amplitude *= 0.5F;
        }
        return normalizer > 0.0F ? value / normalizer : 0.0F;
    }

    /**
     * Bilinearly blends hashed values at the four surrounding integer lattice corners, using
     * smoothstep weights so the result changes smoothly across cell edges. At a lattice point it
     * returns that corner's hash exactly.
     */
    private static float tileableValueNoise(float x, float y, int period) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = smooth01(x - x0);
        float fy = smooth01(y - y0);
        float a = tileableHash(x0, y0, period);
        float b = tileableHash(x0 + 1, y0, period);
        float c = tileableHash(x0, y0 + 1, period);
        float d = tileableHash(x0 + 1, y0 + 1, period);
        float xBlend0 = a + ((b - a) * fx);
        float xBlend1 = c + ((d - c) * fx);
        return xBlend0 + ((xBlend1 - xBlend0) * fy);
    }

    /**
     * Corners are wrapped modulo the period before hashing, so lattice points one period apart get
     * the same value. The max with 1 keeps floorMod from dividing by zero for a zero or negative
     * period. The low 24 bits divided by 2^24 give a value in [0,1).
     */
    private static float tileableHash(int x, int y, int period) {
        int wrappedX = Math.floorMod(x, Math.max(period, 1));
        int wrappedY = Math.floorMod(y, Math.max(period, 1));
        long bits = 0x9E3779B97F4A7C15L;
        bits ^= wrappedX * 0xC2B2AE3D27D4EB4FL;
        bits ^= wrappedY * 0x165667B19E3779F9L;
        bits ^= bits >>> 33;
        bits *= 0xFF51AFD7ED558CCDL;
        bits ^= bits >>> 33;
        bits *= 0xC4CEB9FE1A85EC53L;
        bits ^= bits >>> 33;
        return (bits & 0xFFFFFFL) / 16777216.0F;
    }

    /**
     * Cubic 3t² - 2t³ keeps 0 and 1 fixed with zero slope there; 0.25 maps to 0.15625 and 0.5
     * stays 0.5.
     */
    private static float smooth01(float value) {
        return value * value * (3.0F - (2.0F * value));
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Releases every GPU object and drops the instance, so the next ensureInitialized builds fresh
     * resources. The noise view is closed before the texture it views.
     */
    public static void close() {
        if (INSTANCE != null) {
            INSTANCE.destroyTraceTarget();
            if (INSTANCE.paramsBuffer != null) {
                INSTANCE.paramsBuffer.close();
            }
            if (INSTANCE.linearSampler != null) {
                INSTANCE.linearSampler.close();
            }
            if (INSTANCE.depthSampler != null) {
                INSTANCE.depthSampler.close();
            }
            if (INSTANCE.noiseSampler != null) {
                INSTANCE.noiseSampler.close();
            }
            if (INSTANCE.cloudNoiseTextureView != null) {
                INSTANCE.cloudNoiseTextureView.close();
            }
            if (INSTANCE.cloudNoiseTexture != null) {
                INSTANCE.cloudNoiseTexture.close();
            }
            INSTANCE = null;
        }
    }
}
