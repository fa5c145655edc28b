/*
 * Keeps a global map of TerrainRegion objects keyed by packed region coordinates and collects
 * per-frame terrain draw counters. beginFrame advances the frame serial, resets the counters and,
 * every 300 frames, prunes regions idle for more than 1200 frames. recordDraw is then called for
 * each section draw, and the recordSubmitted methods add batch and command totals.
 * publishFrameStats snapshots the counters into an immutable Stats record, which lastStats returns
 * until the next publish. clear drops all regions and counters, and close also resets the frame
 * serial.
 */
package com.selvilin.core.render;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TerrainRegionManager {
    private static final int PRUNE_INTERVAL_FRAMES = 300;
    private static final long STALE_REGION_FRAMES = 1200L;

    /**
     * A plain HashMap with no locking, reached only through these static methods.
     */
    private static final Map<Long, TerrainRegion> REGIONS = new HashMap<>();

    private static long frameSerial;
    private static int frameTouchedRegions;
    private static int frameLayerBatches;
    private static int frameSubmittedRegionBatches;
    private static int frameVisibleSections;
    private static int frameSubmittedCommands;
    private static int frameDirtySections;
    private static int frameDirtyLayerBatches;
    /**
     * volatile so a reading thread sees the most recently published Stats reference. Each publish
     * creates a new record.
     */
    private static volatile Stats lastStats = Stats.empty();

    private TerrainRegionManager() {
    }

    public static void beginFrame() {
        // Incremented before use, so the first frame is serial 1 and never matches TerrainRegion's
        // initial -1.
        frameSerial++;
        frameTouchedRegions = 0;
        frameLayerBatches = 0;
        frameSubmittedRegionBatches = 0;
        frameVisibleSections = 0;
        frameSubmittedCommands = 0;
        frameDirtySections = 0;
        frameDirtyLayerBatches = 0;

        // Pruning runs on frames 300, 600 and so on, after the counters are reset.
        if (frameSerial % PRUNE_INTERVAL_FRAMES == 0L) {
            pruneStaleRegions();
        }
    }

    public static void publishFrameStats() {
        lastStats = new Stats(
                REGIONS.size(),
                frameTouchedRegions,
                frameLayerBatches,
                frameSubmittedRegionBatches,
                frameVisibleSections,
                frameSubmittedCommands,
                frameDirtySections,
                frameDirtyLayerBatches
        );
    }

    public static Stats lastStats() {
        return lastStats;
    }

    public static RecordedDraw recordDraw(TerrainLayer layer,
                                          TerrainSectionInstanceData.SectionInstance section,
                                          GpuBuffer vertexBuffer,
                                          GpuBuffer indexBuffer,
                                          IndexType indexType,
                                          int indexCount,
                                          int firstIndex,
                                          int baseVertex) {
        int regionX = TerrainRegion.regionX(section.sectionX());
        int regionY = TerrainRegion.regionY(section.sectionY());
        int regionZ = TerrainRegion.regionZ(section.sectionZ());
        long regionKey = TerrainRegion.key(regionX, regionY, regionZ);

        // Regions are created lazily on their first draw and are removed only by pruning or clear.
        TerrainRegion region = REGIONS.computeIfAbsent(regionKey, ignored -> new TerrainRegion(regionX, regionY, regionZ));
        if (region.markTouched(frameSerial)) {
            frameTouchedRegions++;
        }

        // The section's encoded instance value becomes baseInstance, so a change in that value
        // also counts as changed metadata.
        TerrainRegion.DrawMetadata metadata = new TerrainRegion.DrawMetadata(
                vertexBuffer,
                indexBuffer,
                indexType,
                indexCount,
                firstIndex,
                baseVertex,
                section.encodedInstance()
        );
        TerrainRegion.RecordResult result = region.recordDraw(
                layer,
                TerrainRegion.localSectionIndex(section.sectionX(), section.sectionY(), section.sectionZ()),
                metadata,
                frameSerial
        );

        // Layer, visibility and dirty-layer flags are each true at most once per item per frame,
        // so those counters count distinct items. frameDirtySections counts every call whose
        // metadata differed.
        if (result.layerFirstTouchedThisFrame()) {
            frameLayerBatches++;
        }
        if (result.sectionFirstVisibleThisFrame()) {
            frameVisibleSections++;
        }
        if (result.metadataChanged()) {
            frameDirtySections++;
        }
        if (result.layerFirstDirtyThisFrame()) {
            frameDirtyLayerBatches++;
        }

        // Returns the same values that were stored as metadata, for the caller to issue or batch
        // the draw.
        return new RecordedDraw(
                vertexBuffer,
                indexBuffer,
                indexType,
                indexCount,
                firstIndex,
                baseVertex,
                section.encodedInstance()
        );
    }

    public static void recordSubmittedRegionBatch() {
        frameSubmittedRegionBatches++;
    }

    public static void recordSubmittedCommands(int commandCount) {
        // Negative counts are clamped to zero so they cannot lower the total.
        frameSubmittedCommands += Math.max(commandCount, 0);
    }

    public static void close() {
        clear();
        // Resetting the serial right after clear leaves no region holding a serial from before the
        // reset.
        frameSerial = 0L;
    }

    public static void clear() {
        REGIONS.clear();
        frameTouchedRegions = 0;
        frameLayerBatches = 0;
        frameSubmittedRegionBatches = 0;
        frameVisibleSections = 0;
        frameSubmittedCommands = 0;
        frameDirtySections = 0;
        frameDirtyLayerBatches = 0;
        // Readers see zeroed stats until the next publishFrameStats.
        lastStats = Stats.empty();
    }

    private static void pruneStaleRegions() {
        Iterator<TerrainRegion> iterator = REGIONS.values().iterator();
        while (iterator.hasNext()) {
            TerrainRegion region = iterator.next();
            // Example: at frame 1500, a region last touched at 299 is 1201 frames old and is
            // removed, while one touched at 300 is exactly 1200 old and is kept. Removing through
            // the iterator avoids ConcurrentModificationException.
            if (frameSerial - region.lastTouchedFrame() > STALE_REGION_FRAMES) {
                iterator.remove();
            }
        }
    }

    public record RecordedDraw(GpuBuffer vertexBuffer,
                               GpuBuffer indexBuffer,
                               IndexType indexType,
                               int indexCount,
                               int firstIndex,
                               int baseVertex,
                               int encodedInstance) {
    }

    public record Stats(int totalRegions,
                        int touchedRegions,
                        int layerBatches,
                        int submittedRegionBatches,
                        int visibleSections,
                        int submittedCommands,
                        int dirtySections,
                        int dirtyLayerBatches) {
        public static Stats empty() {
            return new Stats(0, 0, 0, 0, 0, 0, 0, 0);
        }
    }
}
