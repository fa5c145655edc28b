package com.selvilin.client.render.indirect;

import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memByteBuffer;
import static org.lwjgl.system.MemoryUtil.memCopy;
import static org.lwjgl.system.MemoryUtil.memPutInt;
import static org.lwjgl.system.MemoryUtil.memSet;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.logging.LogUtils;
import com.selvilin.client.render.DrawStats;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.DynamicUniforms;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Packs a group of terrain draws that share one vertex and index buffer into indirect commands
 * plus per-section uniform data. These go into persistently mapped, per-frame arenas. All state is
 * static and shared by every caller.
 */
public final class IndirectTerrainRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Five 4-byte ints of a VkDrawIndexedIndirectCommand.
     */
    public static final int INDIRECT_COMMAND_SIZE = 20;
    /**
     * Section slot i starts at byte i * 96 of a group's UBO region.
     */
    public static final int SECTION_UBO_STRIDE = 96;
    public static final int MAX_SECTIONS_PER_BATCH = 512;

    // Blaze3D usage bits: map-write plus Selvilin's indirect (512) and storage (1024) bits
    private static final int INDIRECT_BUF_USAGE = 1538;
    // Blaze3D usage bits: map-write, uniform, plus Selvilin's storage (1024) bit
    private static final int SECTION_UBO_USAGE = 1154;
    /**
     * UBO offsets are required by the Vulkan spec to be multiples of
     * {@code minUniformBufferOffsetAlignment} (typically <= 256). Each command
     * owns a 96-byte UBO-stride slot, so its first section can be aligned to
     * 8 * 96 = 768 bytes without changing the UBO stride or draw indices.
     */
    private static final int SECTION_ALIGN = 8;

    /**
     * Triple-buffered arena rings so the GPU can read command / UBO data for
     * frame N while the CPU writes frame N+1's data. The mapped views stay open
     * until their buffers are retired or disposed.
     */
    private static final int BUFFER_COUNT = 3;

    /**
     * One arena per ring slot, indexed by currentFrame.
     */
    private static final GpuBuffer[] indirectBuffers = new GpuBuffer[BUFFER_COUNT];
    private static final GpuBuffer[] sectionUboBuffers = new GpuBuffer[BUFFER_COUNT];
    private static final GpuBuffer.MappedView[] indirectViews = new GpuBuffer.MappedView[BUFFER_COUNT];
    private static final GpuBuffer.MappedView[] uboViews = new GpuBuffer.MappedView[BUFFER_COUNT];
    /**
     * Native addresses of the open mapped views. They are reset to 0 when arenas are retired or
     * disposed.
     */
    private static final long[] indirectAddrs = new long[BUFFER_COUNT];
    private static final long[] uboAddrs = new long[BUFFER_COUNT];
    /**
     * Arenas replaced on growth wait here until frames that might still read them have passed.
     */
    private static final List<RetiredArenaBuffers> retiredArenaBuffers = new ArrayList<>();

    private static int currentFrame = 0;
    /**
     * Shared by all three arenas in the ring.
     */
    private static int allocatedCapacity = 0;  // in sections
    /**
     * Groups are appended at increasing, aligned offsets, so groups within one frame never
     * overlap.
     */
    private static int arenaOffset = 0;        // next free section slot in current frame

    // CPU scratch staging buffer for the fallback copy path, lazily allocated when first used.
    private static ByteBuffer cpuStaging;
    private static long cpuStagingAddr;
    private static int cpuStagingCapacity = 0; // sized in bytes

    // Per-batch scratch — sliceCache + infoCache are populated inside the
    // uniformUploaderConsumer lambda and consumed within the same prepareBuffers
    // call (cleared after each use), so cross-batch reuse is safe.
    private static GpuBufferSlice[] sliceCache = new GpuBufferSlice[0];
    private static DynamicUniforms.ChunkSectionInfo[] infoCache = new DynamicUniforms.ChunkSectionInfo[0];

    private IndirectTerrainRenderer() {}

    private record RetiredArenaBuffers(
            GpuBuffer[] indirectBuffers,
            GpuBuffer[] sectionUboBuffers,
            GpuBuffer.MappedView[] indirectViews,
            GpuBuffer.MappedView[] uboViews,
            int retireAfterFrames) {

        /**
         * The record is immutable, so each tick returns a copy with one fewer frame left.
         */
        private RetiredArenaBuffers tick() {
            return new RetiredArenaBuffers(indirectBuffers, sectionUboBuffers, indirectViews, uboViews, retireAfterFrames - 1);
        }

        private boolean readyToClose() {
            return retireAfterFrames <= 0;
        }

        /**
         * Views are closed before the buffers they map.
         */
        private void close() {
            for (GpuBuffer.MappedView view : indirectViews) {
                if (view != null) view.close();
            }
            for (GpuBuffer.MappedView view : uboViews) {
                if (view != null) view.close();
            }
            for (GpuBuffer buffer : indirectBuffers) {
                if (buffer != null) buffer.close();
            }
            for (GpuBuffer buffer : sectionUboBuffers) {
                if (buffer != null) buffer.close();
            }
        }
    }

    /**
     * Call once per frame before prepareBuffers. The ring advances 0, 1, 2, 0, and resetting the
     * offset overwrites data written three frames earlier.
     */
    public static void beginFrame() {
        currentFrame = (currentFrame + 1) % BUFFER_COUNT;
        arenaOffset = 0;
        retireOldArenaBuffers();
    }

    private static void retireOldArenaBuffers() {
        // Walks backwards because survivors are re-added at the end, beyond the index still to
        // visit, so none is ticked twice in one pass.
        for (int i = retiredArenaBuffers.size() - 1; i >= 0; i--) {
            RetiredArenaBuffers retired = retiredArenaBuffers.remove(i).tick();
            if (retired.readyToClose()) {
                retired.close();
            } else {
                retiredArenaBuffers.add(retired);
            }
        }
    }

    /**
     * All draws must share the same vertex and index buffers for indirect drawing
     * (DrawIndexed uses one index buffer and one vertex buffer binding per call).
     */
    public static boolean canUseIndirectDraw(Collection<? extends RenderPass.Draw<?>> draws) {
        // Single draws never take the indirect path. Buffers are compared by reference.
        if (draws.size() < 2) return false;
        GpuBuffer first_vertex = null;
        GpuBuffer first_index = null;
        boolean first = true;
        for (RenderPass.Draw<?> draw : draws) {
            if (first) {
                first_vertex = draw.vertexBuffer();
                first_index = draw.indexBuffer();
                first = false;
            } else {
                if (draw.vertexBuffer() != first_vertex) return false;
                if (draw.indexBuffer() != first_index) return false;
            }
        }
        return true;
    }

    /**
     * Offsets are in bytes into this frame's arenas, e.g. group start 16 gives 16 * 20 = 320 and
     * 16 * 96 = 1536.
     */
    public record PreparedGroup(GpuBuffer indirectBuffer, GpuBuffer sectionUboBuffer,
                                long indirectByteOffset, long sectionUboByteOffset, int drawCount) {
    }

    /**
     * Writes the per-section UBOs and indirect commands into this frame's persistent
     * mapped views, returning the buffer, offsets, and count the indirect path needs.
     *
     * <p>When every draw has a {@link DynamicUniforms.ChunkSectionInfo} registered by
     * {@link com.selvilin.client.mixin.DynamicUniformsMixin}, each section is written
     * directly into its 96-byte slot; otherwise the already-populated Minecraft slices
     * are copied, in one go when they are adjacent in one buffer, or through a CPU
     * staging buffer. The per-section UBO offset is {@code groupStart * 96 + i * 96}
     * so UBO offsets stay aligned to the stride.</p>
     */
    public static <T> PreparedGroup prepareBuffers(Collection<RenderPass.Draw<T>> draws, T uniform_argument) {
        long total_start = System.nanoTime();
        int draw_count = draws.size();
        // Rounds up to a multiple of 8, e.g. 13 becomes 16 and 16 stays 16. This needs
        // SECTION_ALIGN to be a power of two.
        int group_start = (arenaOffset + SECTION_ALIGN - 1) & ~(SECTION_ALIGN - 1);
        int needed = group_start + draw_count;
        // Must run before the arena addresses are read, because growth replaces every arena and
        // its mapped address.
        ensureBufferCapacity(needed);

        int buf_idx = currentFrame;
        // The range is claimed before writing, so the next group starts after this one.
        arenaOffset = needed;

        // Caches only grow, at least doubling, so steady batch sizes stop allocating.
        if (sliceCache.length < draw_count) {
            sliceCache = new GpuBufferSlice[Math.max(draw_count, sliceCache.length * 2)];
        }
        if (infoCache.length < draw_count) {
            infoCache = new DynamicUniforms.ChunkSectionInfo[Math.max(draw_count, infoCache.length * 2)];
        }

        long cmd_byte_offset = (long) group_start * INDIRECT_COMMAND_SIZE;
        long cmd_addr = indirectAddrs[buf_idx] + cmd_byte_offset;

        // Track whether the source slices form one contiguous strip in a single buffer.
        long first_slice_offset = -1L;
        GpuBuffer source = null;
        boolean contiguous = true;
        boolean direct_packable = true;
        long uniform_capture_nanos = 0L;
        int cmd_off = 0;
        int idx = 0;

        // Draw order fixes slot order: command i and UBO slot i both belong to the i-th draw.
        for (RenderPass.Draw<T> draw : draws) {
            // Per-iteration local seeds — the uploader consumer writes
            // its captures into sliceCache[idx] / infoCache[idx] only via "capture_idx".
            sliceCache[idx] = null;
            infoCache[idx] = null;
            final int capture_idx = idx;

            // --- Capture the ChunkSection slice ---------------------------------
            BiConsumer<T, RenderPass.UniformUploader> uploader = draw.uniformUploaderConsumer();
            if (uploader != null) {
                long capture_start = System.nanoTime();
                // The uploader reports every uniform. Only "ChunkSection" is captured, and if it
                // is reported twice, the last one wins.
                uploader.accept(uniform_argument, (name, slice) -> {
                    if ("ChunkSection".equals(name)) {
                        sliceCache[capture_idx] = slice;
                        infoCache[capture_idx] = ChunkSectionInfoRegistry.get(slice);
                    }
                });
                uniform_capture_nanos += System.nanoTime() - capture_start;
            }

            GpuBufferSlice s = sliceCache[idx];
            if (s != null) {
                // -1 marks "no base yet". The first captured slice fixes the base offset and the
                // source buffer.
                if (first_slice_offset == -1L) {
                    first_slice_offset = s.offset();
                    source = s.buffer();
                } else if (contiguous) {
                    // Slices must sit back to back at the 96-byte stride in draw order, e.g. base
                    // 1000 and idx 3 give 1288.
                    long expected = first_slice_offset + (long) idx * SECTION_UBO_STRIDE;
                    if (s.offset() != expected || s.buffer() != source) {
                        contiguous = false;
                    }
                }
            } else {
                contiguous = false;
            }

            // One missing info sends the whole group to a copy path.
            if (infoCache[idx] == null) direct_packable = false;

            // --- Indirect command ----------------------------------------------
            // VkDrawIndexedIndirectCommand is 20 bytes:
            //   indexCount, instanceCount, firstIndex, vertexOffset(signed), firstInstance
            memPutInt(cmd_addr + cmd_off, draw.indexCount());
            // One instance per draw, and firstInstance is always 0.
            memPutInt(cmd_addr + cmd_off + 4, 1);
            memPutInt(cmd_addr + cmd_off + 8, draw.firstIndex());
            // baseVertex is the signed vertexOffset. memPutInt stores its bits unchanged.
            memPutInt(cmd_addr + cmd_off + 12, draw.baseVertex());
            memPutInt(cmd_addr + cmd_off + 16, 0);  // firstInstance
            cmd_off += INDIRECT_COMMAND_SIZE;
            idx++;
        }

        // --- Per-section UBO region ---------------------------------------
        long ubo_byte_offset = (long) group_start * SECTION_UBO_STRIDE;
        long ubo_byte_len = (long) draw_count * SECTION_UBO_STRIDE;
        long dst_addr = uboAddrs[buf_idx] + ubo_byte_offset;
        long direct_pack_nanos = 0L;
        long contiguous_copy_nanos = 0L;
        long fallback_copy_nanos = 0L;
        long copied_bytes = 0L;
        boolean used_direct_pack = false;
        boolean used_contiguous_copy = false;
        boolean used_fallback_copy = false;

        // This path writes from the registered infos and never reads the source buffer.
        if (direct_packable) {
            long pack_start = System.nanoTime();
            // One write per section at its stride slot.
            ByteBuffer dst_buffer = memByteBuffer(dst_addr, (int) ubo_byte_len);
            for (int i = 0; i < draw_count; i++) {
                // Each section starts at its own stride slot, whatever the length of the previous
                // write.
                dst_buffer.position(i * SECTION_UBO_STRIDE);
                infoCache[i].write(dst_buffer);
            }
            direct_pack_nanos = System.nanoTime() - pack_start;
            copied_bytes = ubo_byte_len;
            used_direct_pack = true;
        }
        // --- Single memcpy ---
        // All sections are contiguous in one source buffer: one map and one native memcpy.
        else if (contiguous && source != null) {
            long copy_start = System.nanoTime();
            // The cast assumes the Vulkan backend. The mapped range covers draw_count * 96 bytes
            // from the first slice.
            try (GpuBuffer.MappedView src_view = ((VulkanGpuBuffer) source)
                    .map(first_slice_offset, ubo_byte_len)) {
                memCopy(memAddress(src_view.data()), dst_addr, ubo_byte_len);
            }
            contiguous_copy_nanos = System.nanoTime() - copy_start;
            copied_bytes = ubo_byte_len;
            used_contiguous_copy = true;
        }
        // --- Staging path ---
        // Sections are scattered in the source buffer: map the range spanning all
        // of them once, gather them into staging, then copy staging into the arena.
        else if (source != null) {
            // Reached when some slices were captured but not as one contiguous strip. Slots
            // without a slice stay zero.
            long copy_start = System.nanoTime();
            ensureCpuStagingCapacity(draw_count);
            long stg_addr = cpuStagingAddr;
            memSet(stg_addr, 0, ubo_byte_len);

            // The span covers only captured slices in the source buffer, e.g. offsets 960 and 192
            // map 192..1056. Slices in other buffers are mapped one by one below.
            long min_offset = Long.MAX_VALUE;
            long max_end = 0L;
            for (int i = 0; i < draw_count; i++) {
                if (sliceCache[i] != null && sliceCache[i].buffer() == source) {
                    long off = sliceCache[i].offset();
                    min_offset = Math.min(min_offset, off);
                    max_end = Math.max(max_end, off + SECTION_UBO_STRIDE);
                }
            }

            // Read GPU → CPU staging in one map.
            try (GpuBuffer.MappedView src_view = ((VulkanGpuBuffer) source)
                    .map(min_offset, max_end - min_offset)) {
                long src_addr = memAddress(src_view.data());
                for (int i = 0; i < draw_count; i++) {
                    long dst_off = (long) i * SECTION_UBO_STRIDE;
                    if (sliceCache[i] != null && sliceCache[i].buffer() == source) {
                        long src_off = sliceCache[i].offset() - min_offset;
                        memCopy(src_addr + src_off, stg_addr + dst_off, SECTION_UBO_STRIDE);
                    } else if (sliceCache[i] != null) {
                        try (GpuBuffer.MappedView own_view = ((VulkanGpuBuffer) sliceCache[i].buffer())
                                .map(sliceCache[i].offset(), SECTION_UBO_STRIDE)) {
                            memCopy(memAddress(own_view.data()), stg_addr + dst_off, SECTION_UBO_STRIDE);
                        }
                    }
                }
            }
            // Single bulk copy CPU staging → arena.
            memCopy(stg_addr, dst_addr, ubo_byte_len);
            fallback_copy_nanos = System.nanoTime() - copy_start;
            copied_bytes = ubo_byte_len;
            used_fallback_copy = true;
        } else {
            // No slice captured at all. The region is zeroed so data from an earlier frame is not
            // drawn.
            memSet(dst_addr, 0, ubo_byte_len);
        }

        // Drop cached GPU refs so they don't pin slices past this frame.
        for (int i = 0; i < draw_count; i++) {
            sliceCache[i] = null;
            infoCache[i] = null;
        }

        DrawStats.addIndirectPrepareStats(
                System.nanoTime() - total_start,
                uniform_capture_nanos,
                direct_pack_nanos,
                contiguous_copy_nanos,
                fallback_copy_nanos,
                copied_bytes,
                used_direct_pack,
                used_contiguous_copy,
                used_fallback_copy,
                arenaOffset,
                allocatedCapacity);

        // Always the current ring slot's arenas. Earlier groups this frame may point at arenas
        // that have since been retired.
        return new PreparedGroup(indirectBuffers[buf_idx], sectionUboBuffers[buf_idx],
                cmd_byte_offset, ubo_byte_offset, draw_count);
    }

    private static void ensureBufferCapacity(int totalSections) {
        // Reallocates when capacity is short or any ring slot is empty, e.g. after dispose.
        if (allocatedCapacity >= totalSections
                && indirectBuffers[0] != null && indirectBuffers[1] != null && indirectBuffers[2] != null) {
            return;
        }
        // Doubles, with a floor of 2048 sections: the first call gives 2048, and needing 2100 from
        // 2048 gives 4096. At 2048 sections that is 40960 command bytes and 196608 UBO bytes per
        // arena.
        int new_cap = Math.max(totalSections, Math.max(allocatedCapacity * 2, 2048));
        // Old arenas are retired rather than closed, because groups already returned and frames in
        // flight still reference them.
        retireCurrentArenaBuffers();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            final int fi = i;
            indirectBuffers[i] = RenderSystem.getDevice().createBuffer(
                    () -> "Selvilin indirect cmds " + fi, INDIRECT_BUF_USAGE,
                    (long) new_cap * INDIRECT_COMMAND_SIZE);
            sectionUboBuffers[i] = RenderSystem.getDevice().createBuffer(
                    () -> "Selvilin section UBO " + fi, SECTION_UBO_USAGE,
                    (long) new_cap * SECTION_UBO_STRIDE);
            // Each buffer is mapped whole once and stays mapped, so the addresses stay valid until
            // the arena is retired.
            indirectViews[i] = ((VulkanGpuBuffer) indirectBuffers[i]).map(0L, indirectBuffers[i].size());
            indirectAddrs[i] = memAddress(indirectViews[i].data());
            uboViews[i] = ((VulkanGpuBuffer) sectionUboBuffers[i]).map(0L, sectionUboBuffers[i].size());
            uboAddrs[i] = memAddress(uboViews[i].data());
        }
        allocatedCapacity = new_cap;
        DrawStats.recordIndirectArenaRealloc(new_cap);
    }

    private static void retireCurrentArenaBuffers() {
        boolean has_buffers = false;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            has_buffers |= indirectBuffers[i] != null || sectionUboBuffers[i] != null
                    || indirectViews[i] != null || uboViews[i] != null;
        }
        if (!has_buffers) return;
        retiredArenaBuffers.add(new RetiredArenaBuffers(
                indirectBuffers.clone(),
                sectionUboBuffers.clone(),
                indirectViews.clone(),
                uboViews.clone(),
                BUFFER_COUNT + 2));
        // Cleared so the allocation loop refills every slot and nothing closes these arenas twice.
        for (int i = 0; i < BUFFER_COUNT; i++) {
            indirectBuffers[i] = null;
            sectionUboBuffers[i] = null;
            indirectViews[i] = null;
            uboViews[i] = null;
            indirectAddrs[i] = 0L;
            uboAddrs[i] = 0L;
        }
    }

    /**
     * Grows only, doubling, e.g. 0 to 100 * 96 = 9600 bytes. prepareBuffers zeroes the used range
     * itself.
     */
    private static void ensureCpuStagingCapacity(int drawCount) {
        int needed = drawCount * SECTION_UBO_STRIDE;
        if (cpuStaging != null && cpuStagingCapacity >= needed) return;
        if (cpuStaging != null) MemoryUtil.memFree(cpuStaging);
        int new_cap = Math.max(needed, cpuStagingCapacity * 2);
        cpuStaging = MemoryUtil.memCalloc(new_cap);
        cpuStagingAddr = MemoryUtil.memAddress(cpuStaging);
        cpuStagingCapacity = new_cap;
    }

    public static void dispose() {
        // Closes retired arenas at once, ignoring their countdown.
        for (RetiredArenaBuffers retired : retiredArenaBuffers) {
            retired.close();
        }
        retiredArenaBuffers.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            if (indirectViews[i] != null) { indirectViews[i].close(); indirectViews[i] = null; }
            if (uboViews[i] != null) { uboViews[i].close(); uboViews[i] = null; }
            indirectAddrs[i] = 0; uboAddrs[i] = 0;
            if (indirectBuffers[i] != null) { indirectBuffers[i].close(); indirectBuffers[i] = null; }
            if (sectionUboBuffers[i] != null) { sectionUboBuffers[i].close(); sectionUboBuffers[i] = null; }
        }
        if (cpuStaging != null) {
            MemoryUtil.memFree(cpuStaging);
            cpuStaging = null;
            cpuStagingCapacity = 0;
        }
        // With capacity 0, the next prepareBuffers reallocates all arenas.
        allocatedCapacity = 0;
        arenaOffset = 0;
    }
}
