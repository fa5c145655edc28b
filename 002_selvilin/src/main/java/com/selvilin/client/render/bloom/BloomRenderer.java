/*
 * Applies bloom to a render target in a fixed order: a threshold prefilter into a half-resolution
 * target, a downsample to quarter resolution, a horizontal-then-vertical blur at each size, and a
 * composite of the scene with both blurred levels into the output. Exposure is estimated on the
 * CPU each frame from sky and block light at the player's eye. It eases toward a target at an
 * asymmetric exponential rate and reaches the prefilter and composite passes as a uniform. A
 * lazily created singleton owns one 16-float uniform buffer, a linear clamp sampler and scratch
 * targets sized from the output. Every pass first rewrites the shared CPU parameter buffer and
 * then uploads it to the same uniform slice, so that write-then-upload order must hold per pass.
 */
package com.selvilin.client.render.bloom;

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
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.post.SelvilinPostChain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Selvilin bloom post-process.
 *
 * <p>Exposure is estimated on the CPU from the light level at the player's eye
 * position and adapted over time before being passed to the bloom passes.</p>
 */
public final class BloomRenderer {

    /**
     * 16 floats of 4 bytes each, 64 bytes in total. This must match the sixteen putFloat calls in
     * writeParams, or the buffer overflows.
     */
    private static final int PARAM_BYTES = 16 * Float.BYTES;

    /**
     * Threshold, knee and intensity go to every pass in slots 8, 9 and 10 of the parameter block.
     */
    private static final float BLOOM_THRESHOLD = 0.86f;
    private static final float BLOOM_KNEE = 0.20f;
    private static final float BLOOM_INTENSITY = 0.18f;
    /**
     * The exposure target is this value divided by the estimated luminance, clamped to
     * [AUTO_EXPOSURE_MIN, AUTO_EXPOSURE_MAX].
     */
    private static final float AUTO_EXPOSURE_TARGET_LUMA = 0.82f;
    private static final float AUTO_EXPOSURE_MIN = 1.5f;
    private static final float AUTO_EXPOSURE_MAX = 5.00f;
    /**
     * The dark speed is chosen when exposure must rise, and the bright speed when it must fall. At
     * dt 1/60 s the blend factor is about 0.0005 for the dark speed and about 0.039 for the bright
     * speed, so brightening scenes settle far faster.
     */
    private static final float AUTO_EXPOSURE_DARK_ADAPT_SPEED = 0.03f;
    private static final float AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED = 2.40f;

    /**
     * Null until ensureInitialized is called, and null again after close.
     */
    private static BloomRenderer INSTANCE;

    /**
     * Created together with the sampler on the first execute. A non-null buffer means both already
     * exist.
     */
    private GpuBuffer bloomParamsBuffer;
    private GpuBufferSlice bloomParamsSlice;
    private GpuSampler linearSampler;
    /**
     * Two 1x1 targets, each cleared to all-ones when first allocated.
     */
    private RenderTarget exposureHistoryA;
    private RenderTarget exposureHistoryB;
    /**
     * The half targets are the output size divided by 2, and the quarter targets are the half size
     * divided by 2, each at least 1.
     */
    private RenderTarget bloomHalfPrefilter;
    private RenderTarget bloomHalfPing;
    private RenderTarget bloomHalfPong;
    private RenderTarget bloomQuarterBase;
    private RenderTarget bloomQuarterPing;
    private RenderTarget bloomQuarterPong;
    /**
     * Emptied whenever scratch targets are reallocated or destroyed.
     */
    private List<RenderTarget> luminanceChain = List.of();
    /**
     * A value of -1 means no scratch targets exist, so the next size comparison in
     * ensureScratchTargets fails and forces allocation.
     */
    private int scratchWidth = -1;
    private int scratchHeight = -1;
    /**
     * Long.MIN_VALUE marks that no frame has been timed yet.
     */
    private long lastFrameTimeNanos = Long.MIN_VALUE;
    /**
     * These debug fields also carry the real exposure state: debugCurrentExposure feeds the
     * prefilter and composite passes and becomes the previous exposure on the next frame.
     */
    private float debugEstimatedLuminance = 1.0f;
    private float debugTargetExposure = AUTO_EXPOSURE_MIN;
    private float debugCurrentExposure = AUTO_EXPOSURE_MIN;
    private float debugPreviousExposure = AUTO_EXPOSURE_MIN;
    private float debugDeltaTimeSeconds = 1.0f / 60.0f;
    private int debugSkyLight = -1;
    private int debugBlockLight = -1;
    private boolean debugSkyVisible = false;
    /**
     * A direct buffer in native byte order, reused for every pass instead of being allocated per
     * frame.
     */
    private final ByteBuffer paramsUploadBuffer = ByteBuffer.allocateDirect(PARAM_BYTES).order(ByteOrder.nativeOrder());
    /**
     * A read-only view over the same bytes with its own position and limit, so uploadParams can
     * rewind it without disturbing the writer.
     */
    private final ByteBuffer paramsReadBuffer = paramsUploadBuffer.asReadOnlyBuffer();

    private BloomRenderer() {
    }

    /**
     * Repeated calls keep the existing instance and its GPU resources.
     */
    public static void ensureInitialized() {
        if (INSTANCE == null) {
            INSTANCE = new BloomRenderer();
        }
    }

    /**
     * Returns null before ensureInitialized and after close.
     */
    public static BloomRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Does not check the pipelines, so execute can still return false when this returns true.
     */
    public static boolean isEnabled() {
        return INSTANCE != null && ShaderPackManager.isBloomPipelineEnabled();
    }

    /**
     * The buffer's null check guards creation of both the buffer and the sampler.
     */
    private void ensureGpuResources() {
        if (bloomParamsBuffer != null) {
            return;
        }

        // COPY_DST usage is what allows writeToBuffer to fill this uniform buffer from the CPU.
        bloomParamsBuffer = RenderSystem.getDevice().createBuffer(() -> "selvilin:bloom_params", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, PARAM_BYTES);
        bloomParamsSlice = bloomParamsBuffer.slice();
        // Clamped, linearly filtered sampler shared by every texture binding in every pass.
        linearSampler = RenderSystem.getDevice().createSampler(
                AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR,
                1,
                OptionalDouble.empty()
        );
    }

    /**
     * The post chain supplies the source and output targets. The bloomed output is copied back
     * into the main target only when every pass was recorded.
     */
    public boolean execute(RenderTarget mainRenderTarget) {
        if (mainRenderTarget == null || mainRenderTarget.getColorTexture() == null) {
            return false;
        }

        SelvilinPostChain postChain = SelvilinPostChain.getInstance();
        RenderTarget source = postChain.beginFrame(mainRenderTarget);
        RenderTarget output = postChain.outputTarget(source, mainRenderTarget, 1);
        if (!canExecute(source, output)) {
            return false;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The encoder is submitted in finally, so commands already recorded are sent even if a
        // pass throws.
        try {
            boolean applied = execute(encoder, source, output);
            if (applied) {
                postChain.copyToMain(encoder, output, mainRenderTarget);
            }
            return applied;
        } finally {
            encoder.submit();
        }
    }

    /**
     * Same as the main-target variant but writes straight into outputTarget with no copy-back.
     */
    public boolean execute(RenderTarget sourceColorTarget, RenderTarget outputTarget) {
        if (!canExecute(sourceColorTarget, outputTarget)) {
            return false;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            return execute(encoder, sourceColorTarget, outputTarget);
        } finally {
            encoder.submit();
        }
    }

    /**
     * Rechecks canExecute because callers may reach this overload directly. An early return
     * records no timing.
     */
    public boolean execute(CommandEncoder encoder, RenderTarget sourceColorTarget, RenderTarget outputTarget) {
        long executeStart = System.nanoTime();
        if (encoder == null || !canExecute(sourceColorTarget, outputTarget)) {
            return false;
        }

        ensureGpuResources();

        // Clamping to at least 1 keeps the half and quarter sizes from reaching zero.
        int screenWidth = Math.max(1, outputTarget.width);
        int screenHeight = Math.max(1, outputTarget.height);
        // Exposure is updated before any pass is recorded, so the prefilter and composite see this
        // frame's value.
        float deltaTimeSeconds = getDeltaTimeSeconds();
        updateExposureState(deltaTimeSeconds);

        try {
            // Scratch targets are reallocated only when the output size changes.
            ensureScratchTargets(screenWidth, screenHeight);

            // The prefilter writes the half target, which is then read by both the quarter
            // downsample and the half blur; neither of these modifies it.
            prefilterBloom(encoder, sourceColorTarget, bloomHalfPrefilter, screenWidth, screenHeight);
            downsampleBloom(encoder, bloomHalfPrefilter, bloomQuarterBase, bloomHalfPrefilter.width, bloomHalfPrefilter.height, bloomQuarterBase.width, bloomQuarterBase.height);
            // The blur leaves its final vertical result in each pong target, which is what the
            // composite reads.
            blurBloom(encoder, bloomHalfPrefilter, bloomHalfPing, bloomHalfPong, bloomHalfPrefilter.width, bloomHalfPrefilter.height);
            blurBloom(encoder, bloomQuarterBase, bloomQuarterPing, bloomQuarterPong, bloomQuarterBase.width, bloomQuarterBase.height);
            composite(encoder, outputTarget, sourceColorTarget, bloomHalfPong, bloomQuarterPong, screenWidth, screenHeight);
        } finally {
            // Elapsed time is recorded even when a pass throws.
            DrawStats.recordBloomExecuteNanos(System.nanoTime() - executeStart);
        }
        return true;
    }

    /**
     * All six pipelines must be loaded, including the luminance and exposure-adapt ones.
     */
    private boolean canExecute(RenderTarget sourceColorTarget, RenderTarget outputTarget) {
        return ShaderPackManager.isBloomPipelineEnabled()
                && sourceColorTarget != null && sourceColorTarget.getColorTexture() != null
                && outputTarget != null && outputTarget.getColorTexture() != null
                && BloomPipelines.LUMINANCE_DOWNSAMPLE != null
                && BloomPipelines.EXPOSURE_ADAPT != null
                && BloomPipelines.BLOOM_PREFILTER != null
                && BloomPipelines.BLOOM_DOWNSAMPLE != null
                && BloomPipelines.BLOOM_BLUR != null
                && BloomPipelines.BLOOM_COMPOSITE != null;
    }

    /**
     * The first call returns 1/60 s. Later gaps are clamped to between 1/240 s and 0.25 s, so a 1
     * s stall counts as 0.25 s and a 1 ms frame counts as about 4.2 ms.
     */
    private float getDeltaTimeSeconds() {
        long now = System.nanoTime();
        if (lastFrameTimeNanos == Long.MIN_VALUE) {
            lastFrameTimeNanos = now;
            return 1.0f / 60.0f;
        }

        float delta = (now - lastFrameTimeNanos) / 1_000_000_000.0f;
        lastFrameTimeNanos = now;
        return Math.max(1.0f / 240.0f, Math.min(delta, 0.25f));
    }

    private void updateExposureState(float deltaTimeSeconds) {
        debugDeltaTimeSeconds = deltaTimeSeconds;

        Minecraft minecraft = Minecraft.getInstance();
        // With no world or player, exposure resets to the minimum and the light fields show -1.
        if (minecraft.level == null || minecraft.player == null) {
            debugEstimatedLuminance = 1.0f;
            debugTargetExposure = AUTO_EXPOSURE_MIN;
            debugCurrentExposure = AUTO_EXPOSURE_MIN;
            debugPreviousExposure = AUTO_EXPOSURE_MIN;
            debugSkyLight = -1;
            debugBlockLight = -1;
            debugSkyVisible = false;
            return;
        }

        Vec3 cameraPos = minecraft.player.getEyePosition();
        // Samples light in the block that contains the eye position.
        BlockPos lightSamplePos = BlockPos.containing(cameraPos);
        debugSkyLight = minecraft.level.getBrightness(LightLayer.SKY, lightSamplePos);
        debugBlockLight = minecraft.level.getBrightness(LightLayer.BLOCK, lightSamplePos);
        debugSkyVisible = minecraft.level.canSeeSky(lightSamplePos);

        // Sky darkening scaled to 0..1. This scales down only the sky term, so block light is
        // unaffected by night.
        float skyDarken = clamp01(minecraft.level.getSkyDarken() / 15.0f);
        float skyContribution = (debugSkyLight / 15.0f) * (1.0f - skyDarken);
        float blockContribution = debugBlockLight / 15.0f;
        // Sky light counts much less when the sky is not directly visible from the sampled block.
        float skyWeight = debugSkyVisible ? 1.20f : 0.18f;

        // In open daylight (sky 15, darken 0, block 0) luminance is 1.218, giving a target of
        // 0.82/1.218 = 0.67, clamped to 1.5. Under cover with block 14 and sky 0 it is 0.447,
        // giving a target of 1.83. In total darkness it is 0.018, giving 45.6, clamped to 5.
        float estimatedLuminance = 0.018f + skyContribution * skyWeight + blockContribution * 0.46f;
        // The largest sum the formula can reach is 0.018 + 1.20 + 0.46 = 1.678.
        debugEstimatedLuminance = clamp(estimatedLuminance, 0.018f, 1.80f);

        // The previous exposure is last frame's current exposure, which starts at
        // AUTO_EXPOSURE_MIN.
        float previousExposure = debugCurrentExposure;
        debugPreviousExposure = previousExposure;
        debugTargetExposure = clamp(AUTO_EXPOSURE_TARGET_LUMA / debugEstimatedLuminance, AUTO_EXPOSURE_MIN, AUTO_EXPOSURE_MAX);

        float adaptSpeed = debugTargetExposure > previousExposure
                ? AUTO_EXPOSURE_DARK_ADAPT_SPEED
                : AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED;
        // The exponential blend makes adaptation independent of frame rate: two steps of dt/2 move
        // as far as one step of dt.
        float blend = 1.0f - (float) Math.exp(-adaptSpeed * deltaTimeSeconds);
        debugCurrentExposure = lerp(previousExposure, debugTargetExposure, clamp01(blend));
    }

    /**
     * Returns early only when both targets exist.
     */
    private void ensureExposureHistoryTargets() {
        if (exposureHistoryA != null && exposureHistoryB != null) {
            return;
        }

        exposureHistoryA = allocateColorTarget(1, 1);
        exposureHistoryB = allocateColorTarget(1, 1);
        // The clear value has every bit set, so both history targets start at full intensity in
        // all channels.
        clearExposureTarget(exposureHistoryA, 0xFFFF_FFFF);
        clearExposureTarget(exposureHistoryB, 0xFFFF_FFFF);
    }

    // Reallocates scratch targets only when the screen size changes.
    private void ensureScratchTargets(int screenWidth, int screenHeight) {
        if (bloomHalfPrefilter != null && scratchWidth == screenWidth && scratchHeight == screenHeight) {
            return;
        }
        // Destroying first releases the old-size targets and resets the luminance chain before the
        // new sizes are recorded.
        destroyScratchTargets();
        scratchWidth = screenWidth;
        scratchHeight = screenHeight;

        // For example, a 1920x1080 output gives 960x540 half targets and 480x270 quarter targets.
        int bloomHalfWidth = Math.max(1, screenWidth / 2);
        int bloomHalfHeight = Math.max(1, screenHeight / 2);
        int bloomQuarterWidth = Math.max(1, bloomHalfWidth / 2);
        int bloomQuarterHeight = Math.max(1, bloomHalfHeight / 2);

        bloomHalfPrefilter = allocateColorTarget(bloomHalfWidth, bloomHalfHeight);
        bloomHalfPing      = allocateColorTarget(bloomHalfWidth, bloomHalfHeight);
        bloomHalfPong      = allocateColorTarget(bloomHalfWidth, bloomHalfHeight);
        bloomQuarterBase   = allocateColorTarget(bloomQuarterWidth, bloomQuarterHeight);
        bloomQuarterPing   = allocateColorTarget(bloomQuarterWidth, bloomQuarterHeight);
        bloomQuarterPong   = allocateColorTarget(bloomQuarterWidth, bloomQuarterHeight);
        luminanceChain = List.of();
    }

    /**
     * Builds halving levels that start at one sixteenth of the screen, capped at 64, and continue
     * until both sides reach 1. A 1920x1080 screen gives 64x64 through 1x1, which is 7 targets. An
     * 800x600 screen gives 50x37, 25x18, 12x9, 6x4, 3x2 and 1x1, since a side that reaches 1 stays
     * at 1 while the other keeps halving.
     */
    private List<RenderTarget> allocateLuminanceChain(int screenWidth, int screenHeight) {
        List<RenderTarget> chain = new ArrayList<>();
        int width = Math.max(1, Math.min(64, screenWidth / 16));
        int height = Math.max(1, Math.min(64, screenHeight / 16));
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }

        while (true) {
            chain.add(allocateColorTarget(width, height));
            if (width == 1 && height == 1) {
                break;
            }
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }

        return chain;
    }

    /**
     * Each level samples the previous one, so the chain must be ordered from largest to smallest.
     * Both sizes are written to slots 0 to 3 for the shader.
     */
    private void buildLuminanceChain(CommandEncoder encoder, RenderTarget sceneColorCopy, List<RenderTarget> luminanceChain) {
        RenderTarget source = sceneColorCopy;
        int sourceWidth = sceneColorCopy.width;
        int sourceHeight = sceneColorCopy.height;

        for (RenderTarget target : luminanceChain) {
            writeParams(sourceWidth, sourceHeight, target.width, target.height,
                    0.0f, 0.0f, 0.0f,
                    AUTO_EXPOSURE_TARGET_LUMA,
                    BLOOM_THRESHOLD,
                    BLOOM_KNEE,
                    BLOOM_INTENSITY,
                    AUTO_EXPOSURE_DARK_ADAPT_SPEED,
                    AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED,
                    AUTO_EXPOSURE_MIN,
                    AUTO_EXPOSURE_MAX,
                    0.0f);
            uploadParams(encoder);
            try (RenderPass renderPass = encoder.createRenderPass(() -> "Luminance Downsample", target.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
                renderPass.setPipeline(BloomPipelines.LUMINANCE_DOWNSAMPLE);
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.bindTexture("SceneColorSampler", source.getColorTextureView(), linearSampler);
                renderPass.setUniform("BloomParams", bloomParamsSlice);
                int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.BLOOM);
                renderPass.draw(0, 3);
                GpuPassProfiler.end(renderPass, gpuSample);
            }
            // The next iteration reads from the level just written.
            source = target;
            sourceWidth = target.width;
            sourceHeight = target.height;
        }
    }

    /**
     * Writes deltaTimeSeconds into slot 6 and renders into currentExposure while sampling
     * previousExposure, so the two must be different targets.
     */
    private void adaptExposure(CommandEncoder encoder, RenderTarget averageLuminance, RenderTarget previousExposure, RenderTarget currentExposure, float deltaTimeSeconds) {
        writeParams(1, 1, 1, 1,
                0.0f, 0.0f, deltaTimeSeconds,
                AUTO_EXPOSURE_TARGET_LUMA,
                BLOOM_THRESHOLD,
                BLOOM_KNEE,
                BLOOM_INTENSITY,
                AUTO_EXPOSURE_DARK_ADAPT_SPEED,
                AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED,
                AUTO_EXPOSURE_MIN,
                AUTO_EXPOSURE_MAX,
                0.0f);
        uploadParams(encoder);
        try (RenderPass renderPass = encoder.createRenderPass(() -> "Exposure Adapt", currentExposure.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
            renderPass.setPipeline(BloomPipelines.EXPOSURE_ADAPT);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.bindTexture("AverageLuminanceSampler", averageLuminance.getColorTextureView(), linearSampler);
            renderPass.bindTexture("PreviousExposureSampler", previousExposure.getColorTextureView(), linearSampler);
            renderPass.setUniform("BloomParams", bloomParamsSlice);
            int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.BLOOM);
            renderPass.draw(0, 3);
            GpuPassProfiler.end(renderPass, gpuSample);
        }
    }

    private void prefilterBloom(CommandEncoder encoder, RenderTarget sceneColorCopy, RenderTarget bloomHalfPrefilter, int sceneWidth, int sceneHeight) {
        // Slot 7 carries the current exposure here, whereas most other passes send
        // AUTO_EXPOSURE_TARGET_LUMA in that slot.
        writeParams(sceneWidth, sceneHeight, bloomHalfPrefilter.width, bloomHalfPrefilter.height,
                0.0f, 0.0f, 0.0f,
                debugCurrentExposure,
                BLOOM_THRESHOLD,
                BLOOM_KNEE,
                BLOOM_INTENSITY,
                AUTO_EXPOSURE_DARK_ADAPT_SPEED,
                AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED,
                AUTO_EXPOSURE_MIN,
                AUTO_EXPOSURE_MAX,
                0.0f);
        uploadParams(encoder);
        try (RenderPass renderPass = encoder.createRenderPass(() -> "Bloom Prefilter", bloomHalfPrefilter.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
            renderPass.setPipeline(BloomPipelines.BLOOM_PREFILTER);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.bindTexture("SceneColorSampler", sceneColorCopy.getColorTextureView(), linearSampler);
            renderPass.setUniform("BloomParams", bloomParamsSlice);
            int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.BLOOM);
            // Draws three vertices with no vertex buffer bound, so the pipeline's vertex stage
            // must produce the covering geometry by itself.
            renderPass.draw(0, 3);
            GpuPassProfiler.end(renderPass, gpuSample);
        }
    }

    private void downsampleBloom(CommandEncoder encoder, RenderTarget source, RenderTarget target, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        writeParams(sourceWidth, sourceHeight, targetWidth, targetHeight,
                0.0f, 0.0f, 0.0f,
                AUTO_EXPOSURE_TARGET_LUMA,
                BLOOM_THRESHOLD,
                BLOOM_KNEE,
                BLOOM_INTENSITY,
                AUTO_EXPOSURE_DARK_ADAPT_SPEED,
                AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED,
                AUTO_EXPOSURE_MIN,
                AUTO_EXPOSURE_MAX,
                0.0f);
        uploadParams(encoder);
        try (RenderPass renderPass = encoder.createRenderPass(() -> "Bloom Downsample", target.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
            renderPass.setPipeline(BloomPipelines.BLOOM_DOWNSAMPLE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.bindTexture("BloomSourceSampler", source.getColorTextureView(), linearSampler);
            renderPass.setUniform("BloomParams", bloomParamsSlice);
            int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.BLOOM);
            renderPass.draw(0, 3);
            GpuPassProfiler.end(renderPass, gpuSample);
        }
    }

    /**
     * The horizontal pass writes into ping, and the vertical pass reads ping and writes into pong.
     * The source is only read, and all three targets must be the same size.
     */
    private void blurBloom(CommandEncoder encoder, RenderTarget source, RenderTarget ping, RenderTarget pong, int width, int height) {
        blurBloomPass(encoder, source, ping, width, height, 1.0f, 0.0f);
        blurBloomPass(encoder, ping, pong, width, height, 0.0f, 1.0f);
    }

    private void blurBloomPass(CommandEncoder encoder, RenderTarget source, RenderTarget target, int width, int height, float directionX, float directionY) {
        // Slots 4 and 5 carry the blur direction: (1,0) for horizontal and (0,1) for vertical.
        writeParams(width, height, width, height,
                directionX, directionY, 0.0f,
                AUTO_EXPOSURE_TARGET_LUMA,
                BLOOM_THRESHOLD,
                BLOOM_KNEE,
                BLOOM_INTENSITY,
                AUTO_EXPOSURE_DARK_ADAPT_SPEED,
                AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED,
                AUTO_EXPOSURE_MIN,
                AUTO_EXPOSURE_MAX,
                0.0f);
        uploadParams(encoder);
        try (RenderPass renderPass = encoder.createRenderPass(() -> "Bloom Blur", target.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
            renderPass.setPipeline(BloomPipelines.BLOOM_BLUR);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.bindTexture("BloomSourceSampler", source.getColorTextureView(), linearSampler);
            renderPass.setUniform("BloomParams", bloomParamsSlice);
            int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.BLOOM);
            renderPass.draw(0, 3);
            GpuPassProfiler.end(renderPass, gpuSample);
        }
    }

    private void composite(CommandEncoder encoder, RenderTarget mainRenderTarget, RenderTarget sceneColorCopy, RenderTarget bloomHalf, RenderTarget bloomQuarter, int screenWidth, int screenHeight) {
        // Like the prefilter, the composite sends the current exposure in slot 7 rather than the
        // target luma.
        writeParams(screenWidth, screenHeight, screenWidth, screenHeight,
                0.0f, 0.0f, 0.0f,
                debugCurrentExposure,
                BLOOM_THRESHOLD,
                BLOOM_KNEE,
                BLOOM_INTENSITY,
                AUTO_EXPOSURE_DARK_ADAPT_SPEED,
                AUTO_EXPOSURE_BRIGHT_ADAPT_SPEED,
                AUTO_EXPOSURE_MIN,
                AUTO_EXPOSURE_MAX,
                0.0f);
        uploadParams(encoder);
        try (RenderPass renderPass = encoder.createRenderPass(() -> "Bloom Composite", mainRenderTarget.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
            renderPass.setPipeline(BloomPipelines.BLOOM_COMPOSITE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.bindTexture("SceneColorSampler", sceneColorCopy.getColorTextureView(), linearSampler);
            renderPass.bindTexture("BloomBlurSampler0", bloomHalf.getColorTextureView(), linearSampler);
            renderPass.bindTexture("BloomBlurSampler1", bloomQuarter.getColorTextureView(), linearSampler);
            renderPass.setUniform("BloomParams", bloomParamsSlice);
            int gpuSample = GpuPassProfiler.begin(renderPass, GpuPassProfiler.Category.BLOOM);
            renderPass.draw(0, 3);
            GpuPassProfiler.end(renderPass, gpuSample);
        }
    }

    /**
     * Uses its own encoder and submits it immediately, independent of any frame encoder.
     */
    private void clearExposureTarget(RenderTarget target, int clearColor) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            encoder.clearColorTexture(target.getColorTexture(), clearColor);
        } finally {
            encoder.submit();
        }
    }

    private RenderTarget allocateColorTarget(int width, int height) {
        RenderTargetDescriptor descriptor = new RenderTargetDescriptor(width, height, false, 0);
        RenderTarget target = descriptor.allocate();
        descriptor.prepare(target);
        return target;
    }

    /**
     * Tolerates null so partially allocated sets can be destroyed.
     */
    private void destroyTarget(RenderTarget target) {
        if (target != null) {
            target.destroyBuffers();
        }
    }

    /**
     * Nulls the fields and resets the sizes to -1 after destroying, so the next
     * ensureScratchTargets call reallocates everything.
     */
    private void destroyScratchTargets() {
        destroyTarget(bloomHalfPrefilter);
        destroyTarget(bloomHalfPing);
        destroyTarget(bloomHalfPong);
        destroyTarget(bloomQuarterBase);
        destroyTarget(bloomQuarterPing);
        destroyTarget(bloomQuarterPong);
        for (RenderTarget target : luminanceChain) {
            destroyTarget(target);
        }
        bloomHalfPrefilter = null;
        bloomHalfPing = null;
        bloomHalfPong = null;
        bloomQuarterBase = null;
        bloomQuarterPing = null;
        bloomQuarterPong = null;
        luminanceChain = List.of();
        scratchWidth = -1;
        scratchHeight = -1;
    }

    private void writeParams(
            int sceneWidth,
            int sceneHeight,
            int targetWidth,
            int targetHeight,
            float blurDirectionX,
            float blurDirectionY,
            float deltaTimeSeconds,
            float targetLuminance,
            float bloomThreshold,
            float bloomKnee,
            float bloomIntensity,
            float darkAdaptSpeed,
            float brightAdaptSpeed,
            float minExposure,
            float maxExposure,
            float reserved
    ) {
        // Clear sets position 0 and limit 64. The sixteen puts then fill the buffer exactly, and
        // flip leaves position 0 with limit 64 ready for upload.
        paramsUploadBuffer.clear();
        // The integer sizes are sent as floats.
        paramsUploadBuffer.putFloat(sceneWidth);
        paramsUploadBuffer.putFloat(sceneHeight);
        paramsUploadBuffer.putFloat(targetWidth);
        paramsUploadBuffer.putFloat(targetHeight);
        paramsUploadBuffer.putFloat(blurDirectionX);
        paramsUploadBuffer.putFloat(blurDirectionY);
        paramsUploadBuffer.putFloat(deltaTimeSeconds);
        paramsUploadBuffer.putFloat(targetLuminance);
        paramsUploadBuffer.putFloat(bloomThreshold);
        paramsUploadBuffer.putFloat(bloomKnee);
        paramsUploadBuffer.putFloat(bloomIntensity);
        paramsUploadBuffer.putFloat(darkAdaptSpeed);
        paramsUploadBuffer.putFloat(brightAdaptSpeed);
        paramsUploadBuffer.putFloat(minExposure);
        paramsUploadBuffer.putFloat(maxExposure);
        paramsUploadBuffer.putFloat(reserved);
        paramsUploadBuffer.flip();
    }

    private void uploadParams(CommandEncoder encoder) {
        // Rewinding the read view makes each upload start at byte 0 whatever an earlier upload
        // left. Copying the writer's limit sends exactly the bytes just written.
        paramsReadBuffer.position(0);
        paramsReadBuffer.limit(paramsUploadBuffer.limit());
        encoder.writeToBuffer(bloomParamsSlice, paramsReadBuffer);
    }

    /**
     * A change smaller than 0.001 in either direction reads as "hold". For example, going from
     * 2.000 to 2.0005 shows hold, while going to 2.002 shows up.
     */
    public void appendDebugText(List<String> lines) {
        String trend = debugCurrentExposure > debugPreviousExposure + 0.001f ? "up"
                : debugCurrentExposure < debugPreviousExposure - 0.001f ? "down" : "hold";
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
        lines.add(String.format(Locale.ROOT,
                "bloom exposure %.3f -> %.3f %s | range %.2f-%.2f | lum %.3f | light s%d b%d%s | dt %.1fms",
                debugCurrentExposure,
                debugTargetExposure,
                trend,
                AUTO_EXPOSURE_MIN,
                AUTO_EXPOSURE_MAX,
                debugEstimatedLuminance,
                debugSkyLight,
                debugBlockLight,
                debugSkyVisible ? " open" : " covered",
                debugDeltaTimeSeconds * 1000.0f));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp01(float value) {
        return clamp(value, 0.0f, 1.0f);
    }

    /**
     * Returns start at delta 0 and end at delta 1.
     */
    private static float lerp(float start, float end, float delta) {
        return start + (end - start) * delta;
    }

    /**
     * Releases the buffer, sampler, history and scratch targets, then drops the instance. A later
     * ensureInitialized builds a fresh instance that recreates its GPU resources lazily.
     */
    public static void close() {
        if (INSTANCE == null) return;
        if (INSTANCE.bloomParamsBuffer != null) INSTANCE.bloomParamsBuffer.close();
        if (INSTANCE.linearSampler != null) INSTANCE.linearSampler.close();
        if (INSTANCE.exposureHistoryA != null) INSTANCE.exposureHistoryA.destroyBuffers();
        if (INSTANCE.exposureHistoryB != null) INSTANCE.exposureHistoryB.destroyBuffers();
        INSTANCE.destroyScratchTargets();  // free scratch targets on close
        INSTANCE = null;
    }
}
