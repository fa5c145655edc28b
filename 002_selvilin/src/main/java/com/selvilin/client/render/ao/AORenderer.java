/*
 * Renders screen-space ambient occlusion as a singleton that the render thread drives once per
 * frame. beginFrame records the projection matrix, its inverse and the screen size, and raises a
 * ready flag. executeIfPrepared then writes those values with the current quality preset into one
 * uniform buffer. It runs three full-screen passes, each on its own command encoder: evaluate into
 * a raw AO target, denoise into a second target of the same size, and apply onto the main color
 * target. The uniform buffer, noise texture and samplers are created together on first use and
 * released by close.
 */
package com.selvilin.client.render.ao;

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
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.post.SelvilinPostChain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * XeGTAO Ambient Occlusion renderer:
 *
 * <ol>
 *   <li>Frame state captured in {@link #beginFrame}, UBO written in
 *       {@link #upload}.</li>
 *   <li>Pass 1 "XeGTAO Evaluate" → {@code aoRawTarget} (or half-res).</li>
 *   <li>Pass 2 "XeGTAO Denoise" → {@code aoDenoisedTarget}.</li>
 *   <li>Pass 3 "AO Apply" → main color target.</li>
 * </ol>
 */
public final class AORenderer {

    /**
     * The noise texture is 8×8 texels, so createNoiseTexture fills 64 pixels and 256 bytes, and
     * the repeating noise sampler tiles this pattern across the screen.
     */
    private static final int NOISE_SIZE = 8;
    /**
     * Written as the fourth float of the parameter block, at byte offset 140, after radius,
     * falloff and intensity.
     */
    private static final float NORMAL_BIAS = 0.05f;
    // mat4InverseProj(64) + mat4Proj(64) + 12 floats(48) = 176 bytes total.
    private static final int AO_UBO_BYTES = 176;

    /**
     * Null until ensureInitialized or init runs, and null again after close; isEnabled and
     * getInstance both rely on this.
     */
    private static AORenderer INSTANCE;

    /* ---- GPU resources ---- */
    private GpuBuffer aoParamsBuffer;
    /**
     * A slice over the whole 176-byte buffer, bound as "AOParams" in all three passes so they read
     * the same parameters.
     */
    private GpuBufferSlice aoParamsSlice;
    private GpuTexture noiseTexture;
    private GpuTextureView noiseTextureView;
    /**
     * REPEAT addressing with NEAREST filtering lets the 8×8 noise wrap across the screen without
     * blending neighbouring rotation vectors.
     */
    private GpuSampler noiseSampler;
    /**
     * NEAREST on depth avoids blending depths across object edges; CLAMP_TO_EDGE keeps border
     * reads inside the texture.
     */
    private GpuSampler depthSampler;
    /**
     * Shared by the denoise and apply passes for the raw AO, the denoised AO and the scene color.
     */
    private GpuSampler linearSampler;

    /* ---- Intermediate render targets (lazily created) ---- */
    private RenderTarget aoRawTarget;
    /**
     * Output of the denoise pass and input of the apply pass. It has the same AO resolution as the
     * raw target.
     */
    private RenderTarget aoDenoisedTarget;
    // Cached dimensions for resize detection
    private int scratchScreenWidth = -1;
    /**
     * The value -1 means no targets exist, so the next ensureScratchTargets call always rebuilds
     * them.
     */
    private int scratchScreenHeight = -1;
    private int scratchAoWidth = -1;
    private int scratchAoHeight = -1;

    /* ---- Per-frame state ---- */
    private final ByteBuffer uploadBuffer = ByteBuffer.allocateDirect(AO_UBO_BYTES).order(ByteOrder.nativeOrder());
    /**
     * Recomputed from projMat on every beginFrame, so the two matrices always describe the same
     * frame.
     */
    private final Matrix4f inverseProjMat = new Matrix4f();
    private final Matrix4f projMat = new Matrix4f();
    /**
     * Taken from beginFrame, not from the render target. getAOWidth and getAOHeight derive the AO
     * resolution from these values.
     */
    private int cachedScreenWidth;
    private int cachedScreenHeight;
    /**
     * Raised by beginFrame and cleared at the end of upload. After clearing, both upload and
     * executeIfPrepared do nothing until the next beginFrame.
     */
    private boolean preparedThisFrame;

    private AORenderer() {
    }

    /**
     * Creates only the Java object. GPU resources wait for the first ensureGpuResources call, so
     * this can run before a render device exists.
     */
    public static void ensureInitialized() {
        if (INSTANCE == null) {
            INSTANCE = new AORenderer();
        }
    }

    public static void init() {
        ensureInitialized();
    }

    /**
     * Returns null before initialization and after close, so callers must check isEnabled or null
     * first.
     */
    public static AORenderer getInstance() {
        return INSTANCE;
    }

    public static boolean isEnabled() {
        return INSTANCE != null && ShaderPackManager.isAoPipelineEnabled();
    }

    /** Lazily create GPU resources on first render-thread access. */
    private void ensureGpuResources() {
        // aoParamsBuffer is the guard for every GPU resource because all of them are created in
        // this one method. close releases them, and that instance is then discarded.
        if (aoParamsBuffer != null) return;

        // Create UBO
        aoParamsBuffer = RenderSystem.getDevice().createBuffer(
                () -> "selvilin:ao_params",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                AO_UBO_BYTES);
        // Cached once here. The three passes reuse the same slice object every frame.
        aoParamsSlice = aoParamsBuffer.slice();

        // Create noise texture
        createNoiseTexture();

        // Samplers
        noiseSampler = RenderSystem.getDevice().createSampler(
                AddressMode.REPEAT, AddressMode.REPEAT,
                FilterMode.NEAREST, FilterMode.NEAREST,
                1, OptionalDouble.empty());

        depthSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST, FilterMode.NEAREST,
                1, OptionalDouble.empty());

        linearSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR, FilterMode.LINEAR,
                1, OptionalDouble.empty());
    }

    /**
     * Generates an 8×8 RGBA8 noise texture.
     * R,G = random unit rotation vector mapped to [0,1], B = unused, A = opaque.
     */
    private void createNoiseTexture() {
        // A fixed seed gives the same noise pattern on every run and every rebuild.
        Random rng = new Random(658461L);
        byte[] pixelData = new byte[NOISE_SIZE * NOISE_SIZE * 4];
        for (int i = 0; i < NOISE_SIZE * NOISE_SIZE; i++) {
            // Random rotation vector
            float angle = rng.nextFloat() * (float)(Math.PI * 2.0);
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            
            // A unit component in [-1,1] is mapped to [0,255]. For angle 0, dx=1 gives
            // (1·0.5+0.5)·255=255, and dy=0 gives 127.5, truncated to 127.
            pixelData[i * 4 + 0] = (byte) ((int) ((dx * 0.5f + 0.5f) * 255.0f) & 0xFF); // R = X
            pixelData[i * 4 + 1] = (byte) ((int) ((dy * 0.5f + 0.5f) * 255.0f) & 0xFF); // G = Y
            // Only R and G carry data. B is zero and A is fully opaque.
            pixelData[i * 4 + 2] = 0;                    // B = unused
            pixelData[i * 4 + 3] = (byte) 255;            // A
        }

        // Create the GPU texture
        int usage = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST;
        // One layer and one mip level, matching the single 8×8 write below.
        noiseTexture = RenderSystem.getDevice().createTexture(
                () -> "selvilin:ao_noise",
                usage,
                GpuFormat.RGBA8_UNORM,
                NOISE_SIZE, NOISE_SIZE, 1, 1);

        // Upload pixel data to the GPU texture via a staging buffer
        ByteBuffer stagingBuffer = ByteBuffer.allocateDirect(pixelData.length).order(ByteOrder.nativeOrder());
        stagingBuffer.put(pixelData);
        // put advanced the position to the end, so rewind makes writeToTexture read the 256 bytes
        // from the start.
        stagingBuffer.rewind();
        
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToTexture(noiseTexture, stagingBuffer, NativeImage.Format.RGBA,
                0, 0, 0, 0, NOISE_SIZE, NOISE_SIZE);
        // Submitted at once, so the noise data is uploaded before any AO pass samples it.
        encoder.submit();

        // The view is what the evaluate pass binds, so it must exist before the first
        // executeIfPrepared.
        noiseTextureView = RenderSystem.getDevice().createTextureView(noiseTexture);
    }

    /**
     * Captures the projection matrices and screen size for this frame and
     * marks the AO passes as ready to run.
     */
    public void beginFrame(Matrix4fc projectionMatrix, int screenWidth, int screenHeight) {
        // Creating resources here means upload and the accessors find the buffer and samplers
        // ready later in the frame.
        ensureGpuResources();

        projMat.set(projectionMatrix);
        // JOML's invert(dest) writes the inverse into inverseProjMat and leaves projMat unchanged
        // for the second matrix slot.
        projMat.invert(inverseProjMat);

        this.cachedScreenWidth = screenWidth;
        this.cachedScreenHeight = screenHeight;
        this.preparedThisFrame = true;
    }

    /**
     * Writes the per-frame AO parameters for the current preset into the UBO.
     */
    public void upload(CommandEncoder encoder) {
        // Stops a second upload in the same frame, and any upload without beginFrame, because the
        // matrices and screen size would be stale.
        if (!preparedThisFrame) return;
        ensureGpuResources();

        ShaderQualityPreset quality = ShaderPackManager.getAoQualityPreset();
        float effectRadius = quality.aoRadius();
        int sliceCount = getDirectionCount(quality);
        int stepCount = getStepCount(quality, sliceCount);
        // The falloff grows with the radius but never drops below 0.08. A radius of 1.0 gives
        // 0.45, while a radius of 0.1 gives 0.045, which is raised to 0.08.
        float falloffRange = Math.max(0.08f, effectRadius * 0.45f);
        float aoIntensity = quality.aoIntensity();
        float denoiseBlurBeta = quality.aoHalfRes() ? 0.03f : 0.02f;

        // Upload XeGTAO parameters to UBO
        uploadBuffer.clear();
        
        // InverseProjectionMatrix (mat4)
        inverseProjMat.get(uploadBuffer);
        // JOML's get(ByteBuffer) writes at the current position without advancing it, so the
        // position is moved by hand. Without this, the projection matrix would overwrite the
        // inverse.
        uploadBuffer.position(64);
        
        // ProjectionMatrix (mat4)
        projMat.get(uploadBuffer);
        uploadBuffer.position(128);
        
        // Float parameters
        uploadBuffer.putFloat(effectRadius);
        uploadBuffer.putFloat(falloffRange);
        uploadBuffer.putFloat(aoIntensity);
        uploadBuffer.putFloat(NORMAL_BIAS);
        // Slice and step counts are stored as floats so the block keeps twelve uniform 4-byte
        // float slots.
        uploadBuffer.putFloat(sliceCount);                    // SliceCount
        uploadBuffer.putFloat(stepCount);                     // StepsPerSlice
        uploadBuffer.putFloat(denoiseBlurBeta);
        uploadBuffer.putFloat(0.0f);                          // Padding
        
        int aoWidth = this.getAOWidth();
        int aoHeight = this.getAOHeight();
        // These four floats fill offsets 160 to 175. Screen size comes from beginFrame, and AO
        // size from the current preset.
        uploadBuffer.putFloat(cachedScreenWidth);
        uploadBuffer.putFloat(cachedScreenHeight);
        uploadBuffer.putFloat(aoWidth);
        uploadBuffer.putFloat(aoHeight);
        
        // clear() left the limit at capacity, so rewinding sends all 176 bytes: two 64-byte
        // matrices plus twelve floats.
        uploadBuffer.rewind();
        // The write is recorded on the caller's encoder, so executeIfPrepared passes enc1 to order
        // the buffer update ahead of the evaluate draw.
        encoder.writeToBuffer(aoParamsSlice, uploadBuffer);

        // Clearing here, inside pass 1, is what makes executeIfPrepared run at most once per
        // beginFrame.
        preparedThisFrame = false;
    }

    /**
     * Executes the XeGTAO three-pass render.
     * 
     * Pass 1 (Evaluate): mainDepth + inverseProj + proj → aoRaw
     * Pass 2 (Denoise):  aoRaw + mainDepth → aoDenoised
     * Pass 3 (Apply):    scene color + aoDenoised → mainColor
     */
    public boolean executeIfPrepared(RenderTarget mainRenderTarget) {
        // Returns false without touching the GPU, so callers can tell whether AO was applied this
        // frame.
        if (!preparedThisFrame) return false;

        long executeStart = System.nanoTime();
        // Only the scratch-target cache key uses these values. The targets themselves are sized
        // from the AO dimensions, which come from the beginFrame size.
        int screenWidth = mainRenderTarget.width;
        int screenHeight = mainRenderTarget.height;
        int aoWidth = this.getAOWidth();
        int aoHeight = this.getAOHeight();

        // Must run before any pass, because all three passes bind the scratch targets' texture
        // views.
        ensureScratchTargets(screenWidth, screenHeight, aoWidth, aoHeight);

        try {
            // Pass 1: XeGTAO Evaluate
            CommandEncoder enc1 = RenderSystem.getDevice().createCommandEncoder();
            try {
                // Write UBO
                this.upload(enc1);

                // Render Pass 1
                try (RenderPass pass1 = enc1.createRenderPass(
                        () -> "XeGTAO Evaluate",
                        aoRawTarget.getColorTextureView(),
                        OptionalInt.empty(),
                        null,
                        OptionalDouble.empty())) {

                    // The draw below issues three vertices with no vertex buffer bound, so this
                    // pipeline's vertex stage produces positions without a vertex buffer.
                    pass1.setPipeline(AOPipelines.AO_EVALUATE);
                    RenderSystem.bindDefaultUniforms(pass1);

                    pass1.bindTexture("DepthBufferSampler", mainRenderTarget.getDepthTextureView(), getDepthSampler());
                    pass1.bindTexture("NoiseSampler", getNoiseTextureView(), getNoiseSampler());
                    pass1.setUniform("AOParams", getParamsSlice());

                    int querySlot = GpuPassProfiler.begin(pass1, GpuPassProfiler.Category.AO);
                    pass1.draw(0, 3);
                    GpuPassProfiler.end(pass1, querySlot);
                }
            } finally {
                // Submitting in finally keeps an exception in pass setup from leaving enc1
                // unsubmitted.
                enc1.submit();
            }

            // Pass 2: XeGTAO Denoise
            CommandEncoder enc2 = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass2 = enc2.createRenderPass(
                    () -> "XeGTAO Denoise",
                    aoDenoisedTarget.getColorTextureView(),
                    OptionalInt.empty(),
                    null,
                    OptionalDouble.empty())) {

                pass2.setPipeline(AOPipelines.AO_DENOISE);
                RenderSystem.bindDefaultUniforms(pass2);

                // Raw and denoised targets share one size, so linear sampling here reads
                // neighbours at matching resolution.
                pass2.bindTexture("AORawSampler", aoRawTarget.getColorTextureView(), getLinearSampler());
                pass2.bindTexture("DepthBufferSampler", mainRenderTarget.getDepthTextureView(), getDepthSampler());
                pass2.setUniform("AOParams", getParamsSlice());

                int querySlot = GpuPassProfiler.begin(pass2, GpuPassProfiler.Category.AO);
                pass2.draw(0, 3);
                GpuPassProfiler.end(pass2, querySlot);
            } finally {
                enc2.submit();
            }

            // Pass 3: AO Apply onto main color
            RenderTarget sourceTarget = SelvilinPostChain.getInstance().begin(mainRenderTarget);
            CommandEncoder enc3 = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass3 = enc3.createRenderPass(
                    () -> "AO Apply",
                    mainRenderTarget.getColorTextureView(),
                    OptionalInt.empty(),
                    null,
                    OptionalDouble.empty())) {

                pass3.setPipeline(AOPipelines.AO_APPLY);
                RenderSystem.bindDefaultUniforms(pass3);

                // In half-res mode this texture is about half the size of the main target, and the
                // linear sampler interpolates it up to full resolution.
                pass3.bindTexture("AOBlurredSampler", aoDenoisedTarget.getColorTextureView(), getLinearSampler());
                pass3.bindTexture("SceneColorSampler", sourceTarget.getColorTextureView(), getLinearSampler());
                pass3.setUniform("AOParams", getParamsSlice());

                int querySlot = GpuPassProfiler.begin(pass3, GpuPassProfiler.Category.AO);
                pass3.draw(0, 3);
                GpuPassProfiler.end(pass3, querySlot);
            } finally {
                enc3.submit();
            }
        } finally {
            // In finally, so execution time is recorded even when a pass throws.
            DrawStats.recordAoExecuteNanos(System.nanoTime() - executeStart);
        }

        return true;
    }

    /** Lazily create or resize scratch render targets when screen dimensions change. */
    private void ensureScratchTargets(int screenWidth, int screenHeight, int aoWidth, int aoHeight) {
        // Any change in the four values forces a rebuild. Toggling half-res, for example, changes
        // only the AO size but still replaces both targets.
        if (aoRawTarget != null
                && scratchScreenWidth == screenWidth
                && scratchScreenHeight == screenHeight
                && scratchAoWidth == aoWidth
                && scratchAoHeight == aoHeight) {
            return;
        }

        // Tear down old targets
        destroyScratchTargets();

        // AO raw target
        RenderTargetDescriptor rawDescriptor = new RenderTargetDescriptor(
                aoWidth, aoHeight, false, 0);
        // allocate and then prepare are called as a pair on each descriptor; the raw target
        // receives evaluate output at AO resolution.
        aoRawTarget = rawDescriptor.allocate();
        rawDescriptor.prepare(aoRawTarget);

        // AO denoised target
        RenderTargetDescriptor denoisedDescriptor = new RenderTargetDescriptor(
                aoWidth, aoHeight, false, 0);
        aoDenoisedTarget = denoisedDescriptor.allocate();
        denoisedDescriptor.prepare(aoDenoisedTarget);

        // Recorded only after both targets exist, so a failed allocation leaves the cache key at
        // -1 and the next frame retries.
        scratchScreenWidth = screenWidth;
        scratchScreenHeight = screenHeight;
        scratchAoWidth = aoWidth;
        scratchAoHeight = aoHeight;
    }

    /**
     * Nulls the targets and resets the cache key, so the next ensureScratchTargets always
     * allocates fresh targets.
     */
    private void destroyScratchTargets() {
        if (aoRawTarget != null) {
            aoRawTarget.destroyBuffers();
            aoRawTarget = null;
        }
        if (aoDenoisedTarget != null) {
            aoDenoisedTarget.destroyBuffers();
            aoDenoisedTarget = null;
        }
        scratchScreenWidth = -1;
        scratchScreenHeight = -1;
        scratchAoWidth = -1;
        scratchAoHeight = -1;
    }

    /* ---- Resource accessors for pipeline bind groups ---- */

    public GpuBufferSlice getParamsSlice() {
        // Each accessor calls ensureGpuResources, so pipeline setup may call it before beginFrame
        // and still get a non-null resource.
        ensureGpuResources();
        return aoParamsSlice;
    }

    public GpuTextureView getNoiseTextureView() {
        ensureGpuResources();
        return noiseTextureView;
    }

    public GpuSampler getNoiseSampler() {
        ensureGpuResources();
        return noiseSampler;
    }

    public GpuSampler getDepthSampler() {
        ensureGpuResources();
        return depthSampler;
    }

    public GpuSampler getLinearSampler() {
        ensureGpuResources();
        return linearSampler;
    }

    public int getAOWidth() {
        ShaderQualityPreset quality = ShaderPackManager.getAoQualityPreset();
        // Half-res halves with integer division and a floor of 1: a width of 1921 gives 960, and a
        // width of 1 gives 1. Before any beginFrame the cached width is 0, so full-res returns 0.
        return quality.aoHalfRes() ? Math.max(1, this.cachedScreenWidth / 2) : this.cachedScreenWidth;
    }

    public int getAOHeight() {
        ShaderQualityPreset quality = ShaderPackManager.getAoQualityPreset();
        return quality.aoHalfRes() ? Math.max(1, this.cachedScreenHeight / 2) : this.cachedScreenHeight;
    }

    /* ---- Debug overlay ---- */

    public void appendDebugText(List<String> lines) {
        // Recomputes counts with the same helpers as upload, so the overlay matches what the
        // shaders receive.
        ShaderQualityPreset quality = ShaderPackManager.getAoQualityPreset();
        int aoWidth = this.getAOWidth();
        int aoHeight = this.getAOHeight();
        int sliceCount = getDirectionCount(quality);
        int stepCount = getStepCount(quality, sliceCount);

        lines.add(String.format(Locale.ROOT,
                "Selvilin AO (XeGTAO): %s | %d dirs x %d steps | r=%.2f | %dx%d%s",
                quality.displayName().getString(),
                sliceCount,
                stepCount,
                quality.aoRadius(),
                aoWidth, aoHeight,
                quality.aoHalfRes() ? " (half-res)" : ""));
    }

    /* ---- Cleanup ---- */

    public static void close() {
        // INSTANCE is set to null after releasing resources, so a later ensureInitialized starts
        // from a new object with no GPU resources.
        if (INSTANCE != null) {
            if (INSTANCE.aoParamsBuffer != null) INSTANCE.aoParamsBuffer.close();
            // The view is closed before its texture.
            if (INSTANCE.noiseTextureView != null) INSTANCE.noiseTextureView.close();
            if (INSTANCE.noiseTexture != null) INSTANCE.noiseTexture.close();
            if (INSTANCE.noiseSampler != null) INSTANCE.noiseSampler.close();
            if (INSTANCE.depthSampler != null) INSTANCE.depthSampler.close();
            if (INSTANCE.linearSampler != null) INSTANCE.linearSampler.close();
            INSTANCE.destroyScratchTargets();
            INSTANCE = null;
        }
    }

    /**
     * Maps the preset's sample budget to a slice count in bands: 1–8 gives 2, 9–16 gives 3, 17–24
     * gives 4, above 24 gives 6, and zero or negative gives 0.
     */
    private static int getDirectionCount(ShaderQualityPreset quality) {
        int sampleCount = quality.aoSampleCount();
        if (sampleCount <= 0) {
            return 0;
        }
        if (sampleCount <= 8) {
            return 2;
        }
        if (sampleCount <= 16) {
            return 3;
        }
        if (sampleCount <= 24) {
            return 4;
        }
        return 6;
    }

    private static int getStepCount(ShaderQualityPreset quality, int sliceCount) {
        int sampleCount = quality.aoSampleCount();
        int divisor = Math.max(sliceCount, 1);
        // Ceiling division spreads the sample budget over the slices. With 12 samples and 3
        // slices, (12+2)/3=4 steps. With 0 samples the divisor becomes 1 and the result is raised
        // to 1.
        return Math.max(1, (sampleCount + divisor - 1) / divisor);
    }
}
