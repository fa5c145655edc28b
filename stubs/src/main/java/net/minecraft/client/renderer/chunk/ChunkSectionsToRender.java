// Stand-in for Minecraft's ChunkSectionsToRender: one frame's section draws, grouped per layer, and
// the pass that draws a layer group into its target.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

public record ChunkSectionsToRender(
    GpuTextureView textureView,
    EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer,
    int maxIndicesRequired,
    GpuBufferSlice[] chunkSectionSlices
) {
    /**
     * Each layer's draws carry their own index buffers, with ChunkSection as the per-draw uniform.
     */
    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler) {
        RenderTarget target = group.outputTarget();
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Section layers for " + group, target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.bindTexture("Sampler0", this.textureView, sampler);
            for (ChunkSectionLayer layer : group.layers()) {
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = new ArrayList<>();
                this.drawGroupsPerLayer.get(layer).values().forEach(draws::addAll);
                if (draws.isEmpty()) {
                    continue;
                }
                renderPass.setPipeline(layer.pipeline());
                // The maxIndicesRequired component is never read here, because every draw brings
                // its own index buffer; Minecraft's version uses it to size the shared quad index
                // buffer for sections without a custom one.
                renderPass.drawMultipleIndexed(draws, null, null, List.of("ChunkSection"), this.chunkSectionSlices);
            }
        }
    }
}
