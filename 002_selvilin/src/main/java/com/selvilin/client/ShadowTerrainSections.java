/*
 * Builds a ChunkSectionsToRender for one terrain shadow cascade, drawing only the SOLID and CUTOUT
 * layers of sections that fall inside that cascade's shadow volume. build checks its inputs, then
 * gets the sections sorted per cascade from getOrCreateSnapshot. That sorting is reused while the
 * view area, its section storage, the active cascade count and the renderer's snapshot key all
 * stay the same. buildChunkSections turns one cascade's list into grouped draws and writes one
 * ChunkSection uniform for each section that yields at least one draw. The snapshot is the only
 * state this class keeps between calls, and each instance holds its own.
 */
package com.selvilin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selvilin.client.mixin.ViewAreaAccessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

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
     * A new Matrix4f is the identity, and this one matrix is passed as the model-view of every
     * section's uniform entry.
     */
    private static final Matrix4f SHADOW_MODEL_VIEW = new Matrix4f();
    /**
     * Only these two layers are drawn into the shadow maps; the other layers end up with empty
     * draw maps.
     */
    private static final ChunkSectionLayer[] SHADOW_LAYERS = new ChunkSectionLayer[]{ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT};

    // Per-cascade section lists, reused while the view area and shadow key stay unchanged.
    private static final class SectionClassificationSnapshot {
        private final ViewArea viewArea;
        private final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
        private final long shadowSnapshotKey;
        private final int activeCascadeCount;
        private final List<List<SectionRenderDispatcher.RenderSection>> cascadeSections;

        private SectionClassificationSnapshot(
            ViewArea viewArea,
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections,
            long shadowSnapshotKey,
            int activeCascadeCount,
            List<List<SectionRenderDispatcher.RenderSection>> cascadeSections
        ) {
            this.viewArea = viewArea;
            this.sections = sections;
            this.shadowSnapshotKey = shadowSnapshotKey;
            this.activeCascadeCount = activeCascadeCount;
            this.cascadeSections = cascadeSections;
        }

        /**
         * Compares by identity, so a different ViewArea or a replaced section storage forces a
         * rebuild, as does any change in the cascade count or the snapshot key.
         */
        private boolean matches(ViewArea viewArea, ShadowRenderer shadowRenderer) {
            RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$getSections();
            return this.viewArea == viewArea
                && this.sections == sections
                && this.activeCascadeCount == shadowRenderer.getActiveTerrainCascadeCount()
                && this.shadowSnapshotKey == shadowRenderer.getTerrainSectionSnapshotKey();
        }
    }

    /**
     * Null until the first build, and replaced, never cleared, once it stops matching.
     */
    private SectionClassificationSnapshot sectionSnapshot;

    private SectionClassificationSnapshot getOrCreateSnapshot(ViewArea viewArea, ShadowRenderer shadowRenderer) {
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$getSections();
        if (this.sectionSnapshot != null && this.sectionSnapshot.matches(viewArea, shadowRenderer)) {
            return this.sectionSnapshot;
        }

        int activeCascadeCount = shadowRenderer.getActiveTerrainCascadeCount();
        // Lists are created for the maximum cascade count rather than only the active cascades, so
        // an inactive cascade index gets an empty list.
        List<List<SectionRenderDispatcher.RenderSection>> cascadeSections = new ArrayList<>(ShadowRenderer.getMaxTerrainCascadeCount());
        for (int cascadeIndex = 0; cascadeIndex < ShadowRenderer.getMaxTerrainCascadeCount(); cascadeIndex++) {
            cascadeSections.add(new ArrayList<>());
        }

        for (SectionRenderDispatcher.RenderSection renderSection : sections) {
            // Null slots in the storage are skipped.
            if (renderSection == null) {
                continue;
            }

            // Each active cascade tests the section separately, so one section can appear in
            // several cascade lists.
            for (int cascadeIndex = 0; cascadeIndex < activeCascadeCount; cascadeIndex++) {
                if (shadowRenderer.intersectsShadowVolume(renderSection.getBoundingBox(), cascadeIndex)) {
                    cascadeSections.get(cascadeIndex).add(renderSection);
                }
            }
        }

        this.sectionSnapshot = new SectionClassificationSnapshot(
            viewArea,
            sections,
            shadowRenderer.getTerrainSectionSnapshotKey(),
            activeCascadeCount,
            cascadeSections
        );
        return this.sectionSnapshot;
    }

    private ChunkSectionsToRender buildChunkSections(
        GpuTextureView textureView,
        SectionRenderDispatcher sectionRenderDispatcher,
        List<SectionRenderDispatcher.RenderSection> renderSections
    ) {
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer = new EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            drawGroupsPerLayer.put(layer, new Int2ObjectOpenHashMap<>());
        }

        List<DynamicUniforms.ChunkSectionInfo> chunkSectionInfos = new ArrayList<>();
        int textureAtlasWidth = textureView.getWidth(0);
        int textureAtlasHeight = textureView.getHeight(0);
        int maxIndicesRequired = 0;

        // The dispatcher stays locked while buffers are uploaded and slices are read, and the
        // finally block releases the lock even if building a draw throws.
        sectionRenderDispatcher.lock();
        try {
            sectionRenderDispatcher.uploadTerrainBuffersToGpu();
            for (SectionRenderDispatcher.RenderSection renderSection : renderSections) {
                SectionMesh sectionMesh = renderSection.getSectionMesh();
                // A section with no mesh yet, or with nothing renderable, adds neither draws nor a
                // uniform entry.
                if (sectionMesh == null || !sectionMesh.hasRenderableLayers()) {
                    continue;
                }

                BlockPos renderOrigin = renderSection.getRenderOrigin();
                // Stays -1 until the section's first usable layer, so a section gets one
                // ChunkSection entry shared by its SOLID and CUTOUT draws, or none if both layers
                // are skipped. For example, the third section to produce a draw gets index 2.
                int chunkSectionIndex = -1;
                for (ChunkSectionLayer layer : SHADOW_LAYERS) {
                    SectionMesh.SectionDraw sectionDraw = sectionMesh.getSectionDraw(layer);
                    SectionRenderDispatcher.RenderSectionBufferSlice bufferSlice = sectionRenderDispatcher.getRenderSectionSlice(sectionMesh, layer);
                    if (sectionDraw == null || bufferSlice == null) {
                        continue;
                    }
                    // A draw that needs its own index buffer cannot be issued without one, so it
                    // is skipped.
                    if (sectionDraw.hasCustomIndexBuffer() && bufferSlice.indexBuffer() == null) {
                        continue;
                    }

                    if (chunkSectionIndex < 0) {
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
                    // Draws sharing the same vertex/index buffers are grouped under one key.
                    int drawGroupKey = 173;
                    drawGroupKey = 31 * drawGroupKey + vertexBuffer.hashCode();

                    GpuBuffer indexBuffer = null;
                    VertexFormat.IndexType indexType = null;
                    int firstIndex = 0;
                    // Without a custom index buffer, the draw leaves indexBuffer null and only
                    // raises maxIndicesRequired, which ChunkSectionsToRender receives. For
                    // example, draws of 600 and 1500 indices leave the value at 1500.
                    if (!sectionDraw.hasCustomIndexBuffer()) {
                        maxIndicesRequired = Math.max(maxIndicesRequired, sectionDraw.indexCount());
                    } else {
                        indexBuffer = bufferSlice.indexBuffer();
                        indexType = sectionDraw.indexType();
                        drawGroupKey = 31 * drawGroupKey + indexBuffer.hashCode();
                        drawGroupKey = 31 * drawGroupKey + indexType.hashCode();
                        // Converts the byte offset into an element offset: 4096 bytes with 4-byte
                        // indices gives firstIndex 1024.
                        firstIndex = (int) (bufferSlice.indexBufferOffset() / indexType.bytes);
                    }

                    // Likewise divides the vertex offset by the vertex size, so 6400 bytes at 32
                    // bytes per vertex gives baseVertex 200.
                    int baseVertex = (int) (bufferSlice.vertexBufferOffset() / vertexFormat.getVertexSize());
                    Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> layerGroups = drawGroupsPerLayer.get(layer);
                    List<RenderPass.Draw<GpuBufferSlice[]>> draws = layerGroups.get(drawGroupKey);
                    if (draws == null) {
                        draws = new ArrayList<>();
                        layerGroups.put(drawGroupKey, draws);
                    }

                    // Copied into an effectively final local so the lambda can capture it. The
                    // lambda later uploads element uniformIndex of the slice array it receives as
                    // ChunkSection.
                    int uniformIndex = chunkSectionIndex;
                    draws.add(new RenderPass.Draw<>(
                        0,
                        vertexBuffer,
                        indexBuffer,
                        indexType,
                        firstIndex,
                        sectionDraw.indexCount(),
                        baseVertex,
                        (slices, uniformUploader) -> uniformUploader.upload("ChunkSection", slices[uniformIndex])
                    ));
                }
            }
        } finally {
            sectionRenderDispatcher.unlock();
        }

        // Uniforms are written in one call after the lock is released, in the order the entries
        // were added, which is the order that chunkSectionIndex values were assigned.
        GpuBufferSlice[] chunkSectionSlices = RenderSystem.getDynamicUniforms().writeChunkSections(chunkSectionInfos.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        return new ChunkSectionsToRender(textureView, drawGroupsPerLayer, maxIndicesRequired, chunkSectionSlices);
    }

    public ChunkSectionsToRender build(Minecraft minecraft, ViewArea viewArea, SectionRenderDispatcher sectionRenderDispatcher, ShadowRenderer shadowRenderer, int cascadeIndex) {
        // Missing inputs return null instead of throwing, so callers must handle a null result.
        if (minecraft == null || viewArea == null || sectionRenderDispatcher == null) {
            return null;
        }

        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).selvilin$getSections();
        if (sections == null) {
            return null;
        }

        // The block atlas view supplies the texture and the width and height stored in each
        // section's uniform entry.
        GpuTextureView textureView = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        if (textureView == null) {
            return null;
        }

        SectionClassificationSnapshot snapshot = getOrCreateSnapshot(viewArea, shadowRenderer);

        // An index outside the snapshot's lists gives an empty list, which still produces a
        // ChunkSectionsToRender with no draws.
        List<SectionRenderDispatcher.RenderSection> cascadeSections = cascadeIndex >= 0 && cascadeIndex < snapshot.cascadeSections.size()
            ? snapshot.cascadeSections.get(cascadeIndex)
            : List.of();

        return buildChunkSections(textureView, sectionRenderDispatcher, cascadeSections);
    }
}
