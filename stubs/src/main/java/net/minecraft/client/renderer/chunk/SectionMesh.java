// Stand-in for Minecraft's SectionMesh: the compiled draws of one section, per layer.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;

public class SectionMesh {
    final EnumMap<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);
    final EnumMap<ChunkSectionLayer, SectionRenderDispatcher.RenderSectionBufferSlice> slices = new EnumMap<>(ChunkSectionLayer.class);

    public record SectionDraw(int indexCount, VertexFormat.IndexType indexType, boolean hasCustomIndexBuffer) {
    }

    public SectionDraw getSectionDraw(ChunkSectionLayer layer) {
        return this.draws.get(layer);
    }

    public boolean hasRenderableLayers() {
        return !this.draws.isEmpty();
    }
}
