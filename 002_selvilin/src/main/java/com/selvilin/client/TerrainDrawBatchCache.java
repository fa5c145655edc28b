/*
 * Groups the terrain draws of visible chunk sections into per-layer lists of RenderPass draws,
 * keyed by a hash of the buffers each draw binds. It stores the result in an immutable
 * CacheSnapshot together with the inputs it was built from. rebuildSnapshot walks the visible list
 * under the dispatcher lock and gives each section that has a drawable layer a slot. Each draw's
 * uniform callback reads that slot from the GpuBufferSlice array that writeChunkSections produces
 * in the same order. CacheSnapshot.matches compares dispatcher, atlas view and size, compiled
 * revision, layer pipelines and the visible list by identity, so a snapshot is reusable only while
 * all of these are unchanged.
 */
package com.selvilin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class TerrainDrawBatchCache {
    private static final boolean ENABLED = false;

    /**
     * Counters and last-build figures live in one static instance, so every cache instance writes
     * to the same values; rebuildSnapshot updates rebuilds and the last* fields, and lastResult
     * starts as "cold".
     */
    private static final class DebugSnapshot {
        private long builds;
        private long cacheHits;
        private long cacheMisses;
        private long rebuilds;
        private long invalidations;
        private long sectionCompileInvalidations;
        private int lastVisibleSections;
        private int lastCachedSections;
        private int lastDrawGroups;
        private int lastDraws;
        private int lastMaxIndicesRequired;
        private String lastResult = "cold";
    }

    /**
     * values() returns the layers in ordinal order, which lets layerPipelines be indexed by
     * terrainLayer.ordinal() and keeps every per-layer loop in the same order.
     */
    private static final ChunkSectionLayer[] TERRAIN_LAYERS = ChunkSectionLayer.values();
    private static final DebugSnapshot DEBUG = new DebugSnapshot();
    private CacheSnapshot snapshot;
    /**
     * Copied into each snapshot; matches rejects a snapshot whose stored revision differs from the
     * current one. Starts at 1.
     */
    private long compiledRevision = 1L;

    public void invalidate() {
        DEBUG.lastResult = "disabled";
    }

    public void markSectionCompiled() {
        DEBUG.lastResult = "disabled";
    }

    private void bumpCompiledRevision() {
        // Wraps back to 1 instead of overflowing to Long.MIN_VALUE, so the revision stays
        // positive.
        compiledRevision = compiledRevision == Long.MAX_VALUE ? 1L : compiledRevision + 1L;
    }

    /**
     * Appends a blank separator line and then a fixed status line to the caller's list; DEBUG is
     * not read here.
     */
    public static void appendDebugText(List<String> lines) {
        lines.add("");
        lines.add("Selvilin Terrain: disabled | using vanilla prepareChunkRenders batching");
    }

    public ChunkSectionsToRender build(Minecraft minecraft, SectionRenderDispatcher sectionRenderDispatcher, ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections, Matrix4fc modelViewMatrix) {
        return null;
    }

    /**
     * A fresh array with one pipeline per layer in ordinal order; matches compares its elements
     * one by one by identity rather than comparing the arrays themselves.
     */
    private RenderPipeline[] captureLayerPipelines() {
        RenderPipeline[] pipelines = new RenderPipeline[TERRAIN_LAYERS.length];
        for (int i = 0; i < TERRAIN_LAYERS.length; i++) {
            pipelines[i] = TERRAIN_LAYERS[i].pipeline();
        }
        return pipelines;
    }

    private CacheSnapshot rebuildSnapshot(SectionRenderDispatcher sectionRenderDispatcher, ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections, GpuTextureView textureView, int textureAtlasWidth, int textureAtlasHeight, RenderPipeline[] layerPipelines) {
        // Counts every rebuild in the shared debug counters before any work is done.
        DEBUG.rebuilds++;
        // Every layer gets an empty map up front, so the later get(terrainLayer) calls here and in
        // countDrawGroups and countDraws never return null.
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer = new EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer terrainLayer : TERRAIN_LAYERS) {
            drawGroupsPerLayer.put(terrainLayer, new Int2ObjectOpenHashMap<>());
        }

        List<CachedChunkSection> chunkSections = new ArrayList<>();
        // Mirrors visibleSections entry for entry, including null sections and sections without a
        // mesh, so matches can compare the two lists by position.
        SectionRenderDispatcher.RenderSection[] sectionList = new SectionRenderDispatcher.RenderSection[visibleSections.size()];
        int maxIndicesRequired = 0;

        // The lock is held while buffers are uploaded and slices are read; the finally block
        // releases it even if building a draw throws.
        sectionRenderDispatcher.lock();
        try {
            // Pending terrain buffers are uploaded inside the lock before any slice is queried
            // below.
            sectionRenderDispatcher.uploadTerrainBuffersToGpu();
            for (int visibleListIndex = 0; visibleListIndex < visibleSections.size(); visibleListIndex++) {
                SectionRenderDispatcher.RenderSection renderSection = visibleSections.get(visibleListIndex);
                sectionList[visibleListIndex] = renderSection;
                if (renderSection == null) {
                    continue;
                }

                SectionMesh sectionMesh = renderSection.getSectionMesh();
                if (sectionMesh == null) {
                    continue;
                }

                // -1 means this section has no batch slot yet. A slot is taken only on the first
                // usable layer, so sections with nothing to draw use no slot and the uniform array
                // stays dense.
                int sectionIndexInBatch = -1;
                for (ChunkSectionLayer terrainLayer : TERRAIN_LAYERS) {
                    SectionMesh.SectionDraw sectionDraw = sectionMesh.getSectionDraw(terrainLayer);
                    SectionRenderDispatcher.RenderSectionBufferSlice sectionSlice = sectionRenderDispatcher.getRenderSectionSlice(sectionMesh, terrainLayer);
                    // Since && binds tighter than ||, a layer is skipped when it has no slice, no
                    // draw, or needs a custom index buffer that the slice lacks.
                    if (sectionSlice == null || sectionDraw == null || sectionDraw.hasCustomIndexBuffer() && sectionSlice.indexBuffer() == null) {
                        continue;
                    }
                    if (sectionIndexInBatch < 0) {
                        sectionIndexInBatch = chunkSections.size();
                        chunkSections.add(new CachedChunkSection(renderSection));
                    }

                    // Hash with multiplier 31 and seed 173. Translucent draws never mix in
                    // buffers, so they all share key 173 and one group that keeps visible-list
                    // order. Other layers split by vertex buffer and, for custom indices, index
                    // buffer and type. For example, two opaque draws on the same vertex buffer
                    // with hash h both get 5363 + h.
                    int renderStateKey = 173;
                    RenderPipeline layerPipeline = layerPipelines[terrainLayer.ordinal()];
                    VertexFormat vertexFormat = layerPipeline.getVertexFormat();
                    GpuBuffer vertexBuffer = sectionSlice.vertexBuffer();
                    if (terrainLayer != ChunkSectionLayer.TRANSLUCENT) {
                        renderStateKey = 31 * renderStateKey + vertexBuffer.hashCode();
                    }

                    GpuBuffer indexBuffer = null;
                    VertexFormat.IndexType indexType = null;
                    int firstIndex = 0;
                    if (!sectionDraw.hasCustomIndexBuffer()) {
                        // Without a custom index buffer, indexBuffer and indexType stay null and
                        // firstIndex stays 0. Only the largest index count across such draws is
                        // kept, as maxIndicesRequired.
                        maxIndicesRequired = Math.max(maxIndicesRequired, sectionDraw.indexCount());
                    } else {
                        indexBuffer = sectionSlice.indexBuffer();
                        indexType = sectionDraw.indexType();
                        if (terrainLayer != ChunkSectionLayer.TRANSLUCENT) {
                            renderStateKey = 31 * renderStateKey + indexBuffer.hashCode();
                            renderStateKey = 31 * renderStateKey + indexType.hashCode();
                        }
                        // Converts the slice's byte offset into index units; an offset of 6000
                        // bytes with 4-byte indices gives firstIndex 1500.
                        firstIndex = (int)(sectionSlice.indexBufferOffset() / indexType.bytes);
                    }

                    // The vertex byte offset divided by the vertex size; 3584 bytes with 28-byte
                    // vertices gives baseVertex 128. Integer division truncates any remainder.
                    int baseVertex = (int)(sectionSlice.vertexBufferOffset() / vertexFormat.getVertexSize());
                    // Draws with equal keys land in the same list, which is created on first use
                    // of that key.
                    List<RenderPass.Draw<GpuBufferSlice[]>> draws = drawGroupsPerLayer.get(terrainLayer).computeIfAbsent(renderStateKey, key -> new ArrayList<>());
                    // The lambda needs an effectively final copy. At draw time it uploads
                    // batch[slot], so batch must be the array from writeChunkSections built from
                    // chunkSections in this same slot order.
                    int capturedSectionIndex = sectionIndexInBatch;
                    draws.add(new RenderPass.Draw<>(
                        0,
                        vertexBuffer,
                        indexBuffer,
                        indexType,
                        firstIndex,
                        sectionDraw.indexCount(),
                        baseVertex,
                        (batch, uniformUploader) -> uniformUploader.upload("ChunkSection", batch[capturedSectionIndex])
                    ));
                }
            }
        } finally {
            sectionRenderDispatcher.unlock();
        }

        // Records figures from the build just finished for the shared debug snapshot.
        DEBUG.lastCachedSections = chunkSections.size();
        DEBUG.lastDrawGroups = countDrawGroups(drawGroupsPerLayer);
        DEBUG.lastDraws = countDraws(drawGroupsPerLayer);
        DEBUG.lastMaxIndicesRequired = maxIndicesRequired;

        return new CacheSnapshot(
            sectionRenderDispatcher,
            textureView,
            textureAtlasWidth,
            textureAtlasHeight,
            compiledRevision,
            layerPipelines,
            sectionList,
            chunkSections.toArray(CachedChunkSection[]::new),
            drawGroupsPerLayer,
            maxIndicesRequired
        );
    }

    /**
     * Sums the number of distinct render-state keys across all layers.
     */
    private static int countDrawGroups(EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer) {
        int drawGroups = 0;
        for (ChunkSectionLayer terrainLayer : TERRAIN_LAYERS) {
            drawGroups += drawGroupsPerLayer.get(terrainLayer).size();
        }
        return drawGroups;
    }

    /**
     * Sums the sizes of every draw list in every layer.
     */
    private static int countDraws(EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer) {
        int draws = 0;
        for (ChunkSectionLayer terrainLayer : TERRAIN_LAYERS) {
            for (List<RenderPass.Draw<GpuBufferSlice[]>> group : drawGroupsPerLayer.get(terrainLayer).values()) {
                draws += group.size();
            }
        }
        return draws;
    }

    /**
     * Writes one ChunkSectionInfo per cached section in slot order, so index i of the returned
     * array belongs to slot i. Empty input still calls writeChunkSections, with an empty array,
     * and skips the clock read and matrix copy.
     */
    private GpuBufferSlice[] writeChunkSections(CachedChunkSection[] chunkSections, Matrix4fc modelViewMatrix, int textureAtlasWidth, int textureAtlasHeight) {
        if (chunkSections.length == 0) {
            return RenderSystem.getDynamicUniforms().writeChunkSections(new DynamicUniforms.ChunkSectionInfo[0]);
        }

        // A single timestamp is taken so every section's visibility is evaluated at the same
        // instant.
        long time = Util.getMillis();
        // One copy of the matrix is shared by all infos in this call, so later changes to the
        // caller's matrix do not reach them.
        Matrix4f modelViewMatrixCopy = new Matrix4f(modelViewMatrix);
        DynamicUniforms.ChunkSectionInfo[] chunkSectionInfos = new DynamicUniforms.ChunkSectionInfo[chunkSections.length];
        for (int index = 0; index < chunkSections.length; index++) {
            CachedChunkSection chunkSection = chunkSections[index];
            BlockPos renderOrigin = chunkSection.renderSection.getRenderOrigin();
            chunkSectionInfos[index] = new DynamicUniforms.ChunkSectionInfo(
                modelViewMatrixCopy,
                renderOrigin.getX(),
                renderOrigin.getY(),
                renderOrigin.getZ(),
                chunkSection.renderSection.getVisibility(time),
                textureAtlasWidth,
                textureAtlasHeight
            );
        }
        return RenderSystem.getDynamicUniforms().writeChunkSections(chunkSectionInfos);
    }

    /**
     * Wraps one render section; its position in the chunkSections array is its uniform slot.
     */
    private static final class CachedChunkSection {
        private final SectionRenderDispatcher.RenderSection renderSection;

        private CachedChunkSection(SectionRenderDispatcher.RenderSection renderSection) {
            this.renderSection = renderSection;
        }
    }

    /**
     * Holds the inputs a build depended on (dispatcher, atlas view and size, revision, pipelines,
     * visible list) and its outputs (slots, grouped draws, largest index count).
     */
    private static final class CacheSnapshot {
        private final SectionRenderDispatcher sectionRenderDispatcher;
        private final GpuTextureView textureView;
        private final int textureAtlasWidth;
        private final int textureAtlasHeight;
        private final long compiledRevision;
        private final RenderPipeline[] layerPipelines;
        private final SectionRenderDispatcher.RenderSection[] visibleSections;
        private final CachedChunkSection[] chunkSections;
        private final EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer;
        private final int maxIndicesRequired;

        private CacheSnapshot(
            SectionRenderDispatcher sectionRenderDispatcher,
            GpuTextureView textureView,
            int textureAtlasWidth,
            int textureAtlasHeight,
            long compiledRevision,
            RenderPipeline[] layerPipelines,
            SectionRenderDispatcher.RenderSection[] visibleSections,
            CachedChunkSection[] chunkSections,
            EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer,
            int maxIndicesRequired
        ) {
            this.sectionRenderDispatcher = sectionRenderDispatcher;
            this.textureView = textureView;
            this.textureAtlasWidth = textureAtlasWidth;
            this.textureAtlasHeight = textureAtlasHeight;
            this.compiledRevision = compiledRevision;
            this.layerPipelines = layerPipelines;
            this.visibleSections = visibleSections;
            this.chunkSections = chunkSections;
            this.drawGroupsPerLayer = drawGroupsPerLayer;
            this.maxIndicesRequired = maxIndicesRequired;
        }

        /**
         * Returns true only when every input is identical. Lists holding the same sections in a
         * different order do not match.
         */
        private boolean matches(
            SectionRenderDispatcher sectionRenderDispatcher,
            GpuTextureView textureView,
            int textureAtlasWidth,
            int textureAtlasHeight,
            long compiledRevision,
            ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections,
            RenderPipeline[] layerPipelines
        ) {
            // Scalar, reference and length checks run first, so the element loops below only run
            // when the lengths agree.
            if (this.sectionRenderDispatcher != sectionRenderDispatcher || this.textureView != textureView || this.textureAtlasWidth != textureAtlasWidth || this.textureAtlasHeight != textureAtlasHeight || this.compiledRevision != compiledRevision || this.layerPipelines.length != layerPipelines.length || this.visibleSections.length != visibleSections.size()) {
                return false;
            }

            for (int layerIndex = 0; layerIndex < this.layerPipelines.length; layerIndex++) {
                if (this.layerPipelines[layerIndex] != layerPipelines[layerIndex]) {
                    return false;
                }
            }
            for (int sectionIndex = 0; sectionIndex < this.visibleSections.length; sectionIndex++) {
                if (this.visibleSections[sectionIndex] != visibleSections.get(sectionIndex)) {
                    return false;
                }
            }
            return true;
        }
    }
}
