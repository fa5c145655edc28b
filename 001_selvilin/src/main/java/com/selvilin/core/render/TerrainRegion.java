/*
 * Groups terrain sections into regions 8 wide, 4 high and 8 long, and tracks per-layer draw
 * metadata for each of a region's 256 section slots. Static helpers map a section coordinate to
 * its region coordinates, a packed region key and a slot index. Each region keeps one LayerState
 * per TerrainLayer. recordDraw stores or compares a section's metadata, and uses frame serials to
 * report which events are the first of the current frame, so callers can count each one once.
 */
package com.selvilin.core.render;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Arrays;

import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

public final class TerrainRegion {
    public static final int REGION_WIDTH = 8;
    public static final int REGION_HEIGHT = 4;
    public static final int REGION_LENGTH = 8;
    /**
     * 8 * 4 * 8 = 256 slots, matching localSectionIndex's range of 0 to 255.
     */
    public static final int REGION_SIZE = REGION_WIDTH * REGION_HEIGHT * REGION_LENGTH;
    /**
     * Each shift is log2 of its size (8 = 1 << 3), which keeps the packed index fields from
     * overlapping. The shifts must change if REGION_WIDTH or REGION_LENGTH changes.
     */
    private static final int REGION_WIDTH_SHIFT = 3;
    private static final int REGION_LENGTH_SHIFT = 3;

    private final int regionX;
    private final int regionY;
    private final int regionZ;
    private final LayerState[] layers = new LayerState[TerrainLayer.values().length];
    /**
     * -1 never equals a serial of zero or more, so the first markTouched call always returns true.
     */
    private long lastTouchedFrame = -1L;

    public TerrainRegion(int regionX, int regionY, int regionZ) {
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionZ = regionZ;
        Arrays.setAll(this.layers, ignored -> new LayerState());
    }

    public static long key(int regionX, int regionY, int regionZ) {
        // Reuses the section-position packing for region coordinates, so region keys share its bit
        // layout and limits.
        return SectionPos.asLong(regionX, regionY, regionZ);
    }

    public static int regionX(int sectionX) {
        // floorDiv keeps negative sections in the right region: section -1 maps to region -1, not
        // 0.
        return Math.floorDiv(sectionX, REGION_WIDTH);
    }

    public static int regionY(int sectionY) {
        return Math.floorDiv(sectionY, REGION_HEIGHT);
    }

    public static int regionZ(int sectionZ) {
        return Math.floorDiv(sectionZ, REGION_LENGTH);
    }

    public static int localSectionIndex(int sectionX, int sectionY, int sectionZ) {
        int localX = Math.floorMod(sectionX, REGION_WIDTH);
        int localY = Math.floorMod(sectionY, REGION_HEIGHT);
        int localZ = Math.floorMod(sectionZ, REGION_LENGTH);
        // Example: section (9, -1, 3) gives local (1, 3, 3) via floorMod, packed as 1 | 3 << 3 | 3
        // << 6 = 1 + 24 + 192 = 217. x takes bits 0-2, z bits 3-5 and y bits 6-7.
        return localX | (localZ << REGION_WIDTH_SHIFT) | (localY << (REGION_WIDTH_SHIFT + REGION_LENGTH_SHIFT));
    }

    /**
     * Returns true only on the first call for a given serial, which lets the caller count each
     * region once per frame.
     */
    public boolean markTouched(long frameSerial) {
        if (this.lastTouchedFrame == frameSerial) {
            return false;
        }
        this.lastTouchedFrame = frameSerial;
        return true;
    }

    public long lastTouchedFrame() {
        return this.lastTouchedFrame;
    }

    public RecordResult recordDraw(TerrainLayer layer,
                                   int localSectionIndex,
                                   DrawMetadata metadata,
                                   long frameSerial) {
        return this.layers[layer.ordinal()].recordDraw(localSectionIndex, metadata, frameSerial);
    }

    public long batchVersion(TerrainLayer layer) {
        return this.layers[layer.ordinal()].batchVersion;
    }

    public int sectionCount(TerrainLayer layer) {
        return this.layers[layer.ordinal()].sectionCount;
    }

    public record DrawMetadata(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType,
                               int indexCount, int firstIndex, int baseVertex, int baseInstance) {
    }

    public record RecordResult(boolean layerFirstTouchedThisFrame, boolean sectionFirstVisibleThisFrame,
                               boolean metadataChanged, boolean layerFirstDirtyThisFrame) {
    }

    private static final class LayerState {
        private final SectionDrawMetadata[] sections = new SectionDrawMetadata[TerrainRegion.REGION_SIZE];
        private int sectionCount;
        private long batchVersion;
        private long lastTouchedFrame = -1L;
        private long lastDirtyFrame = -1L;

        private RecordResult recordDraw(int localSectionIndex, DrawMetadata metadata, long frameSerial) {
            // The same once-per-frame test as markTouched, applied per layer.
            boolean layerFirstTouched = this.lastTouchedFrame != frameSerial;
            if (layerFirstTouched) {
                this.lastTouchedFrame = frameSerial;
            }

            SectionDrawMetadata section = this.sections[localSectionIndex];
            boolean metadataChanged = false;
            // An empty slot gets new metadata and raises both sectionCount and batchVersion. Later
            // calls compare using record equals over all seven components, and bump batchVersion
            // only on a difference, so repeating identical metadata leaves the version unchanged.
            if (section == null) {
                section = new SectionDrawMetadata(metadata);
                this.sections[localSectionIndex] = section;
                this.sectionCount++;
                this.batchVersion++;
                metadataChanged = true;
            } else if (!metadata.equals(section.metadata)) {
                section.metadata = metadata;
                this.batchVersion++;
                metadataChanged = true;
            }

            // Visibility is tracked per section, independently of whether the metadata changed.
            boolean sectionFirstVisible = section.lastVisibleFrame != frameSerial;
            if (sectionFirstVisible) {
                section.lastVisibleFrame = frameSerial;
            }

            boolean layerFirstDirty = false;
            // Reports dirtiness at most once per layer per frame, even when several sections
            // change.
            if (metadataChanged && this.lastDirtyFrame != frameSerial) {
                this.lastDirtyFrame = frameSerial;
                layerFirstDirty = true;
            }

            return new RecordResult(layerFirstTouched, sectionFirstVisible, metadataChanged, layerFirstDirty);
        }
    }

    private static final class SectionDrawMetadata {
        private @Nullable DrawMetadata metadata;
        private long lastVisibleFrame = -1L;

        private SectionDrawMetadata(DrawMetadata metadata) {
            this.metadata = metadata;
        }
    }
}
