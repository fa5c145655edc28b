// Stand-in for Minecraft's ChunkSectionLayerGroup: the layers drawn together in one pass, and the
// target they draw into (the main target).
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT),
    TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
        this.layers = layers;
    }

    public ChunkSectionLayer[] layers() {
        return this.layers;
    }

    public RenderTarget outputTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }
}
