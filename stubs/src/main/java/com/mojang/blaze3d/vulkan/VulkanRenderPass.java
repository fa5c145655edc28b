// Stand-in for the game's Vulkan render pass: records what it is asked, added to the frame when closed, and records
// its descriptor pushes and draws into a real command buffer (never submitted) when its pipeline is valid.
package com.mojang.blaze3d.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.KHRPushDescriptor.vkCmdPushDescriptorSetKHR;
import static org.lwjgl.vulkan.VK12.*;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoderBackend;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQueryPool;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public class VulkanRenderPass implements RenderPass {
    protected @Nullable VulkanRenderPipeline pipeline;
    protected final HashMap<String, GpuBufferSlice> uniforms = new HashMap<>();
    private boolean anyDescriptorDirty;
    private final GpuDevice device;
    private final CommandEncoderBackend backend;
    private final VkCommandBuffer commandBuffer;
    private final List<String> lines = new ArrayList<>();
    private @Nullable GpuBuffer vertexBuffer;
    private @Nullable GpuBuffer indexBuffer;

    public VulkanRenderPass(GpuDevice device, CommandEncoderBackend backend, String header) {
        this.device = device;
        this.backend = backend;
        this.commandBuffer = backend.beginCommandBuffer();
        this.lines.add(header);
    }

    protected VkCommandBuffer commandBuffer() {
        return this.commandBuffer;
    }

    /** Pushes every bound uniform buffer of the pipeline's layout (binding i is entry i). */
    protected void pushDescriptors() {
        if (this.pipeline == null || !this.pipeline.isValid()) {
            return;
        }
        List<VulkanBindGroupLayout.Entry> entries = this.pipeline.layout().entries();
        try (MemoryStack stack = stackPush()) {
            VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(entries.size(), stack);
            for (int i = 0; i < entries.size(); i++) {
                GpuBufferSlice slice = this.uniforms.get(entries.get(i).name());
                if (slice != null && entries.get(i).type() == VulkanBindGroupLayout.VulkanBindGroupEntryType.UNIFORM_BUFFER) {
                    writes.get().sType$Default().dstBinding(i).descriptorCount(1).descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                        .pBufferInfo(VkDescriptorBufferInfo.calloc(1, stack)
                            .buffer(((VulkanGpuBuffer) slice.buffer()).vkBuffer()).offset(slice.offset()).range(slice.length()));
                }
            }
            writes.flip();
            if (writes.hasRemaining()) {
                vkCmdPushDescriptorSetKHR(this.commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS, this.pipeline.pipelineLayout(), 0, writes);
            }
        }
        this.anyDescriptorDirty = false;
    }

    /** Whether a draw reaches the command buffer: only with a valid pipeline, after pushing changed descriptors. */
    private boolean prepareDraw() {
        if (this.anyDescriptorDirty) {
            pushDescriptors();
        }
        return this.pipeline != null && this.pipeline.isValid();
    }

    @Override
    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = this.device.getOrCompilePipeline(pipeline);
        this.anyDescriptorDirty = true;
        this.lines.add("  pipeline " + this.pipeline);
    }

    @Override
    public void bindTexture(String name, @Nullable GpuTextureView textureView, GpuSampler sampler) {
        // Only logged: no sampled-image descriptor is ever recorded, because pushDescriptors
        // writes uniform-buffer entries alone, whereas Blaze3D's render passes bind the texture
        // view and sampler to the pipeline sampler of that name for the draws that follow.
        this.lines.add("  sampler " + name + " " + textureView + " (" + sampler + ")");
    }

    @Override
    public void setUniform(String name, GpuBufferSlice value) {
        this.uniforms.put(name, value);
        this.anyDescriptorDirty = true;
        this.lines.add("  uniform " + name + " " + value);
    }

    @Override
    public void setVertexBuffer(int slot, GpuBuffer vertexBuffer) {
        // Kept only for the drawIndexed log line; no vertex buffer bind goes into the command
        // buffer, whereas Blaze3D's render passes bind it for the draws that follow.
        this.vertexBuffer = vertexBuffer;
    }

    @Override
    public void setIndexBuffer(GpuBuffer indexBuffer, VertexFormat.IndexType indexType) {
        // Also kept only for logging: the index type is ignored and no index buffer bind is
        // recorded, unlike Blaze3D's render passes, which bind the buffer with that type for later
        // indexed draws.
        this.indexBuffer = indexBuffer;
    }

    @Override
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        this.lines.add("  drawIndexed " + indexCount + " from " + firstIndex + " base " + baseVertex + " x" + instanceCount
            + " vertices " + this.vertexBuffer + " indices " + this.indexBuffer);
        if (prepareDraw()) {
            vkCmdDrawIndexed(this.commandBuffer, indexCount, instanceCount, firstIndex, baseVertex, 0);
        }
    }

    @Override
    public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer,
                                        VertexFormat.@Nullable IndexType defaultIndexType,
                                        Collection<String> dynamicUniforms, T userData) {
        for (Draw<T> draw : draws) {
            if (draw.uniformUploaderConsumer() != null) {
                draw.uniformUploaderConsumer().accept(userData, this::setUniform);
            }
            setIndexBuffer(draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer,
                draw.indexType() != null ? draw.indexType() : defaultIndexType);
            setVertexBuffer(draw.slot(), draw.vertexBuffer());
            drawIndexed(draw.baseVertex(), draw.firstIndex(), draw.indexCount(), 1);
        }
    }

    @Override
    public void draw(int firstVertex, int vertexCount) {
        this.lines.add("  draw " + vertexCount + " from " + firstVertex);
        if (prepareDraw()) {
            vkCmdDraw(this.commandBuffer, vertexCount, 1, firstVertex, 0);
        }
    }

    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.write(index);
    }

    @Override
    public void close() {
        this.backend.endCommandBuffer(this.commandBuffer);
        this.device.record(this);
    }

    @Override
    public String toString() {
        return String.join("\n", this.lines);
    }
}
