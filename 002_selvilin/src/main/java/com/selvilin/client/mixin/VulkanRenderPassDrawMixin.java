/*
 * Replaces VulkanRenderPass.drawMultipleIndexed so that batches of two or more draws with dynamic
 * uniform buffers skip the full per-draw path after the first draw. The first draw goes through
 * the pass's own drawIndexed. Each later draw rebinds only the vertex or index buffer that differs
 * by reference from the last one, pushes descriptor writes for just the dynamic uniform-buffer
 * bindings, and then records vkCmdDrawIndexed directly into the secondary command buffer. Batches
 * that don't qualify run a plain per-draw bind-and-draw loop. Both paths share the pass's
 * pipeline, the uniforms map that each draw's uploader fills through setUniform, and the
 * anyDescriptorDirty flag, and each reports its counts to DrawStats.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;
import com.selvilin.client.render.DrawStats;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VulkanRenderPass.class)
public abstract class VulkanRenderPassDrawMixin {
    /**
     * The pipeline set by setPipeline; the fast path reads its bind-group layout and Vulkan
     * pipeline layout.
     */
    @Shadow protected @Nullable VulkanRenderPipeline pipeline;
    /**
     * Uniform name to buffer slice, filled by setUniform; the dynamic-only push reads the current
     * slice for each dynamic binding from here.
     */
    @Shadow @Final protected HashMap<String, GpuBufferSlice> uniforms;
    @Shadow private boolean anyDescriptorDirty;

    @Shadow public abstract void setUniform(String name, GpuBufferSlice value);
    @Shadow public abstract void setVertexBuffer(int slot, GpuBuffer vertexBuffer);
    @Shadow public abstract void setIndexBuffer(GpuBuffer indexBuffer, VertexFormat.IndexType indexType);
    @Shadow public abstract void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount);
    @Shadow public abstract void setPipeline(RenderPipeline pipeline);

    /**
     * Draws the first entry normally; later entries only rebind changed buffers and
     * re-push the dynamic uniform descriptors before issuing the draw directly.
     */
    @Overwrite
    public <T> void drawMultipleIndexed(
            Collection<RenderPass.Draw<T>> draws,
            @Nullable GpuBuffer defaultIndexBuffer,
            VertexFormat.@Nullable IndexType defaultIndexType,
            Collection<String> dynamicUniforms,
            T userData
    ) {
        // A single draw or a batch with no dynamic uniforms gains nothing from the fast path, so
        // it is routed to the plain loop and counted at six per draw.
        if (draws.size() < 2 || dynamicUniforms.isEmpty()) {
            DrawStats.addVanillaDraws(draws.size(), draws.size() * 6);
            selvilin$vanillaDrawMultipleIndexed(draws, defaultIndexBuffer, defaultIndexType, userData);
            return;
        }

        VulkanRenderPipeline currentPipeline = this.pipeline;
        // With no usable pipeline the method returns before any uniform upload or draw, and
        // nothing is counted in DrawStats.
        if (currentPipeline == null || !currentPipeline.isValid()) {
            return;
        }

        VulkanBindGroupLayout layout = currentPipeline.layout();
        List<VulkanBindGroupLayout.Entry> entries = layout.entries();
        int entryCount = entries.size();

        // Sized for the worst case where every layout entry is dynamic; only the first
        // dynamicCount slots are filled.
        int[] dynamicBindings = new int[entryCount];
        int dynamicCount = 0;
        for (int i = 0; i < entryCount; i++) {
            VulkanBindGroupLayout.Entry entry = entries.get(i);
            // A binding counts as dynamic only when its name is listed and it is a uniform buffer.
            // For example, entries [Projection(UBO), Sampler0, DynamicTransforms(UBO)] with
            // dynamicUniforms {DynamicTransforms} give dynamicBindings [2] and dynamicCount 1.
            if (dynamicUniforms.contains(entry.name())
                    && entry.type() == VulkanBindGroupLayout.VulkanBindGroupEntryType.UNIFORM_BUFFER) {
                dynamicBindings[dynamicCount++] = i;
            }
        }

        // Listed names that match no uniform-buffer entry leave nothing to push selectively, so
        // the plain path is used.
        if (dynamicCount == 0) {
            DrawStats.addVanillaDraws(draws.size(), draws.size() * 6);
            selvilin$vanillaDrawMultipleIndexed(draws, defaultIndexBuffer, defaultIndexType, userData);
            return;
        }

        VulkanRenderPassAccessor self = (VulkanRenderPassAccessor) this;
        boolean firstDraw = true;
        GpuBuffer lastVertexBuffer = null;
        GpuBuffer lastIndexBuffer = null;
        VertexFormat.IndexType lastIndexType = null;

        for (RenderPass.Draw<T> draw : draws) {
            BiConsumer<T, RenderPass.UniformUploader> uniformUploader = draw.uniformUploaderConsumer();
            if (uniformUploader != null) {
                // The uploader writes this draw's uniforms into the uniforms map before any
                // binding, so the descriptor push below sees this draw's slices.
                uniformUploader.accept(
                        userData,
                        (name, value) -> this.setUniform(name, value)
                );
            }

            GpuBuffer indexBuffer = draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer;
            VertexFormat.IndexType indexType = draw.indexType() != null ? draw.indexType() : defaultIndexType;

            // These checks run only when assertions are enabled; otherwise a null buffer or type
            // is passed on to the bind calls.
            assert indexBuffer != null;
            assert indexType != null;

            // The first draw uses the full drawIndexed so that all descriptors and buffers are set
            // up once before the lighter path takes over.
            if (firstDraw) {
                this.setIndexBuffer(indexBuffer, indexType);
                this.setVertexBuffer(0, draw.vertexBuffer());
                this.drawIndexed(draw.baseVertex(), draw.firstIndex(), draw.indexCount(), 1);
                lastVertexBuffer = draw.vertexBuffer();
                lastIndexBuffer = indexBuffer;
                lastIndexType = indexType;
                firstDraw = false;
                continue;
            }

            // Reference comparison, so consecutive draws that share a vertex buffer skip the
            // rebind.
            if (draw.vertexBuffer() != lastVertexBuffer) {
                this.setVertexBuffer(0, draw.vertexBuffer());
                lastVertexBuffer = draw.vertexBuffer();
            }

            // The index buffer is rebound when either the buffer or its type changes, since both
            // go into one bind call.
            if (indexBuffer != lastIndexBuffer || indexType != lastIndexType) {
                this.setIndexBuffer(indexBuffer, indexType);
                lastIndexBuffer = indexBuffer;
                lastIndexType = indexType;
            }

            // The push happens before the draw so the draw reads this draw's dynamic uniform
            // slices rather than the previous draw's slices.
            this.selvilin$pushDynamicDescriptorsOnly(currentPipeline, entries, dynamicBindings, dynamicCount, self);

            VkCommandBuffer cmdBuf = self.selvilin$invokeSecondaryCommandBuffer();
            // Recorded straight into the command buffer with one instance and first instance 0,
            // bypassing drawIndexed for every draw after the first.
            VK12.vkCmdDrawIndexed(cmdBuf, draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
        }

        int drawCount = draws.size();
        // The counted figure is six for the first draw plus dynamicCount for each later draw; for
        // example, 10 draws with one dynamic binding give 6 + 9 = 15.
        DrawStats.addOptimizedDraws(drawCount, 6 + (drawCount - 1) * dynamicCount);
    }

    @Unique
    private void selvilin$pushDynamicDescriptorsOnly(
            VulkanRenderPipeline currentPipeline,
            List<VulkanBindGroupLayout.Entry> entries,
            int[] dynamicBindings,
            int dynamicCount,
            VulkanRenderPassAccessor self
    ) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Both the write array and each buffer info are allocated on this stack frame, so they
            // stay valid until the push call and are released when the try block ends.
            VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(dynamicCount, stack);

            for (int d = 0; d < dynamicCount; d++) {
                int bindingIndex = dynamicBindings[d];
                VulkanBindGroupLayout.Entry entry = entries.get(bindingIndex);
                // The layout entry's index is used as the Vulkan binding number, and its name is
                // used to look up the slice.
                GpuBufferSlice bufferSlice = this.uniforms.get(entry.name());

                // A missing uniform falls back to a full descriptor push.
                if (bufferSlice == null) {
                    // The return leaves the method before the reset at the end, so the flag stays
                    // as the full push leaves it.
                    this.anyDescriptorDirty = true;
                    self.selvilin$invokePushDescriptors();
                    return;
                }

                VkDescriptorBufferInfo.Buffer bufferInfo = VkDescriptorBufferInfo.calloc(1, stack);
                // The cast requires the slice's buffer to be a VulkanGpuBuffer; any other type
                // throws ClassCastException.
                bufferInfo.buffer(((VulkanGpuBuffer) bufferSlice.buffer()).vkBuffer());
                bufferInfo.offset(bufferSlice.offset());
                bufferInfo.range(bufferSlice.length());

                writes.get(d)
                        .sType$Default()
                        .dstBinding(bindingIndex)
                        .dstArrayElement(0)
                        .descriptorCount(1)
                        .descriptorType(VK12.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                        .pBufferInfo(bufferInfo);
            }

            VkCommandBuffer cmdBuf = self.selvilin$invokeSecondaryCommandBuffer();
            // Resets position and limit so that exactly the dynamicCount filled writes are
            // submitted.
            writes.position(0).limit(dynamicCount);
            // Pushes into set 0 of the pipeline layout at the graphics bind point; bindings not
            // written here keep their earlier pushed values.
            KHRPushDescriptor.vkCmdPushDescriptorSetKHR(cmdBuf, VK12.VK_PIPELINE_BIND_POINT_GRAPHICS, currentPipeline.pipelineLayout(), 0, writes);
        }
        // The dirty flag is cleared after a successful selective push.
        this.anyDescriptorDirty = false;
    }

    @Unique
    private <T> void selvilin$vanillaDrawMultipleIndexed(
            Collection<RenderPass.Draw<T>> draws,
            @Nullable GpuBuffer defaultIndexBuffer,
            VertexFormat.@Nullable IndexType defaultIndexType,
            T userData
    ) {
        // Binds the index and vertex buffers again and draws once for every entry in the batch.
        for (RenderPass.Draw<T> draw : draws) {
            BiConsumer<T, RenderPass.UniformUploader> uniformUploader = draw.uniformUploaderConsumer();
            if (uniformUploader != null) {
                uniformUploader.accept(
                        userData,
                        (name, value) -> this.setUniform(name, value)
                );
            }

            assert draw.indexBuffer() != null || defaultIndexBuffer != null;
            assert draw.indexType() != null || defaultIndexType != null;

            this.setIndexBuffer(
                    draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer,
                    draw.indexType() != null ? draw.indexType() : defaultIndexType
            );
            this.setVertexBuffer(0, draw.vertexBuffer());
            this.drawIndexed(draw.baseVertex(), draw.firstIndex(), draw.indexCount(), 1);
        }
    }
}
