/*
 * Keeps a static lookup from uniform slice to section info; register fills it and get reads it.
 */
package com.selvilin.client.render.indirect;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.DynamicUniforms;

/**
 * Maps Minecraft's uploaded chunk-section uniform slices to the section info
 * they were written from.
 */
public final class ChunkSectionInfoRegistry {
    /**
     * Keys are held weakly, so an entry goes away once its slice is otherwise unreachable.
     */
    private static final Map<GpuBufferSlice, DynamicUniforms.ChunkSectionInfo> INFO_BY_SLICE =
            new WeakHashMap<>();

    private ChunkSectionInfoRegistry() {
    }

    public static void register(GpuBufferSlice[] slices, DynamicUniforms.ChunkSectionInfo[] infos) {
        if (slices == null || infos == null) return;
        // Only the shorter length is paired, e.g. 3 slices and 2 infos register two entries.
        int count = Math.min(slices.length, infos.length);
        for (int i = 0; i < count; i++) {
            GpuBufferSlice slice = slices[i];
            DynamicUniforms.ChunkSectionInfo info = infos[i];
            // Null pairs are skipped; registering an equal slice again replaces its info.
            if (slice != null && info != null) INFO_BY_SLICE.put(slice, info);
        }
    }

    public static DynamicUniforms.ChunkSectionInfo get(GpuBufferSlice slice) {
        // Returns null for a slice never registered or already dropped.
        return INFO_BY_SLICE.get(slice);
    }
}
