// Stand-in for Blaze3D's RenderPass: what a pass is asked (pipeline, uniforms, textures, buffers, draws);
// VulkanRenderPass records it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collection;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * This stub declares no debug-group or scissor methods (pushDebugGroup, popDebugGroup,
 * enableScissor, disableScissor), which Blaze3D's RenderPass has.
 */
public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    void bindTexture(String name, @Nullable GpuTextureView textureView, GpuSampler sampler);

    void setUniform(String name, GpuBufferSlice value);

    void setVertexBuffer(int slot, GpuBuffer vertexBuffer);

    void setIndexBuffer(GpuBuffer indexBuffer, VertexFormat.IndexType indexType);

    void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount);

    <T> void drawMultipleIndexed(Collection<Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer,
                                 VertexFormat.@Nullable IndexType defaultIndexType, Collection<String> dynamicUniforms,
                                 T userData);

    void draw(int firstVertex, int vertexCount);

    void writeTimestamp(GpuQueryPool pool, int index);

    @Override
    void close();

    record Draw<T>(int slot, GpuBuffer vertexBuffer, @Nullable GpuBuffer indexBuffer,
                   VertexFormat.@Nullable IndexType indexType, int firstIndex, int indexCount, int baseVertex,
                   @Nullable BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }

    interface UniformUploader {
        void upload(String name, GpuBufferSlice value);
    }
}
