/*
 * Maps each chunk-section buffer slice to the section coordinates and visibility of its matching
 * DynamicUniforms.ChunkSectionInfo, plus a packed int that becomes the draw's instance value.
 * record walks the two parallel arrays in step and overwrites any earlier entry for the same
 * slice. get looks an entry up later and returns null when none is stored. Because the map is a
 * WeakHashMap, an entry disappears once its slice key is no longer strongly reachable.
 */
package com.selvilin.core.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.DynamicUniforms;

public final class TerrainSectionInstanceData {
    /**
     * Bit 30 is always set, so an encoded value is never zero, even for section (0, 0, 0).
     */
    public static final int INSTANCE_FLAG = 1 << 30;
    /**
     * Each coordinate keeps only its low 10 bits, so values wrap modulo 1024: -1 becomes 1023 in
     * two's complement.
     */
    private static final int COORD_MASK = (1 << 10) - 1;
    private static final int X_SHIFT = 0;
    private static final int Y_SHIFT = 10;
    private static final int Z_SHIFT = 20;

    private static final Map<GpuBufferSlice, SectionInstance> SECTIONS = new WeakHashMap<>();

    private TerrainSectionInstanceData() {
    }

    public static void record(DynamicUniforms.ChunkSectionInfo[] chunkSectionInfos, GpuBufferSlice[] chunkSectionSlices) {
        if (chunkSectionInfos == null || chunkSectionSlices == null) {
            return;
        }

        // Only index pairs present in both arrays are recorded. Null arrays and null entries are
        // skipped.
        int count = Math.min(chunkSectionInfos.length, chunkSectionSlices.length);
        for (int i = 0; i < count; i++) {
            DynamicUniforms.ChunkSectionInfo info = chunkSectionInfos[i];
            GpuBufferSlice slice = chunkSectionSlices[i];
            if (info == null || slice == null) {
                continue;
            }

            // floorDiv by 16 rounds toward negative infinity: -1 gives -1, and 32 gives 2.
            int sectionX = Math.floorDiv(info.x(), 16);
            int sectionY = Math.floorDiv(info.y(), 16);
            int sectionZ = Math.floorDiv(info.z(), 16);
            SECTIONS.put(slice, new SectionInstance(
                    encode(sectionX, sectionY, sectionZ),
                    sectionX,
                    sectionY,
                    sectionZ,
                    info.visibility()
            ));
        }
    }

    public static SectionInstance get(GpuBufferSlice slice) {
        return SECTIONS.get(slice);
    }

    public static void clear() {
        SECTIONS.clear();
    }

    private static int encode(int sectionX, int sectionY, int sectionZ) {
        // Layout: x in bits 0-9, y in bits 10-19, z in bits 20-29, and the flag in bit 30.
        // Example: (2, 1, 3) gives 1 << 30 | 2 | 1 << 10 | 3 << 20.
        return INSTANCE_FLAG
                | (sectionX & COORD_MASK) << X_SHIFT
                | (sectionY & COORD_MASK) << Y_SHIFT
                | (sectionZ & COORD_MASK) << Z_SHIFT;
    }

    public record SectionInstance(int encodedInstance, int sectionX, int sectionY, int sectionZ, float visibility) {
    }
}
