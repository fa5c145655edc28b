/*
 * Builds the terrain draw lists for each shadow cascade and caches the work at two levels so that
 * frames with no changes can reuse it. build gets the view area's section storage and the block
 * atlas view, then asks a classification snapshot for the sections whose bounding boxes intersect
 * the cascade's shadow volume. That list is recomputed only when the shadow renderer's per-cascade
 * snapshot key changes, and the work runs in parallel on render workers when the list is large.
 * buildChunkSections then compares the list against a per-cascade render plan that holds the
 * recorded meshes, origins, draws and buffer slices, and it rebuilds the plan under the dispatcher
 * lock on any difference. Each call then uploads the plan's section uniforms, returns a fresh
 * ChunkSectionsToRender, and reports cache hits, miss reasons and caster counts to the shadow
 * renderer.
 */
package com.selvilin.client.render.shadow;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selvilin.client.mixin.ViewAreaAccessor;
import com.selvilin.client.render.SelvilinRenderWorker;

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

public final class ShadowTerrainSections {
    /**
     * A default JOML matrix, which is the identity. Every section info shares it, so a section's
     * placement comes only from the render origin passed with it.
     */
    private static final Matrix4f SHADOW_MODEL_VIEW = new Matrix4f();
    /**
     * Only solid and cutout geometry is drawn into shadow maps. The other layers still get empty
     * draw groups in a plan, but nothing is added to them.
     */
    private static final ChunkSectionLayer[] SHADOW_LAYERS = new ChunkSectionLayer[]{
        ChunkSectionLayer.SOLID,
        ChunkSectionLayer.CUTOUT
    };
    /**
     * Below this many sections, or with at most one worker, classification runs on the calling
     * thread. Above it, each task gets at least this many sections, and the task count is capped
     * by the worker count.
     */
    private static final int PARALLEL_SECTION_CLASSIFICATION_THRESHOLD = 512;

    /**
     * One snapshot is shared by all cascades. It is replaced whole when the view area, its section
     * storage or the active cascade count changes, which drops every cached cascade list.
     */
    private SectionClassificationSnapshot sectionSnapshot;

    /**
     * Per-view cache of which sections fall inside each cascade's shadow volume. Both arrays are
     * indexed by cascade and sized to the maximum cascade count. An entry is valid only while its
     * stored key equals the key the shadow renderer reports now.
     */
    private static final class SectionClassificationSnapshot {
        private final ViewArea viewArea;
        private final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
        private final int activeCascadeCount;
        private final List<SectionRenderDispatcher.RenderSection>[] cascadeSections;
        private final long[] cascadeSnapshotKeys;

        private SectionClassificationSnapshot(
            ViewArea viewArea,
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
            int activeCascadeCount,
            List<SectionRenderDispatcher.RenderSection>[] cascadeSections,
            long[] cascadeSnapshotKeys
        ) {
            this.viewArea = viewArea;
            this.sections = sections;
            this.activeCascadeCount = activeCascadeCount;
            this.cascadeSections = cascadeSections;
            this.cascadeSnapshotKeys = cascadeSnapshotKeys;
        }

        /**
         * Compares by identity, so a replaced storage object invalidates the snapshot even if its
         * contents are the same.
         */
        private boolean matches(ViewArea viewArea, ShadowRenderer shadowRenderer) {
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$getSections();
            return this.viewArea == viewArea
                && this.sections == sections
                && this.activeCascadeCount == shadowRenderer.getActiveTerrainCascadeCount();
        }

        /**
         * Indices outside the active cascade range give an empty list and leave the cache
         * untouched.
         */
        private List<SectionRenderDispatcher.RenderSection> getCascadeSections(ShadowRenderer shadowRenderer, int cascadeIndex) {
            if (cascadeIndex < 0 || cascadeIndex >= this.activeCascadeCount) {
                return List.of();
            }
            long snapshotKey = shadowRenderer.getTerrainSectionSnapshotKey(cascadeIndex);
            List<SectionRenderDispatcher.RenderSection> cachedSections = this.cascadeSections[cascadeIndex];
            // The null check makes the first lookup compute, even if a reported key happens to
            // equal the Long.MIN_VALUE placeholder.
            if (cachedSections != null && this.cascadeSnapshotKeys[cascadeIndex] == snapshotKey) {
                return cachedSections;
            }

            // Copies the non-null storage entries into a list so workers can split it by index.
            // The storage's iteration order fixes the order of the result.
            List<SectionRenderDispatcher.RenderSection> renderSections = new ArrayList<>();
            for (SectionRenderDispatcher.RenderSection renderSection : this.sections) {
                if (renderSection != null) {
                    renderSections.add(renderSection);
                }
            }
            // The list is stored as it is and returned again on later hits, so every caller for
            // this key gets the same list object.
            List<SectionRenderDispatcher.RenderSection> selectedSections = selectCascadeSections(renderSections, shadowRenderer, cascadeIndex);
            this.cascadeSections[cascadeIndex] = selectedSections;
            this.cascadeSnapshotKeys[cascadeIndex] = snapshotKey;
            return selectedSections;
        }

        /**
         * Splits the list into contiguous ranges and joins the futures in submission order, so the
         * result keeps storage order on both paths. Example: 2000 sections with 8 workers give
         * min(8, max(1, 2000 / 512)) = 3 tasks of (2000 + 2) / 3 = 667 sections each, covering
         * 0–667, 667–1334 and 1334–2000.
         */
        private static List<SectionRenderDispatcher.RenderSection> selectCascadeSections(
            List<SectionRenderDispatcher.RenderSection> renderSections,
            ShadowRenderer shadowRenderer,
            int cascadeIndex
        ) {
            int sectionCount = renderSections.size();
            int workerCount = SelvilinRenderWorker.threadCount();
            if (sectionCount < PARALLEL_SECTION_CLASSIFICATION_THRESHOLD || workerCount <= 1) {
                return selectCascadeSectionsRange(renderSections, shadowRenderer, cascadeIndex, 0, sectionCount);
            }

            int taskCount = Math.min(workerCount, Math.max(1, sectionCount / PARALLEL_SECTION_CLASSIFICATION_THRESHOLD));
            int sectionsPerTask = (sectionCount + taskCount - 1) / taskCount;
            List<CompletableFuture<List<SectionRenderDispatcher.RenderSection>>> futures = new ArrayList<>(taskCount);
            for (int taskIndex = 0; taskIndex < taskCount; taskIndex++) {
                int startIndex = taskIndex * sectionsPerTask;
                int endIndex = Math.min(sectionCount, startIndex + sectionsPerTask);
                // Ceiling division could in principle leave an empty trailing range, and no task
                // is submitted for one.
                if (startIndex >= endIndex) {
                    continue;
                }

                futures.add(SelvilinRenderWorker.submit(() -> selectCascadeSectionsRange(
                    renderSections,
                    shadowRenderer,
                    cascadeIndex,
                    startIndex,
                    endIndex
                )));
            }

            // Results from the parallel ranges are appended here in range order. Partial results
            // already joined are discarded if a later join fails.
            List<SectionRenderDispatcher.RenderSection> selectedSections = new ArrayList<>();
            try {
                for (CompletableFuture<List<SectionRenderDispatcher.RenderSection>> future : futures) {
                    selectedSections.addAll(future.join());
                }
            } catch (CompletionException exception) {
                return selectCascadeSectionsRange(renderSections, shadowRenderer, cascadeIndex, 0, sectionCount);
            }
            return selectedSections;
        }

        /**
         * Uses the half-open range [startIndex, endIndex) and only reads the shared list, so
         * several ranges of one list can run at once.
         */
        private static List<SectionRenderDispatcher.RenderSection> selectCascadeSectionsRange(
            List<SectionRenderDispatcher.RenderSection> renderSections,
            ShadowRenderer shadowRenderer,
            int cascadeIndex,
            int startIndex,
            int endIndex
        ) {
            // An empty or inverted range returns an immutable empty list.
            if (startIndex >= endIndex) {
                return Collections.emptyList();
            }

            List<SectionRenderDispatcher.RenderSection> selectedSections = new ArrayList<>();
            for (int sectionIndex = startIndex; sectionIndex < endIndex; sectionIndex++) {
                SectionRenderDispatcher.RenderSection renderSection = renderSections.get(sectionIndex);
                // Tests the section's bounding box against the shadow volume of the given cascade.
                if (shadowRenderer.intersectsShadowVolume(renderSection.getBoundingBox(), cascadeIndex)) {
                    selectedSections.add(renderSection);
                }
            }
            return selectedSections;
        }
    }

    /**
     * One entry per classified section, recorded when the plan is built, including sections that
     * have no mesh. It lets a later frame detect a swapped mesh or a moved render origin without
     * rebuilding the draws.
     */
    private record CandidateState(
        SectionRenderDispatcher.RenderSection renderSection,
        SectionMesh sectionMesh,
        int originX,
        int originY,
        int originZ
    ) {
        /**
         * Returns null while the section still has the same mesh object and origin, and otherwise
         * a short reason tag. Mesh identity is checked before the origin.
         */
        private String mismatchReason() {
            BlockPos renderOrigin = renderSection.getRenderOrigin();
            if (renderSection.getSectionMesh() != sectionMesh) {
                return "mesh";
            }
            if (renderOrigin.getX() != originX || renderOrigin.getY() != originY || renderOrigin.getZ() != originZ) {
                return "origin";
            }
            return null;
        }
    }

    /**
     * Records one shadow layer of one mesh as the plan saw it: the draw description, plus the
     * buffers and byte offsets it came from. Null buffers mark a layer that was skipped because
     * its data was missing.
     */
    private record DrawState(
        SectionMesh sectionMesh,
        ChunkSectionLayer layer,
        SectionMesh.SectionDraw sectionDraw,
        GpuBuffer vertexBuffer,
        long vertexBufferOffset,
        GpuBuffer indexBuffer,
        long indexBufferOffset
    ) {
        /**
         * Returns null when the recorded draw would still be issued the same way. Otherwise the
         * tags "draw", "slice", "vertex" and "index" name the first difference found.
         */
        private String mismatchReason(SectionRenderDispatcher sectionRenderDispatcher) {
            SectionMesh.SectionDraw currentDraw = sectionMesh.getSectionDraw(layer);
            // A recorded draw is never null, because buildRenderPlan skips layers without one. A
            // layer that has since lost its draw yields "draw".
            if (!sectionDraw.equals(currentDraw)) {
                return "draw";
            }
            SectionRenderDispatcher.RenderSectionBufferSlice bufferSlice = sectionRenderDispatcher.getRenderSectionSlice(sectionMesh, layer);
            // A state recorded without buffers matches only while the slice is still missing.
            if (bufferSlice == null) {
                return vertexBuffer == null ? null : "slice";
            }
            // Buffer identity and offset must both match, because a moved slice changes the base
            // vertex computed from the offset.
            if (bufferSlice.vertexBuffer() != vertexBuffer || bufferSlice.vertexBufferOffset() != vertexBufferOffset) {
                return "vertex";
            }
            // Compared only for draws that use their own index buffer. A state recorded with a
            // null index buffer differs here once an index buffer is present.
            if (sectionDraw.hasCustomIndexBuffer()
                && (bufferSlice.indexBuffer() != indexBuffer || bufferSlice.indexBufferOffset() != indexBufferOffset)) {
                return "index";
            }
            return null;
        }
    }

    /**
     * Cached result of buildRenderPlan for one cascade. It holds the inputs it was built from, the
     * per-section and per-draw records used to validate it, and the draw groups and section
     * uniform data handed to the renderer.
     */
    private static final class CachedCascadeRenderPlan {
        private final ViewArea viewArea;
        private final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
        private final int cascadeIndex;
        private final GpuTextureView textureView;
        private final int textureAtlasWidth;
        private final int textureAtlasHeight;
        /**
         * Same length and order as the section list the plan was built from.
         */
        private final CandidateState[] candidateStates;
        private final DrawState[] drawStates;
        private final EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer;
        /**
         * Largest index count among draws that use the shared sequential index buffer. Draws with
         * their own index buffer do not count toward it.
         */
        private final int maxIndicesRequired;
        /**
         * One entry per section that got at least one draw, in the order the sections were walked.
         * Each draw's uniform index points into this array.
         */
        private final DynamicUniforms.ChunkSectionInfo[] chunkSectionInfos;
        private final int candidateSectionCount;
        private final int renderableSectionCount;
        private final int drawCount;

        private CachedCascadeRenderPlan(
            ViewArea viewArea,
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
            int cascadeIndex,
            GpuTextureView textureView,
            int textureAtlasWidth,
            int textureAtlasHeight,
            CandidateState[] candidateStates,
            DrawState[] drawStates,
            EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer,
            int maxIndicesRequired,
            DynamicUniforms.ChunkSectionInfo[] chunkSectionInfos,
            int candidateSectionCount,
            int renderableSectionCount,
            int drawCount
        ) {
            this.viewArea = viewArea;
            this.sections = sections;
            this.cascadeIndex = cascadeIndex;
            this.textureView = textureView;
            this.textureAtlasWidth = textureAtlasWidth;
            this.textureAtlasHeight = textureAtlasHeight;
            this.candidateStates = candidateStates;
            this.drawStates = drawStates;
            this.drawGroupsPerLayer = drawGroupsPerLayer;
            this.maxIndicesRequired = maxIndicesRequired;
            this.chunkSectionInfos = chunkSectionInfos;
            this.candidateSectionCount = candidateSectionCount;
            this.renderableSectionCount = renderableSectionCount;
            this.drawCount = drawCount;
        }

        /**
         * Returns null when the cached plan can be reused as it is, and otherwise the first reason
         * tag found. The checks go cheapest first: view, storage, cascade, atlas, section count,
         * per-section identity, mesh and origin, and then each recorded draw. The caller holds the
         * dispatcher lock around this check and any rebuild that follows.
         */
        private String mismatchReason(
            ViewArea viewArea,
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
            ShadowRenderer shadowRenderer,
            int cascadeIndex,
            GpuTextureView textureView,
            int textureAtlasWidth,
            int textureAtlasHeight,
            List<SectionRenderDispatcher.RenderSection> renderSections,
            SectionRenderDispatcher sectionRenderDispatcher
        ) {
            if (this.viewArea != viewArea) {
                return "view";
            }
            if (this.sections != sections) {
                return "sections";
            }
            if (this.cascadeIndex != cascadeIndex) {
                return "cascade";
            }
            // A resized or replaced atlas changes the data in each section info, so the plan must
            // be rebuilt.
            if (this.textureView != textureView
                || this.textureAtlasWidth != textureAtlasWidth
                || this.textureAtlasHeight != textureAtlasHeight) {
                return "atlas";
            }
            if (this.candidateStates.length != renderSections.size()) {
                return "section-count";
            }

            // Sections must match position by position. The same sections in another order count
            // as a "section-list" miss.
            for (int sectionIndex = 0; sectionIndex < this.candidateStates.length; sectionIndex++) {
                CandidateState candidateState = this.candidateStates[sectionIndex];
                if (candidateState.renderSection() != renderSections.get(sectionIndex)) {
                    return "section-list";
                }
                String candidateMismatchReason = candidateState.mismatchReason();
                if (candidateMismatchReason != null) {
                    return candidateMismatchReason;
                }
            }

            // Covers every recorded layer, including layers skipped for missing buffers, so the
            // arrival of those buffers forces a rebuild.
            for (DrawState drawState : this.drawStates) {
                String drawMismatchReason = drawState.mismatchReason(sectionRenderDispatcher);
                if (drawMismatchReason != null) {
                    return drawMismatchReason;
                }
            }
            return null;
        }

        /**
         * Runs on every build, hit or miss. The section infos are written to the dynamic uniforms
         * again each time, and the returned slices line up with the info indices captured by the
         * draws.
         */
        private ChunkSectionsToRender createChunkSections(ShadowRenderer shadowRenderer) {
            GpuBufferSlice[] chunkSectionSlices = RenderSystem.getDynamicUniforms().writeChunkSections(this.chunkSectionInfos);
            // Reports the counts stored at build time, so a cache hit reports the same numbers as
            // the build that made the plan.
            shadowRenderer.recordTerrainCasterBuild(this.cascadeIndex, this.candidateSectionCount, this.renderableSectionCount, this.drawCount);
            return new ChunkSectionsToRender(this.textureView, this.drawGroupsPerLayer, this.maxIndicesRequired, chunkSectionSlices);
        }
    }

    /**
     * One slot per possible cascade. A slot is overwritten whenever its plan misses.
     */
    private final CachedCascadeRenderPlan[] cascadeRenderPlans = new CachedCascadeRenderPlan[ShadowRenderer.getMaxTerrainCascadeCount()];

    /**
     * Reuses the current snapshot while it still matches. Otherwise it starts a fresh one with
     * empty per-cascade caches.
     */
    private SectionClassificationSnapshot getOrCreateSnapshot(ViewArea viewArea, ShadowRenderer shadowRenderer) {
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$getSections();
        if (this.sectionSnapshot != null && this.sectionSnapshot.matches(viewArea, shadowRenderer)) {
            return this.sectionSnapshot;
        }

        this.sectionSnapshot = new SectionClassificationSnapshot(
            viewArea,
            sections,
            shadowRenderer.getActiveTerrainCascadeCount(),
            createCascadeSectionCache(),
            createCascadeSnapshotKeyCache()
        );
        return this.sectionSnapshot;
    }

    private static List<SectionRenderDispatcher.RenderSection>[] createCascadeSectionCache() {
        @SuppressWarnings("unchecked")
        List<SectionRenderDispatcher.RenderSection>[] cascadeSections =
            (List<SectionRenderDispatcher.RenderSection>[]) new List[ShadowRenderer.getMaxTerrainCascadeCount()];
        return cascadeSections;
    }

    /**
     * Long.MIN_VALUE marks a slot that holds no key yet.
     */
    private static long[] createCascadeSnapshotKeyCache() {
        long[] cascadeSnapshotKeys = new long[ShadowRenderer.getMaxTerrainCascadeCount()];
        for (int cascadeIndex = 0; cascadeIndex < cascadeSnapshotKeys.length; cascadeIndex++) {
            cascadeSnapshotKeys[cascadeIndex] = Long.MIN_VALUE;
        }
        return cascadeSnapshotKeys;
    }

    /**
     * Walks the sections in order and records a CandidateState for each one. For every shadow
     * layer with a usable slice, it adds a draw grouped by its buffers and records a DrawState. It
     * is called only from buildChunkSections, while the dispatcher lock is held.
     */
    private CachedCascadeRenderPlan buildRenderPlan(
        ViewArea viewArea,
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
        GpuTextureView textureView,
        SectionRenderDispatcher sectionRenderDispatcher,
        ShadowRenderer shadowRenderer,
        int cascadeIndex,
        List<SectionRenderDispatcher.RenderSection> renderSections
    ) {
        // Every layer gets a group map, including layers that are never drawn into shadows, so a
        // lookup by any layer finds a map.
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer = new EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            drawGroupsPerLayer.put(layer, new Int2ObjectOpenHashMap<>());
        }

        List<DynamicUniforms.ChunkSectionInfo> chunkSectionInfos = new ArrayList<>();
        // Mip level 0 size of the block atlas. It is stored in each section info and in the plan
        // for the atlas check.
        int textureAtlasWidth = textureView.getWidth(0);
        int textureAtlasHeight = textureView.getHeight(0);
        int maxIndicesRequired = 0;
        int drawCount = 0;
        CandidateState[] candidateStates = new CandidateState[renderSections.size()];
        List<DrawState> drawStates = new ArrayList<>();

        int candidateIndex = 0;
        for (SectionRenderDispatcher.RenderSection renderSection : renderSections) {
            BlockPos renderOrigin = renderSection.getRenderOrigin();
            SectionMesh sectionMesh = renderSection.getSectionMesh();
            // Recorded before the renderable check, so a section that later gains a mesh shows up
            // as a "mesh" mismatch.
            candidateStates[candidateIndex++] = new CandidateState(
                renderSection,
                sectionMesh,
                renderOrigin.getX(),
                renderOrigin.getY(),
                renderOrigin.getZ()
            );

            // Sections with no mesh or nothing renderable add no draws and no section info.
            if (sectionMesh == null || !sectionMesh.hasRenderableLayers()) {
                continue;
            }

            // A section's info is created lazily on its first drawable layer and then shared by
            // its other layers. The value -1 means no info has been created yet.
            int chunkSectionIndex = -1;
            for (ChunkSectionLayer layer : SHADOW_LAYERS) {
                SectionMesh.SectionDraw sectionDraw = sectionMesh.getSectionDraw(layer);
                SectionRenderDispatcher.RenderSectionBufferSlice bufferSlice = sectionRenderDispatcher.getRenderSectionSlice(sectionMesh, layer);
                // Layers without a draw are not recorded at all.
                if (sectionDraw == null) {
                    continue;
                }
                // A layer whose slice is not uploaded yet is skipped, but recorded without buffers,
                // so the plan is rebuilt once the slice arrives.
                if (bufferSlice == null) {
                    drawStates.add(new DrawState(sectionMesh, layer, sectionDraw, null, 0L, null, 0L));
                    continue;
                }
                // A draw that needs its own index buffer cannot be issued without one, so that
                // layer is skipped, and recorded the same way until the index buffer arrives.
                if (sectionDraw.hasCustomIndexBuffer() && bufferSlice.indexBuffer() == null) {
                    drawStates.add(new DrawState(sectionMesh, layer, sectionDraw, bufferSlice.vertexBuffer(),
                        bufferSlice.vertexBufferOffset(), null, bufferSlice.indexBufferOffset()));
                    continue;
                }

                if (chunkSectionIndex < 0) {
                    // The info's position in the list becomes the position of its uniform slice
                    // when the infos are written.
                    chunkSectionIndex = chunkSectionInfos.size();
                    chunkSectionInfos.add(new DynamicUniforms.ChunkSectionInfo(
                        SHADOW_MODEL_VIEW,
                        renderOrigin.getX(),
                        renderOrigin.getY(),
                        renderOrigin.getZ(),
                        1.0F,
                        textureAtlasWidth,
                        textureAtlasHeight
                    ));
                }

                RenderPipeline pipeline = layer.pipeline();
                VertexFormat vertexFormat = pipeline.getVertexFormat();
                GpuBuffer vertexBuffer = bufferSlice.vertexBuffer();
                VertexFormat.IndexType indexType = null;
                GpuBuffer indexBuffer = null;
                // Group key: draws that share a vertex buffer, plus the same index buffer and
                // index type for custom-index draws, go into one list per layer.
                int hash = 173;
                hash = 31 * hash + vertexBuffer.hashCode();
                int firstIndex = 0;
                // Draws without their own index buffer use the shared sequential one. That buffer
                // must hold at least the largest index count among them.
                if (!sectionDraw.hasCustomIndexBuffer()) {
                    maxIndicesRequired = Math.max(maxIndicesRequired, sectionDraw.indexCount());
                } else {
                    indexBuffer = bufferSlice.indexBuffer();
                    indexType = sectionDraw.indexType();
                    hash = 31 * hash + indexBuffer.hashCode();
                    hash = 31 * hash + indexType.hashCode();
                    // Converts the byte offset to an index position. Example: an offset of 600
                    // bytes with 2-byte indices gives firstIndex 300.
                    firstIndex = (int) (bufferSlice.indexBufferOffset() / indexType.bytes);
                }

                // Converts the byte offset to a vertex position, truncating any remainder.
                // Example: an offset of 4096 bytes with a 32-byte vertex format gives baseVertex
                // 128.
                int baseVertex = (int) (bufferSlice.vertexBufferOffset() / vertexFormat.getVertexSize());
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> layerGroups = drawGroupsPerLayer.get(layer);
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = layerGroups.get(hash);
                if (draws == null) {
                    draws = new ArrayList<>();
                    layerGroups.put(hash, draws);
                }

                // Copied into an effectively final local so the lambda captures this section's
                // index. At draw time it picks the matching slice written by createChunkSections.
                int uniformIndex = chunkSectionIndex;
                draws.add(new RenderPass.Draw<>(
                    0,
                    vertexBuffer,
                    indexBuffer,
                    indexType,
                    firstIndex,
                    sectionDraw.indexCount(),
                    baseVertex,
                    (chunkSectionSlices, uniformUploader) -> uniformUploader.upload("ChunkSection", chunkSectionSlices[uniformIndex])
                ));
                // Recorded with the offsets actually used, so any move of the slice invalidates
                // the plan.
                drawStates.add(new DrawState(
                    sectionMesh,
                    layer,
                    sectionDraw,
                    vertexBuffer,
                    bufferSlice.vertexBufferOffset(),
                    indexBuffer,
                    bufferSlice.indexBufferOffset()
                ));
                drawCount++;
            }
        }

        // The renderable count is the number of section infos, which equals the number of sections
        // with at least one draw.
        return new CachedCascadeRenderPlan(
            viewArea,
            sections,
            cascadeIndex,
            textureView,
            textureAtlasWidth,
            textureAtlasHeight,
            candidateStates,
            drawStates.toArray(new DrawState[0]),
            drawGroupsPerLayer,
            maxIndicesRequired,
            chunkSectionInfos.toArray(new DynamicUniforms.ChunkSectionInfo[0]),
            renderSections.size(),
            chunkSectionInfos.size(),
            drawCount
        );
    }

    /**
     * Validates or rebuilds the plan for one cascade, then turns it into a render list. The lock
     * is released before the uniform upload, which reads only the plan's own arrays.
     */
    private ChunkSectionsToRender buildChunkSections(
        ViewArea viewArea,
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
        GpuTextureView textureView,
        SectionRenderDispatcher sectionRenderDispatcher,
        ShadowRenderer shadowRenderer,
        int cascadeIndex,
        List<SectionRenderDispatcher.RenderSection> renderSections
    ) {
        int textureAtlasWidth = textureView.getWidth(0);
        int textureAtlasHeight = textureView.getHeight(0);
        // Cascades outside the slot range have no cached plan. They always miss with "empty", and
        // the plan built for them is used once and not stored.
        CachedCascadeRenderPlan renderPlan = cascadeIndex >= 0 && cascadeIndex < this.cascadeRenderPlans.length
            ? this.cascadeRenderPlans[cascadeIndex]
            : null;
        String cacheMissReason = renderPlan == null ? "empty" : null;
        // Held across both the check and the rebuild, so both read meshes and slices under the
        // dispatcher lock.
        sectionRenderDispatcher.lock();
        try {
            if (renderPlan != null) {
                cacheMissReason = renderPlan.mismatchReason(
                    viewArea,
                    sections,
                    shadowRenderer,
                    cascadeIndex,
                    textureView,
                    textureAtlasWidth,
                    textureAtlasHeight,
                    renderSections,
                    sectionRenderDispatcher
                );
            }
            if (cacheMissReason == null) {
                shadowRenderer.recordTerrainRenderPlanCache(cascadeIndex, true, "hit");
            } else {
                shadowRenderer.recordTerrainRenderPlanCache(cascadeIndex, false, cacheMissReason);
                renderPlan = buildRenderPlan(
                    viewArea,
                    sections,
                    textureView,
                    sectionRenderDispatcher,
                    shadowRenderer,
                    cascadeIndex,
                    renderSections
                );
                if (cascadeIndex >= 0 && cascadeIndex < this.cascadeRenderPlans.length) {
                    this.cascadeRenderPlans[cascadeIndex] = renderPlan;
                }
            }
        } finally {
            sectionRenderDispatcher.unlock();
        }
        // renderPlan is non-null here: either the cached plan passed the check or a new one was
        // built.
        return renderPlan.createChunkSections(shadowRenderer);
    }

    /**
     * Returns null when the client, view area or dispatcher is missing, when the section storage
     * is absent, or when the block atlas has no view. Otherwise the result is built from cached
     * data wherever possible.
     */
    public ChunkSectionsToRender build(
        Minecraft minecraft,
        ViewArea viewArea,
        SectionRenderDispatcher sectionRenderDispatcher,
        ShadowRenderer shadowRenderer,
        int cascadeIndex
    ) {
        if (minecraft == null || viewArea == null || sectionRenderDispatcher == null) {
            return null;
        }

        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$getSections();
        if (sections == null) {
            return null;
        }

        GpuTextureView textureView = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        if (textureView == null) {
            return null;
        }

        // The snapshot is refreshed first, so a change in active cascade count drops stale lists
        // before this cascade is looked up.
        SectionClassificationSnapshot snapshot = getOrCreateSnapshot(viewArea, shadowRenderer);
        List<SectionRenderDispatcher.RenderSection> cascadeSections = snapshot.getCascadeSections(shadowRenderer, cascadeIndex);
        return buildChunkSections(viewArea, sections, textureView, sectionRenderDispatcher, shadowRenderer, cascadeIndex, cascadeSections);
    }
}
