/*
 * Renders volumetric clouds in two GPU passes: a ray-march pass into a trace target that may be
 * smaller than the screen, then a composite pass that combines that trace with scene color and
 * depth into an output target. Each frame the caller runs beginFrame, which captures inverted
 * matrices, fog, sun and moon directions, rain and screen size. It then runs request, which stores
 * cloud color, height, range, camera position and time, and finally execute, which uploads a
 * 320-byte uniform block and records both passes. GPU resources are created lazily on a shared
 * singleton and released by the static close. The preparedThisFrame and requestedThisFrame flags
 * let execute draw only after both earlier steps succeeded in the same frame.
 */
package com.selvilin.shaders.render.cloud;

import com.mojang.blaze3d.GpuFormat;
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
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.selvilin.shaders.config.ShaderQualityPreset;
import com.selvilin.shaders.render.ShaderRenderTargets;
import com.selvilin.shaders.render.sky.CustomCelestials;
import com.selvilin.shaders.runtime.ShaderPipelines;
import com.selvilin.shaders.runtime.ShaderRuntime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.OptionalDouble;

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
     * Uniform block size: two 4x4 float matrices (128 bytes) plus the twelve vec4s written in
     * upload (192 bytes), so each upload fills the buffer exactly.
     */
    private static final int CLOUD_PARAMS_BYTES = 320;
    /**
     * Side length of the square procedural noise texture; at four bytes per texel its data array
     * is 256*256*4 = 262,144 bytes.
     */
    private static final int CLOUD_NOISE_SIZE = 256;

    /**
     * Shared by get and close; close sets it back to null, so the next get builds a new renderer
     * with fresh GPU resources.
     */
    private static VolumetricCloudRenderer instance;

    /**
     * Staging buffer reused for every upload, sized to match paramsBuffer.
     */
    private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(CLOUD_PARAMS_BYTES).order(ByteOrder.nativeOrder());
    private final Matrix4f inverseProjection = new Matrix4f();
    private final Matrix4f inverseModelView = new Matrix4f();
    /**
     * Sun and moon directions are reset to straight up and straight down at the start of every
     * prepared frame, and replaced only when sky state is available.
     */
    private final Vector3f sunDirection = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f moonDirection = new Vector3f(0.0F, -1.0F, 0.0F);
    /**
     * Unlike the directions, fog color keeps its previous value when a frame supplies neither fog
     * data nor a fallback color.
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
     * Set by beginFrame; requestedThisFrame is set by request and cleared by beginFrame and by a
     * successful execute.
     */
    private boolean preparedThisFrame;
    private boolean requestedThisFrame;
    private float preparedFogCloudEnd = 1024.0F;
    private float preparedSunVisibility = 1.0F;
    private float preparedMoonVisibility;
    private float preparedRainFactor;
    private int screenWidth = 1;
    private int screenHeight = 1;
    /**
     * A value of -1 means no trace target is allocated, so ensureTraceTarget never treats a stale
     * size as a match.
     */
    private int traceWidth = -1;
    private int traceHeight = -1;

    /**
     * Pending values are stored by request and read only by upload during execute.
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

    public static VolumetricCloudRenderer get() {
        if (instance == null) {
            instance = new VolumetricCloudRenderer();
        }
        return instance;
    }

    public static boolean isEnabled() {
        return ShaderRuntime.pipelineState().cloudsEnabled();
    }

    /**
     * Clears the previous request first, so a request left over from the last frame cannot carry
     * into this one; when clouds are disabled or there is no camera, it leaves the frame
     * unprepared.
     */
    public void beginFrame(CameraRenderState cameraState,
                           LevelRenderState levelRenderState,
                           Matrix4fc projectionMatrix,
                           Matrix4fc modelViewMatrix,
                           Vector4f fallbackFogColor,
                           RenderTarget mainTarget) {
        this.requestedThisFrame = false;
        this.pendingCameraPos = null;
        if (!isEnabled() || cameraState == null) {
            this.preparedThisFrame = false;
            return;
        }

        this.ensureGpuResources();

        // Prefers the explicit projection, then the camera's own matrix, then identity; the
        // model-view below follows the same order.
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

        // The cloud fog end is floored at 64; for example, a cloudEnd of 20 becomes 64. The
        // fallback branch resets it to 1024. If neither branch runs, the previous frame's values
        // stay.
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

        // Defaults are restored before the sky check, so a frame without sky state does not reuse
        // last frame's directions or visibilities.
        this.sunDirection.set(0.0F, 1.0F, 0.0F);
        this.moonDirection.set(0.0F, -1.0F, 0.0F);
        this.preparedSunVisibility = 1.0F;
        this.preparedMoonVisibility = 0.0F;
        this.preparedRainFactor = 0.0F;

        if (levelRenderState != null && levelRenderState.skyRenderState != null) {
            CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.sunAngle, this.sunDirection);
            CustomCelestials.setCelestialDirection(levelRenderState.skyRenderState.moonAngle, this.moonDirection);
            float sunElevation = this.sunDirection.y;
            // Sun visibility ramps from 0 at sun elevation -0.08 to 1 at 0.16; y=0.04 gives
            // 0.12/0.24 = 0.5. Moon visibility ramps from 0 at sun y=0.04 to 1 at y=-0.18. At y=0
            // both are nonzero (0.33 and 0.18), so they overlap around the horizon.
            this.preparedSunVisibility = clamp01((sunElevation + 0.08F) / 0.24F);
            this.preparedMoonVisibility = clamp01((-sunElevation + 0.04F) / 0.22F);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            // Rain level is sampled at partial tick 1.0 and clamped to [0,1].
            this.preparedRainFactor = clamp01(minecraft.level.getRainLevel(1.0F));
        }

        // Screen size is floored at 1, so trace dimensions derived from it stay positive.
        if (mainTarget != null) {
            this.screenWidth = Math.max(1, mainTarget.width);
            this.screenHeight = Math.max(1, mainTarget.height);
        }

        this.preparedThisFrame = true;
    }

    /**
     * Returns false without storing anything when the frame is unprepared, clouds are OFF, the
     * camera position is missing or either pipeline is not loaded.
     */
    public boolean request(int cloudColor,
                           CloudStatus cloudStatus,
                           float cloudHeight,
                           int cloudRange,
                           Vec3 cameraPos,
                           long gameTime,
                           float partialTick) {
        if (!this.preparedThisFrame
                || cloudStatus == CloudStatus.OFF
                || cameraPos == null
                || ShaderPipelines.VOLUMETRIC_CLOUDS == null
                || ShaderPipelines.VOLUMETRIC_CLOUDS_COMPOSITE == null) {
            return false;
        }
        this.pendingCloudColor = cloudColor;
        this.pendingCloudStatus = cloudStatus;
        this.pendingCloudHeight = cloudHeight;
        this.pendingCloudRange = cloudRange;
        this.pendingCameraPos = cameraPos;
        this.pendingGameTime = gameTime;
        this.pendingPartialTick = partialTick;
        this.requestedThisFrame = true;
        return true;
    }

    public boolean isRequestedThisFrame() {
        return this.preparedThisFrame && this.requestedThisFrame && this.pendingCameraPos != null;
    }

    /**
     * Returns false with nothing drawn if any prerequisite is missing. On success it clears
     * requestedThisFrame, so a second call in the same frame draws nothing.
     */
    public boolean execute(CommandEncoder encoder, RenderTarget sourceColorTarget, RenderTarget outputTarget, RenderTarget depthTarget) {
        if (encoder == null || !this.canExecute(sourceColorTarget, outputTarget, depthTarget)) {
            return false;
        }

        this.ensureGpuResources();
        // Reallocates the trace target whenever the screen size or quality divisor changed since
        // the last allocation.
        this.ensureTraceTarget(this.traceWidth(), this.traceHeight());
        if (this.cloudTraceTarget == null || this.cloudTraceTarget.getColorTextureView() == null) {
            return false;
        }

        // The parameters are written before the passes are recorded, so the trace pass reads this
        // frame's values.
        this.upload(encoder);

        // The trace pass has no depth attachment and no clear, and issues a single three-vertex
        // draw using the noise texture and the CloudParams uniform.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Selvilin Volumetric Cloud Trace",
                this.cloudTraceTarget.getColorTextureView(),
                Optional.empty(),
                null,
                OptionalDouble.empty()
        )) {
            pass.setPipeline(ShaderPipelines.VOLUMETRIC_CLOUDS);
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("CloudNoiseSampler", this.cloudNoiseTextureView, this.noiseSampler);
            pass.setUniform("CloudParams", this.paramsSlice);
            pass.draw(3, 1, 0, 0);
        }

        // The scene color is sampled with the nearest-filter sampler, so its pixels pass through
        // unfiltered. The trace, which may be at a lower resolution, is sampled with linear
        // filtering when the two are combined.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "Selvilin Volumetric Cloud Composite",
                outputTarget.getColorTextureView(),
                Optional.empty(),
                null,
                OptionalDouble.empty()
        )) {
            pass.setPipeline(ShaderPipelines.VOLUMETRIC_CLOUDS_COMPOSITE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("SceneColorSampler", sourceColorTarget.getColorTextureView(), this.depthSampler);
            pass.bindTexture("SceneDepthSampler", depthTarget.getDepthTextureView(), this.depthSampler);
            pass.bindTexture("CloudTraceSampler", this.cloudTraceTarget.getColorTextureView(), this.linearSampler);
            pass.draw(3, 1, 0, 0);
        }

        this.requestedThisFrame = false;
        return true;
    }

    /**
     * Repeats the isRequestedThisFrame checks and also requires the source color, output color and
     * depth textures and both pipelines to exist.
     */
    private boolean canExecute(RenderTarget sourceColorTarget, RenderTarget outputTarget, RenderTarget depthTarget) {
        return this.preparedThisFrame
                && this.requestedThisFrame
                && this.pendingCameraPos != null
                && sourceColorTarget != null
                && sourceColorTarget.getColorTexture() != null
                && outputTarget != null
                && outputTarget.getColorTexture() != null
                && depthTarget != null
                && depthTarget.getDepthTexture() != null
                && ShaderPipelines.VOLUMETRIC_CLOUDS != null
                && ShaderPipelines.VOLUMETRIC_CLOUDS_COMPOSITE != null;
    }

    /**
     * Derives ray-march and layer settings from the cloud quality preset, then packs them with the
     * captured frame state into uploadBuffer in the fixed uniform layout.
     */
    private void upload(CommandEncoder encoder) {
        ShaderQualityPreset quality = ShaderRuntime.config().cloudQualityPreset();
        Vec3 cameraPos = this.pendingCameraPos;
        if (cameraPos == null) {
            return;
        }

        // Higher presets take more steps of shorter length; OFF yields zeros for steps, step
        // length and detail.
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
        // Ray distance is the smaller of 1.08 times the fog end and 16 times the cloud range,
        // floored at 256. With fog end 1024 and range 32 this is min(1105.92, 512) = 512; with
        // range 8 the floor gives 256.
        float maxDistance = Math.max(256.0F, Math.min(this.preparedFogCloudEnd * 1.08F, this.pendingCloudRange * 16.0F));
        // Time is ticks plus partial tick, scaled; tick 10000 at partial 0.5 gives 22.0011.
        float cloudTime = (this.pendingGameTime + this.pendingPartialTick) * 0.0022F;
        // The color is read as ARGB. When alpha is 0 or 1, RGB is raised to a pale minimum, so
        // 0x00000000 becomes (0.76, 0.80, 0.86).
        float cloudR = ((this.pendingCloudColor >> 16) & 0xFF) / 255.0F;
        float cloudG = ((this.pendingCloudColor >> 8) & 0xFF) / 255.0F;
        float cloudB = (this.pendingCloudColor & 0xFF) / 255.0F;
        int alpha = (this.pendingCloudColor >>> 24) & 0xFF;
        if (alpha <= 1) {
            cloudR = Math.max(cloudR, 0.76F);
            cloudG = Math.max(cloudG, 0.80F);
            cloudB = Math.max(cloudB, 0.86F);
        }

        // Rain thickens the low layer by up to 8 and lowers the two coverage values by up to 0.03
        // and 0.015. At HIGH with full rain: thickness 42, low coverage 0.65, high coverage 0.775.
        float rainCoverageBoost = this.preparedRainFactor * 0.03F;
        // The low layer sits 14 below the cloud height and the high layer 96 above it.
        float lowLayerAltitude = this.pendingCloudHeight - 14.0F;
        float lowLayerThickness = switch (quality) {
            case LOW -> 22.0F;
            case MEDIUM -> 28.0F;
            case HIGH -> 34.0F;
            case ULTRA -> 38.0F;
            case OFF -> 0.0F;
        } + this.preparedRainFactor * 8.0F;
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
        } - this.preparedRainFactor * 0.015F;
        float fancyFlag = this.pendingCloudStatus == CloudStatus.FANCY ? 1.0F : 0.0F;

        // Bytes 0-63 hold the inverse projection and 64-127 the inverse model-view, followed by
        // twelve vec4s from byte 128. JOML's Matrix4f.get(ByteBuffer) writes at the current
        // position without advancing it, so each position call is needed.
        this.uploadBuffer.clear();
        this.inverseProjection.get(this.uploadBuffer);
        this.uploadBuffer.position(64);
        this.inverseModelView.get(this.uploadBuffer);
        this.uploadBuffer.position(128);
        this.putVec4((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z, cloudTime);
        this.putVec4(cloudR, cloudG, cloudB, this.preparedRainFactor);
        this.putVec4(this.sunDirection.x, this.sunDirection.y, this.sunDirection.z, this.preparedSunVisibility);
        this.putVec4(this.moonDirection.x, this.moonDirection.y, this.moonDirection.z, this.preparedMoonVisibility);
        this.putVec4(this.fogColor.x, this.fogColor.y, this.fogColor.z, this.preparedFogCloudEnd);
        this.putVec4(this.screenWidth, this.screenHeight, this.traceWidth, this.traceHeight);
        this.putVec4(maxSteps, stepLength, detailMix, fancyFlag);
        this.putVec4(lowLayerAltitude, lowLayerThickness, maxDistance, lowLayerCoverage);
        // Fixed per-layer constants follow each layer row; the second component grows with
        // detailMix, e.g. HIGH gives 4 + 0.46*2.4 = 5.104.
        this.putVec4(0.00076F, 4.0F + detailMix * 2.4F, 0.82F, 0.28F);
        this.putVec4(highLayerAltitude, highLayerThickness, maxDistance * 1.12F, highLayerCoverage);
        this.putVec4(0.00102F, 5.2F + detailMix * 2.8F, 0.54F, 0.42F);
        this.putVec4(0.22F, 0.58F, 0.0F, 0.0F);
        // clear set the limit to the full 320-byte capacity, so rewinding makes writeToBuffer send
        // the whole block from byte 0.
        this.uploadBuffer.rewind();
        encoder.writeToBuffer(this.paramsSlice, this.uploadBuffer);
    }

    /**
     * A null paramsBuffer marks that no resource exists yet, so everything below, including the
     * noise texture, is created once until close.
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
        // Clamped linear filtering is used for the trace, clamped nearest filtering for scene
        // color and depth, and repeat addressing for the noise so sampling wraps across tile
        // edges.
        this.linearSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.of(0.0)
        );
        this.depthSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST,
                FilterMode.NEAREST,
                1,
                OptionalDouble.of(0.0)
        );
        this.noiseSampler = RenderSystem.getDevice().createSampler(
                AddressMode.REPEAT,
                AddressMode.REPEAT,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty()
        );
        this.createCloudNoiseTexture();
    }

    /**
     * Fills four channels with fractal value noise. Each channel's coordinate scale equals its
     * wrap period, so its values line up across opposite texture edges. For red, u=0 and u=1 map
     * to x=1.3 and 5.3, whose lattice cells are equal modulo 4.
     */
    private void createCloudNoiseTexture() {
        byte[] data = new byte[CLOUD_NOISE_SIZE * CLOUD_NOISE_SIZE * 4];
        for (int y = 0; y < CLOUD_NOISE_SIZE; y++) {
            for (int x = 0; x < CLOUD_NOISE_SIZE; x++) {
                float u = x / (float) CLOUD_NOISE_SIZE;
                float v = y / (float) CLOUD_NOISE_SIZE;
                float broad = tileableFbm(u * 4.0F + 1.3F, v * 4.0F - 2.1F, 4, 3);
                float cells = tileableFbm(u * 9.0F - 4.7F, v * 9.0F + 3.6F, 9, 2);
                // The detail channel is ridged: 1 - |2n - 1| is 1 where the noise is 0.5 and falls
                // to 0 at its extremes.
                float detail = 1.0F - Math.abs(tileableFbm(u * 18.0F + 2.9F, v * 18.0F - 6.4F, 18, 2) * 2.0F - 1.0F);
                float weather = tileableFbm(u * 2.0F + 7.1F, v * 2.0F - 5.2F, 2, 3);
                int index = (y * CLOUD_NOISE_SIZE + x) * 4;
                data[index] = (byte) toByte(broad);
                data[index + 1] = (byte) toByte(cells);
                data[index + 2] = (byte) toByte(detail);
                data[index + 3] = (byte) toByte(weather);
            }
        }

        this.cloudNoiseTexture = RenderSystem.getDevice().createTexture(
                () -> "selvilin:cloud_noise",
                5,
                GpuFormat.RGBA8_UNORM,
                CLOUD_NOISE_SIZE,
                CLOUD_NOISE_SIZE,
                1,
                1
        );
        ByteBuffer noiseBuffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        noiseBuffer.put(data).rewind();
        // A separate encoder is submitted immediately, so the noise upload happens at creation
        // rather than inside a frame's passes.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToTexture(this.cloudNoiseTexture, noiseBuffer, 0, 0, 0, 0, CLOUD_NOISE_SIZE, CLOUD_NOISE_SIZE);
        encoder.submit();
        this.cloudNoiseTextureView = RenderSystem.getDevice().createTextureView(this.cloudNoiseTexture);
    }

    /**
     * Keeps the existing target when its size already matches; otherwise it destroys the old one
     * before allocating and preparing a new one.
     */
    private void ensureTraceTarget(int width, int height) {
        if (this.cloudTraceTarget != null && this.traceWidth == width && this.traceHeight == height) {
            return;
        }

        this.destroyTraceTarget();
        RenderTargetDescriptor descriptor = ShaderRenderTargets.color(width, height);
        this.cloudTraceTarget = descriptor.allocate();
        descriptor.prepare(this.cloudTraceTarget);
        this.traceWidth = width;
        this.traceHeight = height;
    }

    private void destroyTraceTarget() {
        if (this.cloudTraceTarget != null) {
            this.cloudTraceTarget.destroyBuffers();
            this.cloudTraceTarget = null;
        }
        this.traceWidth = -1;
        this.traceHeight = -1;
    }

    /**
     * The screen size is divided by the preset divisor and floored at 1; a 1920-wide screen at LOW
     * gives 480.
     */
    private int traceWidth() {
        return Math.max(1, this.screenWidth / traceDivisor());
    }

    private int traceHeight() {
        return Math.max(1, this.screenHeight / traceDivisor());
    }

    /**
     * LOW traces at quarter resolution, MEDIUM and HIGH at half, ULTRA and OFF at full.
     */
    private static int traceDivisor() {
        return switch (ShaderRuntime.config().cloudQualityPreset()) {
            case LOW -> 4;
            case MEDIUM, HIGH -> 2;
            case ULTRA, OFF -> 1;
        };
    }

    private void putVec4(float x, float y, float z, float w) {
        this.uploadBuffer.putFloat(x);
        this.uploadBuffer.putFloat(y);
        this.uploadBuffer.putFloat(z);
        this.uploadBuffer.putFloat(w);
    }

    /**
     * Clamps to [0,1] and rounds to the nearest byte; 0.5 gives 127.5 + 0.5, which truncates to
     * 128.
     */
    private static int toByte(float value) {
        return Math.max(0, Math.min(255, (int) (clamp01(value) * 255.0F + 0.5F)));
    }

    /**
     * Each octave doubles the frequency and period and halves the amplitude. The sum is divided by
     * the total amplitude, so the result stays in the range of the base noise. Three octaves use
     * amplitudes 0.58, 0.29 and 0.145, which sum to 1.015. Zero octaves return 0.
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
            // Each octave's coordinate is doubled and offset. Since the period doubles too, tiling
            // still holds: for red's second octave, u=0 and u=1 give 19.9 and 27.9, exactly one
            // period of 8 apart.
            sampleX = sampleX * 2.0F + 17.3F;
            sampleY = sampleY * 2.0F - 11.7F;
            currentPeriod *= 2;
            amplitude *= 0.5F;
        }
        return normalizer > 0.0F ? value / normalizer : 0.0F;
    }

    /**
     * Bilinear interpolation of four lattice hashes, with smoothstep weights so the blend has zero
     * slope at cell edges.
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
        float xBlend0 = a + (b - a) * fx;
        float xBlend1 = c + (d - c) * fx;
        return xBlend0 + (xBlend1 - xBlend0) * fy;
    }

    /**
     * Wraps lattice coordinates by the period (at least 1) so opposite edges hash identically,
     * then mixes them with multiply and xor-shift steps. The low 24 bits divided by 2^24 give a
     * value in [0,1).
     */
    private static float tileableHash(int x, int y, int period) {
        int wrappedX = Math.floorMod(x, Math.max(period, 1));
        int wrappedY = Math.floorMod(y, Math.max(period, 1));
        long bits = -7046029254386353131L;
        bits ^= wrappedX * -4417276706812531889L;
        bits ^= wrappedY * 1609587929392839161L;
        bits ^= bits >>> 33;
        bits *= -49064778989728563L;
        bits ^= bits >>> 33;
        bits *= -4265267296055464877L;
        bits ^= bits >>> 33;
        return (bits & 0xFFFFFF) / 16777216.0F;
    }

    /**
     * Smoothstep maps 0, 0.5 and 1 to themselves, with zero slope at both ends.
     */
    private static float smooth01(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Destroys the trace target, then closes the buffer, the samplers, the texture view and the
     * texture, skipping any never created, and finally drops the singleton.
     */
    public static void close() {
        if (instance == null) {
            return;
        }
        instance.destroyTraceTarget();
        if (instance.paramsBuffer != null) {
            instance.paramsBuffer.close();
        }
        if (instance.linearSampler != null) {
            instance.linearSampler.close();
        }
        if (instance.depthSampler != null) {
            instance.depthSampler.close();
        }
        if (instance.noiseSampler != null) {
            instance.noiseSampler.close();
        }
        if (instance.cloudNoiseTextureView != null) {
            instance.cloudNoiseTextureView.close();
        }
        if (instance.cloudNoiseTexture != null) {
            instance.cloudNoiseTexture.close();
        }
        instance = null;
    }
}
