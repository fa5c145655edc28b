/*
 * Collects rendering counters for one frame in static fields, then freezes them into an immutable
 * Snapshot that any caller can read through lastSnapshot. The cycle is beginFrame to zero
 * everything, the record methods during the frame, and publishFrame at the end. Counts recorded
 * outside that window spill into the next frame's totals. The counters are neither volatile nor
 * synchronized, so only the snapshot reference is made visible to other threads.
 */
package com.selvilin.core.stats;

import java.util.EnumMap;
import java.util.Map;

public final class CoreStats {
    private static final EnumMap<FallbackReason, Integer> FRAME_FALLBACKS = new EnumMap<>(FallbackReason.class);
    private static int frameVanillaDraws;
    private static int frameOptimizedDraws;
    private static int frameDescriptorPushes;
    private static int frameIndirectCacheHits;
    private static int frameIndirectCacheMisses;
    private static long frameIndirectUploadBytes;
    private static int frameTerrainBatchCandidates;
    private static int frameTerrainBatches;
    private static int frameTerrainDirectDraws;
    private static int frameTerrainIndirectDraws;
    /**
     * Volatile so a reader on another thread sees the latest published snapshot. It starts as the
     * all-zero empty snapshot, so reads before the first publish get zeros rather than null.
     */
    private static volatile Snapshot lastSnapshot = Snapshot.empty();

    private CoreStats() {
    }

    public static void beginFrame() {
        frameVanillaDraws = 0;
        frameOptimizedDraws = 0;
        frameDescriptorPushes = 0;
        frameIndirectCacheHits = 0;
        frameIndirectCacheMisses = 0;
        frameIndirectUploadBytes = 0L;
        frameTerrainBatchCandidates = 0;
        frameTerrainBatches = 0;
        frameTerrainDirectDraws = 0;
        frameTerrainIndirectDraws = 0;
        // The fallback map is reused across frames, so it must be cleared here too, or reasons
        // from earlier frames would keep adding up.
        FRAME_FALLBACKS.clear();
    }

    public static void publishFrame() {
        // Map.copyOf takes an immutable copy, so the next beginFrame's clear cannot change a
        // snapshot that has already been published.
        lastSnapshot = new Snapshot(
                frameVanillaDraws,
                frameOptimizedDraws,
                frameDescriptorPushes,
                frameIndirectCacheHits,
                frameIndirectCacheMisses,
                frameIndirectUploadBytes,
                frameTerrainBatchCandidates,
                frameTerrainBatches,
                frameTerrainDirectDraws,
                frameTerrainIndirectDraws,
                Map.copyOf(FRAME_FALLBACKS)
        );
    }

    public static Snapshot lastSnapshot() {
        return lastSnapshot;
    }

    public static void recordVanillaDraws(int draws, int descriptorPushes) {
        // Negative inputs are clamped to zero so they never lower a total. Descriptor pushes from
        // the vanilla and optimized paths add into one shared counter.
        frameVanillaDraws += Math.max(draws, 0);
        frameDescriptorPushes += Math.max(descriptorPushes, 0);
    }

    public static void recordOptimizedDraws(int draws, int descriptorPushes) {
        frameOptimizedDraws += Math.max(draws, 0);
        frameDescriptorPushes += Math.max(descriptorPushes, 0);
    }

    public static void recordFallback(FallbackReason reason) {
        // The first report of a reason stores 1, and later ones add 1. For example, two
        // SMALL_BATCH reports give 2. EnumMap rejects a null reason with a NullPointerException.
        FRAME_FALLBACKS.merge(reason, 1, Integer::sum);
    }

    public static void recordIndirectCacheHit(int bytes) {
        frameIndirectCacheHits++;
        // Hits and misses both add to one upload-byte total. For example, a 64-byte hit and a
        // 128-byte miss give 192.
        frameIndirectUploadBytes += Math.max(bytes, 0);
    }

    public static void recordIndirectCacheMiss(int bytes) {
        frameIndirectCacheMisses++;
        frameIndirectUploadBytes += Math.max(bytes, 0);
    }

    public static void recordTerrainBatchCandidate() {
        frameTerrainBatchCandidates++;
    }

    public static void recordTerrainBatch(int draws, boolean indirect) {
        // Each batch counts once, whatever its draw count. Its draws then go to either the
        // indirect or the direct total.
        frameTerrainBatches++;
        if (indirect) {
            frameTerrainIndirectDraws += Math.max(draws, 0);
        } else {
            frameTerrainDirectDraws += Math.max(draws, 0);
        }
    }

    public enum FallbackReason {
        SMALL_BATCH,
        NO_DYNAMIC_UNIFORMS,
        MISSING_PIPELINE,
        UNSUPPORTED_CAPABILITY,
        INVALID_DRAW,
        MIXED_TERRAIN_BUFFERS,
        MISSING_CHUNK_SECTION,
        FADING_CHUNK,
        EMPTY_TERRAIN_BATCH
    }

    public record Snapshot(
            int vanillaDraws,
            int optimizedDraws,
            int descriptorPushes,
            int indirectCacheHits,
            int indirectCacheMisses,
            long indirectUploadBytes,
            int terrainBatchCandidates,
            int terrainBatches,
            int terrainDirectDraws,
            int terrainIndirectDraws,
            Map<FallbackReason, Integer> fallbackCounts
    ) {
        /**
         * Uses an empty map rather than null, so fallbackCounts can always be read directly.
         */
        public static Snapshot empty() {
            return new Snapshot(0, 0, 0, 0, 0, 0L, 0, 0, 0, 0, Map.of());
        }
    }
}
