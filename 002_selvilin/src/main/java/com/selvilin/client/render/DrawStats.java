/*
 * Collects render counters and CPU timings for each frame, then hands them to readers as the
 * values of the last finished frame. Callers open a frame with beginFrameStats and feed it through
 * the add and record methods. Most of these sum into plain accumulators, but the cloud and arena
 * sizes keep maxima. publishFrameStats or swapFrameStats closes the frame by copying the sums into
 * the volatile last fields that the getters read. GPU timings skip the accumulators:
 * publishGpuStats writes them straight into their last fields. When a system property is set, each
 * publish may also log the results, at most once every five seconds.
 */
package com.selvilin.client.render;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import org.slf4j.Logger;

public final class DrawStats {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Five seconds in nanoseconds, the least gap between two rounds of profile logging.
     */
    private static final long PROFILE_LOG_INTERVAL_NANOS = 5_000_000_000L;

    /**
     * Starts at zero and is updated only by logShaderProfileIfRequested when it actually logs.
     */
    private static long lastProfileLogNanos;
    /**
     * Published values are volatile, so a getter on another thread sees the latest write. Two
     * getters can still return values from different frames if a publish runs between them.
     */
    private static volatile int lastVanillaDraws;
    private static volatile int lastOptimizedDraws;
    private static volatile int lastDescriptorPushes;
    private static volatile long lastWaterSceneCaptureNanos;
    private static volatile long lastWaterUniformUploadNanos;
    private static volatile long lastAoExecuteNanos;
    private static volatile long lastShadowUploadNanos;
    private static volatile long lastShadowClearNanos;
    private static volatile long lastShadowTerrainNanos;
    private static volatile long lastShadowEntityCollectNanos;
    private static volatile long lastAtmosphereExecuteNanos;
    private static volatile long lastBloomExecuteNanos;
    private static volatile long lastCloudExecuteNanos;
    private static volatile int lastCloudTraceWidth;
    private static volatile int lastCloudTraceHeight;
    private static volatile int lastCloudMaxSteps;
    private static volatile int lastCloudBandCount;
    private static volatile long lastFxaaExecuteNanos;
    private static volatile long lastLevelRenderNanos;
    private static volatile long lastShaderMiscNanos;
    private static volatile long lastGpuShadowNanos;
    private static volatile long lastGpuAoNanos;
    private static volatile long lastGpuWaterNanos;
    private static volatile long lastGpuCloudNanos;
    private static volatile long lastGpuAtmosphereNanos;
    private static volatile long lastGpuBloomNanos;
    private static volatile long lastGpuFxaaNanos;
    private static volatile long lastGpuPostNanos;
    /**
     * Accumulators for the frame in progress. They are not volatile, so Java gives no visibility
     * guarantee for writes made from a thread other than the one that publishes.
     */
    private static int frameVanillaDraws;
    private static int frameOptimizedDraws;
    private static int frameDescriptorPushes;
    private static long frameWaterSceneCaptureNanos;
    private static long frameWaterUniformUploadNanos;
    private static long frameAoExecuteNanos;
    private static long frameShadowUploadNanos;
    private static long frameShadowClearNanos;
    private static long frameShadowTerrainNanos;
    private static long frameShadowEntityCollectNanos;
    private static long frameAtmosphereExecuteNanos;
    private static long frameBloomExecuteNanos;
    private static long frameCloudExecuteNanos;
    private static int frameCloudTraceWidth;
    private static int frameCloudTraceHeight;
    private static int frameCloudMaxSteps;
    private static int frameCloudBandCount;
    private static long frameFxaaExecuteNanos;
    /**
     * Indirect terrain figures are never copied into a last field; they reach only the profile
     * log, which reads these accumulators directly.
     */
    private static long frameIndirectPrepareNanos;
    private static long frameIndirectCopiedBytes;
    private static int frameIndirectArenaSections;
    /**
     * Long.MIN_VALUE marks that no frame is open, and publishFrameStats then reports a frame time
     * of zero.
     */
    private static long frameStartNanos = Long.MIN_VALUE;

    private DrawStats() {
    }

    /**
     * Both draw paths add to the same descriptor push counter, so the published push count covers
     * vanilla and optimized draws together.
     */
    public static void addVanillaDraws(int draws, int descriptorPushes) {
        frameVanillaDraws += draws;
        frameDescriptorPushes += descriptorPushes;
    }

    public static void addOptimizedDraws(int draws, int descriptorPushes) {
        frameOptimizedDraws += draws;
        frameDescriptorPushes += descriptorPushes;
    }

    public static void recordWaterSceneCaptureNanos(long nanos) {
        frameWaterSceneCaptureNanos += nanos;
    }

    public static void recordWaterUniformUploadNanos(long nanos) {
        frameWaterUniformUploadNanos += nanos;
    }

    public static void recordAoExecuteNanos(long nanos) {
        frameAoExecuteNanos += nanos;
    }

    public static void recordShadowUploadNanos(long nanos) {
        frameShadowUploadNanos += nanos;
    }

    public static void recordShadowClearNanos(long nanos) {
        frameShadowClearNanos += nanos;
    }

    public static void recordShadowTerrainNanos(long nanos) {
        frameShadowTerrainNanos += nanos;
    }

    public static void recordShadowEntityCollectNanos(long nanos) {
        frameShadowEntityCollectNanos += nanos;
    }

    public static void recordAtmosphereExecuteNanos(long nanos) {
        frameAtmosphereExecuteNanos += nanos;
    }

    public static void recordBloomExecuteNanos(long nanos) {
        frameBloomExecuteNanos += nanos;
    }

    public static void recordCloudExecuteNanos(long nanos) {
        frameCloudExecuteNanos += nanos;
    }

    /**
     * Keeps the largest value of each setting seen this frame rather than a sum; for example,
     * trace widths of 320 and then 160 leave 320.
     */
    public static void recordCloudDebug(int traceWidth, int traceHeight, int maxSteps, int bandCount) {
        frameCloudTraceWidth = Math.max(frameCloudTraceWidth, traceWidth);
        frameCloudTraceHeight = Math.max(frameCloudTraceHeight, traceHeight);
        frameCloudMaxSteps = Math.max(frameCloudMaxSteps, maxSteps);
        frameCloudBandCount = Math.max(frameCloudBandCount, bandCount);
    }

    public static void recordFxaaExecuteNanos(long nanos) {
        frameFxaaExecuteNanos += nanos;
    }

    /**
     * Indirect terrain prepare times and copies add up over the frame's groups; only the whole
     * prepare time and the copied bytes are kept, the per-step times and copy paths are not.
     */
    public static void addIndirectPrepareStats(long totalNanos, long uniformCaptureNanos, long directPackNanos,
            long contiguousCopyNanos, long fallbackCopyNanos, long copiedBytes, boolean usedDirectPack,
            boolean usedContiguousCopy, boolean usedFallbackCopy, int arenaOffset, int arenaCapacity) {
        frameIndirectPrepareNanos += totalNanos;
        frameIndirectCopiedBytes += copiedBytes;
        // Arena capacity is kept as the frame maximum and shares its field with
        // recordIndirectArenaRealloc, so the logged size is the largest of any capacity or
        // reallocation size reported.
        frameIndirectArenaSections = Math.max(frameIndirectArenaSections, arenaCapacity);
    }

    public static void recordIndirectArenaRealloc(int sections) {
        frameIndirectArenaSections = Math.max(frameIndirectArenaSections, sections);
    }

    /**
     * GPU times arrive already summed per category. No reset touches them, so they hold until the
     * next call.
     */
    public static void publishGpuStats(long shadowNanos, long aoNanos, long waterNanos, long cloudNanos,
            long atmosphereNanos, long bloomNanos, long fxaaNanos, long postNanos) {
        lastGpuShadowNanos = shadowNanos;
        lastGpuAoNanos = aoNanos;
        lastGpuWaterNanos = waterNanos;
        lastGpuCloudNanos = cloudNanos;
        lastGpuAtmosphereNanos = atmosphereNanos;
        lastGpuBloomNanos = bloomNanos;
        lastGpuFxaaNanos = fxaaNanos;
        lastGpuPostNanos = postNanos;
    }

    /**
     * Takes the start time that publishFrameStats measures from, and clears leftover sums, so
     * anything recorded before this call is dropped.
     */
    public static void beginFrameStats() {
        frameStartNanos = System.nanoTime();
        resetFrameStats();
    }

    public static void publishFrameStats() {
        // Frame time is zero when no frame is open, as when publish runs twice without a begin,
        // and is clamped at zero against a negative difference.
        long frameNanos = frameStartNanos == Long.MIN_VALUE ? 0L : Math.max(0L, System.nanoTime() - frameStartNanos);
        lastVanillaDraws = frameVanillaDraws;
        lastOptimizedDraws = frameOptimizedDraws;
        lastDescriptorPushes = frameDescriptorPushes;
        lastWaterSceneCaptureNanos = frameWaterSceneCaptureNanos;
        lastWaterUniformUploadNanos = frameWaterUniformUploadNanos;
        lastAoExecuteNanos = frameAoExecuteNanos;
        lastShadowUploadNanos = frameShadowUploadNanos;
        lastShadowClearNanos = frameShadowClearNanos;
        lastShadowTerrainNanos = frameShadowTerrainNanos;
        lastShadowEntityCollectNanos = frameShadowEntityCollectNanos;
        lastAtmosphereExecuteNanos = frameAtmosphereExecuteNanos;
        lastBloomExecuteNanos = frameBloomExecuteNanos;
        lastCloudExecuteNanos = frameCloudExecuteNanos;
        lastCloudTraceWidth = frameCloudTraceWidth;
        lastCloudTraceHeight = frameCloudTraceHeight;
        lastCloudMaxSteps = frameCloudMaxSteps;
        lastCloudBandCount = frameCloudBandCount;
        lastFxaaExecuteNanos = frameFxaaExecuteNanos;
        lastLevelRenderNanos = frameNanos;
        // Misc is the part of the frame not covered by the named passes. getLastNamedShaderNanos
        // reads the last fields, so this line must come after the copies above to use this frame's
        // values. A 10 ms frame with 7 ms of named time gives 3 ms; named time above the frame
        // time gives 0.
        lastShaderMiscNanos = Math.max(0L, frameNanos - getLastNamedShaderNanos());
        // Closes the frame but leaves the accumulators intact, so the log below can still read the
        // indirect sums.
        frameStartNanos = Long.MIN_VALUE;
        logShaderProfileIfRequested();
    }

    /**
     * The reset must follow the publish, because logging inside the publish reads the indirect
     * accumulators before they are zeroed.
     */
    public static void swapFrameStats() {
        publishFrameStats();
        resetFrameStats();
    }

    /**
     * Clears every accumulator but leaves frameStartNanos, the GPU values and the published values
     * alone.
     */
    private static void resetFrameStats() {
        frameVanillaDraws = 0;
        frameOptimizedDraws = 0;
        frameDescriptorPushes = 0;
        frameWaterSceneCaptureNanos = 0L;
        frameWaterUniformUploadNanos = 0L;
        frameAoExecuteNanos = 0L;
        frameShadowUploadNanos = 0L;
        frameShadowClearNanos = 0L;
        frameShadowTerrainNanos = 0L;
        frameShadowEntityCollectNanos = 0L;
        frameAtmosphereExecuteNanos = 0L;
        frameBloomExecuteNanos = 0L;
        frameCloudExecuteNanos = 0L;
        frameCloudTraceWidth = 0;
        frameCloudTraceHeight = 0;
        frameCloudMaxSteps = 0;
        frameCloudBandCount = 0;
        frameFxaaExecuteNanos = 0L;
        frameIndirectPrepareNanos = 0L;
        frameIndirectCopiedBytes = 0L;
        frameIndirectArenaSections = 0;
    }

    private static void logShaderProfileIfRequested() {
        // Boolean.getBoolean reads the system property on every publish, so logging can be
        // switched on or off while running.
        if (!Boolean.getBoolean("selvilin.logShaderProfiles")) {
            return;
        }
        long now = System.nanoTime();
        // With the 5 s interval, publishing 60 times a second logs about once every 300 frames.
        if (now - lastProfileLogNanos < PROFILE_LOG_INTERVAL_NANOS) {
            return;
        }
        lastProfileLogNanos = now;
        // Shadow is the sum of its four steps and water is the scene capture time alone, as the
        // totals getters compute them.
        LOGGER.info("Selvilin shader cpu: shadow={}ms ao={}ms water={}ms cloud={}ms atmos={}ms bloom={}ms fxaa={}ms misc={}ms frame={}ms",
                formatMillis(getLastShadowTotalNanos()),
                formatMillis(getLastAoExecuteNanos()),
                formatMillis(getLastWaterTotalNanos()),
                formatMillis(getLastCloudExecuteNanos()),
                formatMillis(getLastAtmosphereExecuteNanos()),
                formatMillis(getLastBloomExecuteNanos()),
                formatMillis(getLastFxaaExecuteNanos()),
                formatMillis(getLastShaderMiscNanos()),
                formatMillis(getLastLevelRenderNanos()));
        LOGGER.info("Selvilin shader gpu: shadow={}ms ao={}ms water={}ms cloud={}ms atmos={}ms bloom={}ms fxaa={}ms post={}ms",
                formatMillis(getLastGpuShadowNanos()),
                formatMillis(getLastGpuAoNanos()),
                formatMillis(getLastGpuWaterNanos()),
                formatMillis(getLastGpuCloudNanos()),
                formatMillis(getLastGpuAtmosphereNanos()),
                formatMillis(getLastGpuBloomNanos()),
                formatMillis(getLastGpuFxaaNanos()),
                formatMillis(getLastGpuPostNanos()));
        LOGGER.info("Selvilin indirect terrain: prepare={}ms copied={}B arena={} sections",
                formatMillis(frameIndirectPrepareNanos), frameIndirectCopiedBytes, frameIndirectArenaSections);
    }

    private static String formatMillis(long nanos) {
        // Locale.ROOT keeps a decimal point whatever the default locale is; for example, 1_234_567
        // ns prints as 1.23.
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0);
    }

    public static int getLastVanillaDraws() {
        return lastVanillaDraws;
    }

    public static int getLastOptimizedDraws() {
        return lastOptimizedDraws;
    }

    public static int getLastDescriptorPushes() {
        return lastDescriptorPushes;
    }

    public static long getLastWaterSceneCaptureNanos() {
        return lastWaterSceneCaptureNanos;
    }

    public static long getLastWaterUniformUploadNanos() {
        return lastWaterUniformUploadNanos;
    }

    public static long getLastAoExecuteNanos() {
        return lastAoExecuteNanos;
    }

    public static long getLastShadowUploadNanos() {
        return lastShadowUploadNanos;
    }

    public static long getLastShadowClearNanos() {
        return lastShadowClearNanos;
    }

    public static long getLastShadowTerrainNanos() {
        return lastShadowTerrainNanos;
    }

    public static long getLastShadowEntityCollectNanos() {
        return lastShadowEntityCollectNanos;
    }

    /**
     * Sums upload, clear, terrain and entity collection, with each field read on its own.
     */
    public static long getLastShadowTotalNanos() {
        return lastShadowUploadNanos
            + lastShadowClearNanos
            + lastShadowTerrainNanos
            + lastShadowEntityCollectNanos;
    }

    /**
     * Water total is the scene capture time alone. Uniform upload time is not part of it, nor of
     * the named-shader sum.
     */
    public static long getLastWaterTotalNanos() {
        return lastWaterSceneCaptureNanos;
    }

    public static long getLastAtmosphereExecuteNanos() {
        return lastAtmosphereExecuteNanos;
    }

    public static long getLastBloomExecuteNanos() {
        return lastBloomExecuteNanos;
    }

    public static long getLastCloudExecuteNanos() {
        return lastCloudExecuteNanos;
    }

    public static int getLastCloudTraceWidth() {
        return lastCloudTraceWidth;
    }

    public static int getLastCloudTraceHeight() {
        return lastCloudTraceHeight;
    }

    public static int getLastCloudMaxSteps() {
        return lastCloudMaxSteps;
    }

    public static int getLastCloudBandCount() {
        return lastCloudBandCount;
    }

    public static long getLastFxaaExecuteNanos() {
        return lastFxaaExecuteNanos;
    }

    public static long getLastLevelRenderNanos() {
        return lastLevelRenderNanos;
    }

    /**
     * Sum of the seven named CPU pass totals, which publishFrameStats subtracts from the frame
     * time to get misc.
     */
    public static long getLastNamedShaderNanos() {
        return getLastShadowTotalNanos()
            + getLastAoExecuteNanos()
            + getLastWaterTotalNanos()
            + getLastCloudExecuteNanos()
            + getLastAtmosphereExecuteNanos()
            + getLastBloomExecuteNanos()
            + getLastFxaaExecuteNanos();
    }

    public static long getLastShaderMiscNanos() {
        return lastShaderMiscNanos;
    }

    public static long getLastGpuShadowNanos() {
        return lastGpuShadowNanos;
    }

    public static long getLastGpuAoNanos() {
        return lastGpuAoNanos;
    }

    public static long getLastGpuWaterNanos() {
        return lastGpuWaterNanos;
    }

    public static long getLastGpuCloudNanos() {
        return lastGpuCloudNanos;
    }

    public static long getLastGpuAtmosphereNanos() {
        return lastGpuAtmosphereNanos;
    }

    public static long getLastGpuBloomNanos() {
        return lastGpuBloomNanos;
    }

    public static long getLastGpuFxaaNanos() {
        return lastGpuFxaaNanos;
    }

    public static long getLastGpuPostNanos() {
        return lastGpuPostNanos;
    }

    public static int getLastTotalDraws() {
        return lastVanillaDraws + lastOptimizedDraws;
    }
}
