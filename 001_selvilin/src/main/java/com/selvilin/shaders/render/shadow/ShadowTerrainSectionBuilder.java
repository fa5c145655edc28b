/*
 * Builds the terrain draws for one shadow cascade from the view area's render sections and keeps a
 * plan for each cascade to reuse on later frames. Sections whose origin intersects the cascade are
 * selected first, in parallel when there are many. Then, under the dispatcher lock, each shadow
 * layer's uploaded buffers are turned into draws grouped by buffer key. The plan also records
 * every selected section and every draw's buffers. On the next call those records are checked
 * against the live state, and any difference triggers a rebuild. Each call, reused or not, writes
 * the section uniforms again through createChunkSections.
 */
package com.selvilin.shaders.render.shadow;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selvilin.core.render.RenderWorker;
import com.selvilin.shaders.mixin.ViewAreaAccessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

/**
 * Builds the terrain section draws of a shadow cascade as a {@link ChunkSectionsToRender},
 * reusing a cached plan per cascade while the sections, meshes and buffers are unchanged.
 */
public final class ShadowTerrainSectionBuilder {

    /**
     * Identity matrix shared by every ChunkSectionInfo; the section position travels in the
     * separate origin fields.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final int CASCADE_COUNT = 4;
    /**
     * Below this many sections the filtering runs on the calling thread; it is also the divisor
     * that sets how many parallel tasks are used.
     */
    private static final int PARALLEL_SECTION_THRESHOLD = 512;
    /**
     * Only these layers produce draws, though buildPlan still gives every ChunkSectionLayer an
     * entry in the draw groups.
     */
    private static final ChunkSectionLayer[] SHADOW_LAYERS = new ChunkSectionLayer[] {
            ChunkSectionLayer.SOLID,
            ChunkSectionLayer.CUTOUT,
            ChunkSectionLayer.TRANSLUCENT
    };
    /**
     * One slot per cascade index 0 to 3, kept across all calls; plans for other indices are built
     * every call and never stored.
     */
    private static final CachedPlan[] CACHED_PLANS = new CachedPlan[CASCADE_COUNT];

    private ShadowTerrainSectionBuilder() {
    }

    /**
     * Returns null when an argument is null, the block atlas has no view, the storage is empty, or
     * the plan holds no section uniforms.
     */
    public static ChunkSectionsToRender build(Minecraft minecraft,
                                              ViewArea viewArea,
                                              SectionRenderDispatcher dispatcher,
                                              DirectionalShadowRenderer shadows,
                                              int cascade) {
        if (minecraft == null || viewArea == null || dispatcher == null) {
            return null;
        }

        GpuTextureView atlasView = minecraft.getTextureManager()
                .getTexture(TextureAtlas.LOCATION_BLOCKS)
                .getTextureView();
        if (atlasView == null) {
            return null;
        }

        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$sections();
        if (sections == null || sections.size() <= 0) {
            return null;
        }

        List<SectionRenderDispatcher.RenderSection> cascadeSections = selectCascadeSections(sections, shadows, cascade);
        // An out-of-range cascade finds no cached plan, so it falls through to a fresh build.
        CachedPlan cached = cascade >= 0 && cascade < CACHED_PLANS.length ? CACHED_PLANS[cascade] : null;
        // Only whether the reason is null matters here; the strings name the first difference
        // found.
        String mismatch = cached == null
                ? "empty"
                : cached.mismatchReason(viewArea, sections, atlasView,
                textureWidth(atlasView), textureHeight(atlasView), cascadeSections, dispatcher);
        // A reused plan still writes the section uniforms again, so the returned
        // ChunkSectionsToRender carries fresh uniform slices.
        if (mismatch == null) {
            return cached.createChunkSections();
        }

        CachedPlan next = buildPlan(viewArea, sections, atlasView, dispatcher, cascade, cascadeSections);
        if (cascade >= 0 && cascade < CACHED_PLANS.length) {
            CACHED_PLANS[cascade] = next;
        }
        return next.createChunkSections();
    }

    private static CachedPlan buildPlan(ViewArea viewArea,
                                        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
                                        GpuTextureView atlasView,
                                        SectionRenderDispatcher dispatcher,
                                        int cascade,
                                        List<SectionRenderDispatcher.RenderSection> cascadeSections) {
        int textureWidth = textureWidth(atlasView);
        int textureHeight = textureHeight(atlasView);
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroups =
                new EnumMap<>(ChunkSectionLayer.class);
        // Each layer gets a map, even those never drawn for shadows, so consumers can look up any
        // layer.
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            drawGroups.put(layer, new Int2ObjectOpenHashMap<>());
        }
        List<DynamicUniforms.ChunkSectionInfo> sectionInfos = new ArrayList<>();
        // One candidate per selected section, in selection order, which is what CachedPlan
        // compares position by position.
        List<CandidateState> candidateStates = new ArrayList<>(cascadeSections.size());
        List<DrawState> drawStates = new ArrayList<>();
        int maxIndicesRequired = 0;

        // Held across all mesh and slice reads and released in finally even if a read throws.
        dispatcher.lock();
        try {
            for (SectionRenderDispatcher.RenderSection section : cascadeSections) {
                SectionMesh mesh = section.getSectionMesh();
                BlockPos origin = section.getRenderOrigin();
                // Recorded before the renderable check, so sections without a mesh still count
                // toward the candidate total.
                candidateStates.add(new CandidateState(section, mesh,
                        origin.getX(), origin.getY(), origin.getZ()));
                if (mesh == null || !mesh.hasRenderableLayers()) {
                    continue;
                }

                // A section gets one ChunkSectionInfo only when at least one layer yields a draw,
                // and all its layers share that index; for example, solid and translucent draws of
                // the section at info 5 both upload slice 5.
                int uniformIndex = -1;
                for (ChunkSectionLayer layer : SHADOW_LAYERS) {
                    SectionMesh.SectionDraw sectionDraw = mesh.getSectionDraw(layer);
                    SectionRenderDispatcher.RenderSectionBufferSlice slice =
                            dispatcher.getRenderSectionSlice(mesh, layer);
                    if (sectionDraw == null || slice == null || sectionDraw.indexCount() <= 0
                            || (sectionDraw.hasCustomIndexBuffer() && slice.indexBuffer() == null)) {
                        // A draw whose slice or index buffer is not uploaded yet is recorded
                        // without them, so the plan is rebuilt once they arrive.
                        if (sectionDraw != null && sectionDraw.indexCount() > 0) {
                            // Buffers that are still missing are stored as null or 0, and
                            // DrawState.mismatchReason relies on those null markers.
                            drawStates.add(new DrawState(mesh, layer, sectionDraw,
                                    slice == null ? null : slice.vertexBuffer(),
                                    slice == null ? 0L : slice.vertexBufferOffset(),
                                    null, slice == null ? 0L : slice.indexBufferOffset()));
                        }
                        continue;
                    }

                    if (uniformIndex < 0) {
                        uniformIndex = sectionInfos.size();
                        sectionInfos.add(new DynamicUniforms.ChunkSectionInfo(
                                MODEL_VIEW,
                                origin.getX(),
                                origin.getY(),
                                origin.getZ(),
                                1.0F,
                                textureWidth,
                                textureHeight
                        ));
                    }

                    // The per-layer pipeline supplies the vertex format whose size turns the byte
                    // offset into a vertex index.
                    RenderPipeline pipeline = layer.pipeline();
                    VertexFormat vertexFormat = pipeline.getVertexFormatBinding(0);
                    GpuBuffer vertexBuffer = slice.vertexBuffer();
                    GpuBuffer indexBuffer = null;
                    IndexType indexType = null;
                    int firstIndex = 0;
                    // Draws of a layer with the same key go into one list; the key folds in the
                    // vertex buffer and, when present, the index buffer and index type.
                    int groupKey = 31 * layer.ordinal() + vertexBuffer.hashCode();
                    if (sectionDraw.hasCustomIndexBuffer()) {
                        indexBuffer = slice.indexBuffer();
                        indexType = sectionDraw.indexType();
                        // Byte offset to index count, for example 6000 bytes with 4-byte indices
                        // gives firstIndex 1500.
                        firstIndex = (int) (slice.indexBufferOffset() / indexType.bytes);
                        groupKey = 31 * groupKey + indexBuffer.hashCode();
                        groupKey = 31 * groupKey + indexType.hashCode();
                    } else {
                        // Draws without their own index buffer pass a null buffer, and the largest
                        // index count among them is passed on to ChunkSectionsToRender.
                        maxIndicesRequired = Math.max(maxIndicesRequired, sectionDraw.indexCount());
                    }

                    // Byte offset to vertex index, for example 8192 bytes with a 32-byte vertex
                    // gives baseVertex 256.
                    int baseVertex = (int) (slice.vertexBufferOffset() / vertexFormat.getVertexSize());
                    List<RenderPass.Draw<GpuBufferSlice[]>> draws = drawGroups.get(layer)
                            .computeIfAbsent(groupKey, ignored -> new ArrayList<>());
                    // Copied into an effectively final local so the lambda below can capture it.
                    int chunkUniformIndex = uniformIndex;
                    // The uploader callback picks this section's slice from the array that
                    // writeChunkSections returns, by the info index fixed above.
                    draws.add(new RenderPass.Draw<>(
                            0,
                            vertexBuffer,
                            indexBuffer,
                            indexType,
                            firstIndex,
                            sectionDraw.indexCount(),
                            baseVertex,
                            (chunkSectionSlices, uniformUploader) -> uniformUploader.upload(
                                    "ChunkSection",
                                    chunkSectionSlices[chunkUniformIndex]
                            )
                    ));
                    // Kept so a later frame can detect a changed draw, buffer or offset for this
                    // mesh and layer.
                    drawStates.add(new DrawState(mesh, layer, sectionDraw, vertexBuffer,
                            slice.vertexBufferOffset(), indexBuffer, slice.indexBufferOffset()));
                }
            }
        } finally {
            dispatcher.unlock();
        }

        return new CachedPlan(
                viewArea,
                sections,
                cascade,
                atlasView,
                textureWidth,
                textureHeight,
                candidateStates.toArray(CandidateState[]::new),
                drawStates.toArray(DrawState[]::new),
                drawGroups,
                maxIndicesRequired,
                sectionInfos.toArray(DynamicUniforms.ChunkSectionInfo[]::new)
        );
    }

    /**
     * Drops null storage entries, then filters by cascade. The result keeps storage order even
     * when split across workers, because results are joined in task order.
     */
    private static List<SectionRenderDispatcher.RenderSection> selectCascadeSections(
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
            DirectionalShadowRenderer shadows,
            int cascade
    ) {
        List<SectionRenderDispatcher.RenderSection> renderSections = new ArrayList<>(sections.size());
        for (SectionRenderDispatcher.RenderSection section : sections) {
            if (section != null) {
                renderSections.add(section);
            }
        }

        int count = renderSections.size();
        int workerCount = RenderWorker.threadCount();
        if (count < PARALLEL_SECTION_THRESHOLD || workerCount <= 1) {
            return selectCascadeSectionRange(renderSections, shadows, cascade, 0, count);
        }

        // For example, 2000 sections and 8 workers give min(8, max(1, 3)) = 3 tasks with chunkSize
        // (2000 + 2) / 3 = 667, covering 0 to 667, 667 to 1334 and 1334 to 2000.
        int taskCount = Math.min(workerCount, Math.max(1, count / PARALLEL_SECTION_THRESHOLD));
        int chunkSize = (count + taskCount - 1) / taskCount;
        List<CompletableFuture<List<SectionRenderDispatcher.RenderSection>>> futures =
                new ArrayList<>(taskCount);
        for (int task = 0; task < taskCount; task++) {
            int start = task * chunkSize;
            int end = Math.min(count, start + chunkSize);
            // Rounding up the chunk size can leave trailing tasks with an empty range, which are
            // skipped.
            if (start >= end) {
                continue;
            }
            futures.add(RenderWorker.submit(() -> selectCascadeSectionRange(
                    renderSections, shadows, cascade, start, end)));
        }

        List<SectionRenderDispatcher.RenderSection> selected = new ArrayList<>();
        try {
            for (CompletableFuture<List<SectionRenderDispatcher.RenderSection>> future : futures) {
                selected.addAll(future.join());
            }
            return selected;
        } catch (CompletionException ignored) {
            return selectCascadeSectionRange(renderSections, shadows, cascade, 0, count);
        }
    }

    private static List<SectionRenderDispatcher.RenderSection> selectCascadeSectionRange(
            List<SectionRenderDispatcher.RenderSection> sections,
            DirectionalShadowRenderer shadows,
            int cascade,
            int start,
            int end
    ) {
        // An empty range returns an immutable empty list, which the caller only reads from.
        if (start >= end) {
            return Collections.emptyList();
        }
        List<SectionRenderDispatcher.RenderSection> selected = new ArrayList<>();
        for (int i = start; i < end; i++) {
            SectionRenderDispatcher.RenderSection section = sections.get(i);
            BlockPos origin = section.getRenderOrigin();
            // With no shadow renderer every section is kept.
            if (shadows == null || shadows.sectionIntersectsCascade(
                    cascade, origin.getX(), origin.getY(), origin.getZ())) {
                selected.add(section);
            }
        }
        return selected;
    }

    /**
     * Width and height are taken from mip level 0 and passed into every ChunkSectionInfo.
     */
    private static int textureWidth(GpuTextureView atlasView) {
        return atlasView.getWidth(0);
    }

    private static int textureHeight(GpuTextureView atlasView) {
        return atlasView.getHeight(0);
    }

    /**
     * Snapshot of one selected section, its mesh and origin at build time, compared by identity
     * and value later.
     */
    private record CandidateState(SectionRenderDispatcher.RenderSection section,
                                  SectionMesh mesh,
                                  int originX,
                                  int originY,
                                  int originZ) {

        /**
         * Returns the first difference in order: section identity, mesh identity, then origin
         * coordinates; null means unchanged.
         */
        private String mismatchReason(SectionRenderDispatcher.RenderSection currentSection) {
            if (section != currentSection) {
                return "section";
            }
            if (currentSection.getSectionMesh() != mesh) {
                return "mesh";
            }
            BlockPos origin = currentSection.getRenderOrigin();
            if (origin.getX() != originX || origin.getY() != originY || origin.getZ() != originZ) {
                return "origin";
            }
            return null;
        }
    }

    /**
     * Snapshot of one layer's draw and the buffers and byte offsets it used, or null buffers when
     * they were still missing.
     */
    private record DrawState(SectionMesh mesh,
                             ChunkSectionLayer layer,
                             SectionMesh.SectionDraw draw,
                             GpuBuffer vertexBuffer,
                             long vertexOffset,
                             GpuBuffer indexBuffer,
                             long indexOffset) {

        private String mismatchReason(SectionRenderDispatcher dispatcher) {
            SectionMesh.SectionDraw currentDraw = mesh.getSectionDraw(layer);
            // The draw is compared with equals, while buffers below are compared by identity.
            if (!draw.equals(currentDraw)) {
                return "draw";
            }

            SectionRenderDispatcher.RenderSectionBufferSlice slice =
                    dispatcher.getRenderSectionSlice(mesh, layer);
            // A state recorded without a slice matches only while the slice is still missing.
            if (slice == null) {
                return vertexBuffer == null ? null : "vertex";
            }
            // A slice that exists now but was missing at build time fails here, because the stored
            // null buffer never equals a real one.
            if (slice.vertexBuffer() != vertexBuffer || slice.vertexBufferOffset() != vertexOffset) {
                return "vertex";
            }
            // Index buffer and offset are compared only for draws that carry their own index
            // buffer.
            if (draw.hasCustomIndexBuffer()
                    && (slice.indexBuffer() != indexBuffer || slice.indexBufferOffset() != indexOffset)) {
                return "index";
            }
            return null;
        }
    }

    /**
     * Everything needed to reuse a cascade's draws, plus the state used to decide whether reuse
     * still holds.
     */
    private record CachedPlan(ViewArea viewArea,
                              RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
                              int cascade,
                              GpuTextureView atlasView,
                              int textureWidth,
                              int textureHeight,
                              CandidateState[] candidateStates,
                              DrawState[] drawStates,
                              EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroups,
                              int maxIndicesRequired,
                              DynamicUniforms.ChunkSectionInfo[] sectionInfos) {

        /**
         * Checks the cheap identity and size fields first, then each candidate by position, and
         * only then takes the dispatcher lock to check draw buffers.
         */
        private String mismatchReason(ViewArea currentViewArea,
                                      RotatingSectionStorage<SectionRenderDispatcher.RenderSection> currentSections,
                                      GpuTextureView currentAtlasView,
                                      int currentTextureWidth,
                                      int currentTextureHeight,
                                      List<SectionRenderDispatcher.RenderSection> currentCascadeSections,
                                      SectionRenderDispatcher dispatcher) {
            if (viewArea != currentViewArea || sections != currentSections
                    || atlasView != currentAtlasView) {
                return "owner";
            }
            if (textureWidth != currentTextureWidth || textureHeight != currentTextureHeight) {
                return "atlas";
            }
            // The count check comes first so the indexed loop below cannot run past the current
            // list.
            if (candidateStates.length != currentCascadeSections.size()) {
                return "count";
            }

            for (int i = 0; i < candidateStates.length; i++) {
                String reason = candidateStates[i].mismatchReason(currentCascadeSections.get(i));
                if (reason != null) {
                    return reason;
                }
            }

            // Slices are read under the same lock buildPlan used and released in finally on every
            // return path.
            dispatcher.lock();
            try {
                for (DrawState drawState : drawStates) {
                    String reason = drawState.mismatchReason(dispatcher);
                    if (reason != null) {
                        return reason;
                    }
                }
            } finally {
                dispatcher.unlock();
            }
            return null;
        }

        /**
         * Writes the stored section infos into the dynamic uniforms on each call. Returns null
         * when no section produced a draw.
         */
        private ChunkSectionsToRender createChunkSections() {
            if (sectionInfos.length == 0) {
                return null;
            }
            GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms()
                    .writeChunkSections(sectionInfos);
            return new ChunkSectionsToRender(atlasView, drawGroups, maxIndicesRequired, slices);
        }
    }
}
