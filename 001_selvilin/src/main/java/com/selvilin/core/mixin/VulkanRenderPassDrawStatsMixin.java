/*
 * Intercepts VulkanRenderPass.drawMultipleIndexed to count draws and, when it can, to replace the
 * per-draw full descriptor push with cheaper submission. Draw lists with fewer than two draws, no
 * dynamic uniforms, a missing or invalid pipeline, invalid buffers or no resolvable dynamic
 * bindings return without cancelling, so the vanilla method runs and is counted as vanilla draws.
 * Selvilin shadow terrain pipelines whose only dynamic uniform is ChunkSection are turned into
 * indexed-indirect command batches, drawn with one indirect call or replayed one draw at a time.
 * Every other accepted list is drawn with one full descriptor push followed by pushes of only the
 * dynamic bindings. Each path reports an estimated descriptor-push count to CoreStats.
 */
package com.selvilin.core.mixin;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;
import com.selvilin.core.backend.VulkanCapabilities;
import com.selvilin.core.render.DynamicUniformBindingCache;
import com.selvilin.core.render.IndirectCommandBuffer;
import com.selvilin.core.render.PreparedTerrainDraw;
import com.selvilin.core.render.TerrainBatchBuilder;
import com.selvilin.core.render.TerrainBatchKey;
import com.selvilin.core.render.TerrainDrawBatch;
import com.selvilin.core.render.TerrainLayer;
import com.selvilin.core.render.TerrainRegionManager;
import com.selvilin.core.render.TerrainSectionInstanceData;
import com.selvilin.core.stats.CoreStats;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shadow members alias the render pass's own fields and methods, so calls such as setUniform or
 * drawIndexed go through vanilla state tracking, while the accessor cast reaches the secondary
 * command buffer and the full descriptor push.
 */
@Mixin(VulkanRenderPass.class)
public class VulkanRenderPassDrawStatsMixin {
    @Unique
    private static final int SELVILIN_FALLBACK_FULL_DESCRIPTOR_PUSH_COUNT = 6;

    @Shadow protected @Nullable VulkanRenderPipeline pipeline;
    /**
     * Name-to-slice map filled by setUniform; the dynamic push and the terrain metadata recording
     * both read the values current for the draw being issued.
     */
    @Shadow protected HashMap<String, GpuBufferSlice> uniforms;
    /**
     * Set true before a forced full push and cleared after a dynamic-only push.
     */
    @Shadow private boolean anyDescriptorDirty;
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VulkanCommandEncoder encoder;
    @Shadow public native void setUniform(String name, GpuBufferSlice slice);
    @Shadow public native void setVertexBuffer(int slot, GpuBufferSlice buffer);
    @Shadow public native void setIndexBuffer(GpuBuffer buffer, IndexType indexType);
    @Shadow public native void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int baseInstance);

    @Inject(method = "drawMultipleIndexed", at = @At("HEAD"), cancellable = true)
    private <T> void selvilin$recordDrawMultipleIndexed(Collection<RenderPass.Draw<T>> draws, GpuBuffer defaultIndexBuffer, IndexType defaultIndexType, Collection<String> dynamicUniforms, T uniformArgument, CallbackInfo ci) {
        int drawCount = draws.size();
        // Computed before any check so every fallback can report drawCount times this estimate,
        // e.g. 10 draws on a 6-entry layout count as 60 pushes.
        int fullDescriptorPushEstimate = selvilin$fullDescriptorPushCount(this.pipeline);
        // These two reasons are only statistics; a list can record both, and the guard below makes
        // the actual decision.
        if (drawCount < 2) {
            CoreStats.recordFallback(CoreStats.FallbackReason.SMALL_BATCH);
        }
        if (dynamicUniforms.isEmpty()) {
            CoreStats.recordFallback(CoreStats.FallbackReason.NO_DYNAMIC_UNIFORMS);
        }

        if (!selvilin$canUsePartialDescriptorPush(drawCount, dynamicUniforms)) {
            CoreStats.recordVanillaDraws(drawCount, drawCount * fullDescriptorPushEstimate);
            // Returning without ci.cancel() lets the vanilla drawMultipleIndexed run unchanged.
            return;
        }

        // Read once into a local so the null and validity check and every later use see the same
        // pipeline.
        VulkanRenderPipeline currentPipeline = this.pipeline;
        if (currentPipeline == null || !currentPipeline.isValid()) {
            CoreStats.recordFallback(CoreStats.FallbackReason.MISSING_PIPELINE);
            CoreStats.recordVanillaDraws(drawCount, drawCount * fullDescriptorPushEstimate);
            return;
        }
        if (!selvilin$hasValidDrawBuffers(draws, defaultIndexBuffer, defaultIndexType)) {
            CoreStats.recordFallback(CoreStats.FallbackReason.INVALID_DRAW);
            CoreStats.recordVanillaDraws(drawCount, drawCount * fullDescriptorPushEstimate);
            return;
        }

        VulkanBindGroupLayout layout = currentPipeline.layout();
        List<VulkanBindGroupLayout.Entry> entries = layout.entries();
        // Maps the dynamic uniform names onto binding indices of the layout; an empty result means
        // none of the names matched an entry.
        int[] dynamicBindings = DynamicUniformBindingCache.resolve(layout, entries, dynamicUniforms);
        if (dynamicBindings.length == 0) {
            CoreStats.recordFallback(CoreStats.FallbackReason.NO_DYNAMIC_UNIFORMS);
            CoreStats.recordVanillaDraws(drawCount, drawCount * fullDescriptorPushEstimate);
            return;
        }

        // The batch path is limited to Selvilin shadow terrain pipelines where ChunkSection is the
        // sole per-draw uniform, since each draw's section is then carried as an instance index.
        if (selvilin$isTerrainInstancePipeline(currentPipeline.info()) && selvilin$isSingleChunkSectionDynamicUniform(dynamicUniforms)) {
            CoreStats.recordTerrainBatchCandidate();
            // Non-null only for the receiver solid and cutout pipelines; depth pipelines and other
            // receivers take the single-batch builder instead.
            TerrainLayer terrainLayer = selvilin$terrainRegionLayer(currentPipeline.info());
            List<TerrainDrawBatch> batches = selvilin$buildTerrainBatches(draws, defaultIndexBuffer, defaultIndexType, uniformArgument, terrainLayer);
            // Null means some draw failed a batch check; control then drops through to the
            // partial-push path below rather than to vanilla.
            if (batches != null) {
                int submittedBatches = 0;
                try {
                    for (TerrainDrawBatch batch : batches) {
                        // Batches with no commands are skipped and not counted as submitted.
                        if (batch.drawCount > 0) {
                            selvilin$drawTerrainBatch(batch);
                            submittedBatches++;
                            if (terrainLayer != null) {
                                TerrainRegionManager.recordSubmittedRegionBatch();
                            }
                        }
                    }
                } finally {
                    for (TerrainDrawBatch batch : batches) {
                        batch.close();
                    }
                }
                // Estimate: one full push per submitted batch, e.g. 2 batches on a 6-entry layout
                // count as 12 regardless of how many draws they hold.
                CoreStats.recordOptimizedDraws(drawCount, submittedBatches * fullDescriptorPushEstimate);
                ci.cancel();
                return;
            }
        }

        selvilin$drawWithPartialDescriptorPushes(draws, defaultIndexBuffer, defaultIndexType, uniformArgument, currentPipeline, entries, dynamicBindings);
        // Estimate: the first draw pushes everything, each later draw only its dynamic bindings,
        // e.g. 10 draws, 6 entries and 1 dynamic binding give 6 + 9 × 1 = 15.
        CoreStats.recordOptimizedDraws(drawCount, fullDescriptorPushEstimate + (drawCount - 1) * dynamicBindings.length);
        ci.cancel();
    }

    @Unique
    private static boolean selvilin$canUsePartialDescriptorPush(int drawCount, Collection<String> dynamicUniforms) {
        // Mirrors the two statistics checks at the top of the inject; both must pass before any
        // replacement path is tried.
        return drawCount >= 2 && !dynamicUniforms.isEmpty();
    }

    @Unique
    private static boolean selvilin$isSingleChunkSectionDynamicUniform(Collection<String> dynamicUniforms) {
        // Exact match: a list naming ChunkSection plus any other uniform is refused.
        return dynamicUniforms.size() == 1 && dynamicUniforms.contains("ChunkSection");
    }

    @Unique
    private static int selvilin$fullDescriptorPushCount(@Nullable VulkanRenderPipeline pipeline) {
        if (pipeline == null || !pipeline.isValid()) {
            return SELVILIN_FALLBACK_FULL_DESCRIPTOR_PUSH_COUNT;
        }
        // The layout's entry count stands for the number of descriptor writes in one full push.
        return pipeline.layout().entries().size();
    }

    @Unique
    private static <T> boolean selvilin$hasValidDrawBuffers(Collection<RenderPass.Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer, @Nullable IndexType defaultIndexType) {
        for (RenderPass.Draw<T> draw : draws) {
            // A draw may omit its own index buffer or type only when the matching default is
            // present; a non-positive index count also rejects the whole list.
            if (draw.vertexBuffer() == null || (draw.indexBuffer() == null && defaultIndexBuffer == null) || (draw.indexType() == null && defaultIndexType == null) || draw.indexCount() <= 0) {
                return false;
            }
        }
        return true;
    }

    @Unique
    private <T> void selvilin$drawWithPartialDescriptorPushes(Collection<RenderPass.Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer, @Nullable IndexType defaultIndexType, T uniformArgument, VulkanRenderPipeline currentPipeline, List<VulkanBindGroupLayout.Entry> entries, int[] dynamicBindings) {
        // Cast through Object, because the mixin class itself does not implement the accessor at
        // compile time.
        VulkanRenderPassAccessor self = (VulkanRenderPassAccessor) (Object) this;
        GpuBuffer lastVertexBuffer = null;
        GpuBuffer lastIndexBuffer = null;
        IndexType lastIndexType = null;
        boolean firstDraw = true;

        // Descriptor structs live on the LWJGL thread stack and are valid only inside this try
        // block, so every push that uses them must happen within the loop.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkWriteDescriptorSet.Buffer dynamicWrites = VkWriteDescriptorSet.calloc(dynamicBindings.length, stack);
            VkDescriptorBufferInfo.Buffer dynamicBufferInfos = VkDescriptorBufferInfo.calloc(dynamicBindings.length, stack);
            // The write structs are filled once; only the buffer infos change per draw.
            selvilin$prepareDynamicDescriptorWrites(dynamicBindings, dynamicWrites, dynamicBufferInfos);

            for (RenderPass.Draw<T> draw : draws) {
                BiConsumer<T, RenderPass.UniformUploader> uniformUploader = draw.uniformUploaderConsumer();
                if (uniformUploader != null) {
                    // The uploader writes uniforms through setUniform into the uniforms map, which
                    // must happen before the dynamic push reads that map below.
                    uniformUploader.accept(uniformArgument, this::setUniform);
                }

                GpuBuffer indexBuffer = draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer;
                IndexType indexType = draw.indexType() != null ? draw.indexType() : defaultIndexType;
                // Uses the resolved index buffer and type, so the recorded draw matches what is
                // bound.
                selvilin$recordTerrainDrawMetadata(currentPipeline, draw, indexBuffer, indexType);

                // The first draw goes through vanilla drawIndexed so the pipeline, buffers and
                // full descriptor set are all established once.
                if (firstDraw) {
                    this.setIndexBuffer(indexBuffer, indexType);
                    this.setVertexBuffer(0, draw.vertexBuffer().slice());
                    this.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
                    lastVertexBuffer = draw.vertexBuffer();
                    lastIndexBuffer = indexBuffer;
                    lastIndexType = indexType;
                    firstDraw = false;
                    continue;
                }

                // Buffers are compared by reference and rebound only when they change.
                if (draw.vertexBuffer() != lastVertexBuffer) {
                    this.setVertexBuffer(0, draw.vertexBuffer().slice());
                    lastVertexBuffer = draw.vertexBuffer();
                }

                if (indexBuffer != lastIndexBuffer || indexType != lastIndexType) {
                    this.setIndexBuffer(indexBuffer, indexType);
                    lastIndexBuffer = indexBuffer;
                    lastIndexType = indexType;
                }

                // On failure the helper has already forced a full push, so vanilla drawIndexed is
                // used; on success the draw is written directly to the secondary command buffer so
                // vanilla does not push the whole set again.
                if (!selvilin$pushDynamicDescriptorsOnly(currentPipeline, entries, dynamicBindings, dynamicWrites, dynamicBufferInfos, self)) {
                    this.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
                } else {
                    VK12.vkCmdDrawIndexed(self.selvilin$secondaryCommandBuffer(), draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
                }
            }
        }
    }

    /**
     * Without a region layer, all draws must share one vertex buffer, index buffer and index type,
     * and they become one batch that binds the first draw's ChunkSection slice and distinguishes
     * sections by firstInstance.
     */
    @Unique
    private <T> @Nullable List<TerrainDrawBatch> selvilin$buildTerrainBatches(Collection<RenderPass.Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer, @Nullable IndexType defaultIndexType, T uniformArgument, @Nullable TerrainLayer terrainLayer) {
        if (terrainLayer != null) {
            return selvilin$buildRegionTerrainBatches(draws, defaultIndexBuffer, defaultIndexType, uniformArgument, terrainLayer);
        }

        // Sized for exactly one command per draw, e.g. 8 draws need 8 ×
        // DRAW_INDEXED_INDIRECT_STRIDE bytes.
        ByteBuffer commands = IndirectCommandBuffer.scratchCommands(draws.size() * IndirectCommandBuffer.DRAW_INDEXED_INDIRECT_STRIDE);
        GpuBuffer commonVertexBuffer = null;
        GpuBuffer commonIndexBuffer = null;
        IndexType commonIndexType = null;
        GpuBufferSlice firstChunkSectionSlice = null;
        int commandCount = 0;

        for (RenderPass.Draw<T> draw : draws) {
            GpuBuffer indexBuffer = draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer;
            IndexType indexType = draw.indexType() != null ? draw.indexType() : defaultIndexType;
            GpuBuffer vertexBuffer = draw.vertexBuffer();
            if (indexBuffer == null || indexType == null || vertexBuffer == null || draw.indexCount() <= 0) {
                CoreStats.recordFallback(CoreStats.FallbackReason.INVALID_DRAW);
                return null;
            }

            if (commonVertexBuffer == null) {
                commonVertexBuffer = vertexBuffer;
                commonIndexBuffer = indexBuffer;
                commonIndexType = indexType;
            } else if (commonVertexBuffer != vertexBuffer || commonIndexBuffer != indexBuffer || commonIndexType != indexType) {
                CoreStats.recordFallback(CoreStats.FallbackReason.MIXED_TERRAIN_BUFFERS);
                return null;
            }

            GpuBufferSlice chunkSectionSlice = selvilin$captureChunkSectionSlice(draw, uniformArgument);
            if (chunkSectionSlice == null) {
                CoreStats.recordFallback(CoreStats.FallbackReason.MISSING_CHUNK_SECTION);
                return null;
            }
            TerrainSectionInstanceData.SectionInstance instance = TerrainSectionInstanceData.get(chunkSectionSlice);
            if (instance == null) {
                CoreStats.recordFallback(CoreStats.FallbackReason.MISSING_CHUNK_SECTION);
                return null;
            }
            // Sections still fading in, below 0.999 visibility, refuse the batch, so every batched
            // section is fully visible.
            if (instance.visibility() < 0.999F) {
                CoreStats.recordFallback(CoreStats.FallbackReason.FADING_CHUNK);
                return null;
            }
            if (firstChunkSectionSlice == null) {
                firstChunkSectionSlice = chunkSectionSlice;
            }

            // The section's encoded instance rides in firstInstance, letting the shader find its
            // section data without a per-draw uniform.
            selvilin$writeIndexedIndirectCommand(commands, draw.indexCount(), draw.firstIndex(), draw.baseVertex(), instance.encodedInstance());
            commandCount++;
        }

        if (commandCount == 0 || firstChunkSectionSlice == null) {
            CoreStats.recordFallback(CoreStats.FallbackReason.EMPTY_TERRAIN_BATCH);
            return null;
        }

        // Flipping sets limit to the bytes written and position to zero, which the batch and its
        // upload expect.
        commands.flip();
        return Collections.singletonList(new TerrainDrawBatch(commonVertexBuffer, commonIndexBuffer, commonIndexType, firstChunkSectionSlice, commands, commandCount));
    }

    /**
     * Groups draws by their resolved buffers. A first pass validates every draw and counts
     * commands per key, then exactly sized native buffers are allocated, and a second pass writes
     * the commands in draw order.
     */
    @Unique
    private <T> @Nullable List<TerrainDrawBatch> selvilin$buildRegionTerrainBatches(Collection<RenderPass.Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer, @Nullable IndexType defaultIndexType, T uniformArgument, TerrainLayer terrainLayer) {
        List<PreparedTerrainDraw> preparedDraws = new ArrayList<>(draws.size());
        Map<TerrainBatchKey, TerrainBatchBuilder> builders = new LinkedHashMap<>();
        // Deferred as closures so no draw reaches the region manager unless the whole list passes.
        List<Runnable> regionRecords = new ArrayList<>(draws.size());

        for (RenderPass.Draw<T> draw : draws) {
            GpuBuffer indexBuffer = draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer;
            IndexType indexType = draw.indexType() != null ? draw.indexType() : defaultIndexType;
            GpuBuffer vertexBuffer = draw.vertexBuffer();
            if (indexBuffer == null || indexType == null || vertexBuffer == null || draw.indexCount() <= 0) {
                CoreStats.recordFallback(CoreStats.FallbackReason.INVALID_DRAW);
                return null;
            }

            GpuBufferSlice chunkSectionSlice = selvilin$captureChunkSectionSlice(draw, uniformArgument);
            if (chunkSectionSlice == null) {
                CoreStats.recordFallback(CoreStats.FallbackReason.MISSING_CHUNK_SECTION);
                return null;
            }
            TerrainSectionInstanceData.SectionInstance instance = TerrainSectionInstanceData.get(chunkSectionSlice);
            if (instance == null) {
                CoreStats.recordFallback(CoreStats.FallbackReason.MISSING_CHUNK_SECTION);
                return null;
            }
            if (instance.visibility() < 0.999F) {
                CoreStats.recordFallback(CoreStats.FallbackReason.FADING_CHUNK);
                return null;
            }

            // The region manager records the draw only once every draw has passed the checks
            // above: a later refusal falls back to per-draw pushes, which record the draws
            // themselves.
            regionRecords.add(() -> TerrainRegionManager.recordDraw(
                terrainLayer,
                instance,
                vertexBuffer,
                indexBuffer,
                indexType,
                draw.indexCount(),
                draw.firstIndex(),
                draw.baseVertex()
            ));
            // The key uses the same resolved buffers that recordDraw records. The LinkedHashMap
            // keeps batches in order of each key's first draw.
            TerrainBatchKey key = new TerrainBatchKey(vertexBuffer, indexBuffer, indexType);
            // A builder keeps the ChunkSection slice of the first draw with its key; later draws
            // in the same batch are told apart only by their encoded instance.
            TerrainBatchBuilder builder = builders.computeIfAbsent(key, ignored -> new TerrainBatchBuilder(chunkSectionSlice));
            builder.commandCount++;
            preparedDraws.add(new PreparedTerrainDraw(key, instance.encodedInstance(), draw.indexCount(), draw.firstIndex(), draw.baseVertex()));
        }
        regionRecords.forEach(Runnable::run);
        // Counts every command, not batches, e.g. 7 draws in 2 batches report 7.
        TerrainRegionManager.recordSubmittedCommands(preparedDraws.size());

        if (preparedDraws.isEmpty()) {
            // An empty list, unlike null, still lets the caller cancel vanilla with zero batches
            // submitted.
            return Collections.emptyList();
        }

        for (TerrainBatchBuilder builder : builders.values()) {
            // Exact size per key, e.g. a key with 3 draws gets 3 × DRAW_INDEXED_INDIRECT_STRIDE
            // bytes, so the second pass fills each buffer exactly.
            builder.commands = MemoryUtil.memAlloc(builder.commandCount * IndirectCommandBuffer.DRAW_INDEXED_INDIRECT_STRIDE);
        }

        for (PreparedTerrainDraw preparedDraw : preparedDraws) {
            TerrainBatchBuilder builder = builders.get(preparedDraw.key());
            selvilin$writeIndexedIndirectCommand(builder.commands, preparedDraw.indexCount(), preparedDraw.firstIndex(), preparedDraw.baseVertex(), preparedDraw.encodedInstance());
        }

        List<TerrainDrawBatch> batches = new ArrayList<>(builders.size());
        try {
            for (Map.Entry<TerrainBatchKey, TerrainBatchBuilder> entry : builders.entrySet()) {
                TerrainBatchKey key = entry.getKey();
                TerrainBatchBuilder builder = entry.getValue();
                builder.commands.flip();
                // The new batch takes the native buffer, and nulling the builder's reference keeps
                // the finally block below from freeing it.
                batches.add(new TerrainDrawBatch(key.vertexBuffer(), key.indexBuffer(), key.indexType(), builder.firstChunkSectionSlice, builder.commands, builder.commandCount, true));
                builder.commands = null;
            }
            return batches;
        } finally {
            // Frees only buffers not yet handed to a batch, which happens when constructing a
            // batch throws part way through the loop.
            for (TerrainBatchBuilder builder : builders.values()) {
                if (builder.commands != null) {
                    MemoryUtil.memFree(builder.commands);
                }
            }
        }
    }

    @Unique
    private <T> @Nullable GpuBufferSlice selvilin$captureChunkSectionSlice(RenderPass.Draw<T> draw, T uniformArgument) {
        BiConsumer<T, RenderPass.UniformUploader> uniformUploader = draw.uniformUploaderConsumer();
        if (uniformUploader == null) {
            return null;
        }

        // One-element arrays give the lambda mutable slots, since captured locals must be
        // effectively final.
        GpuBufferSlice[] result = new GpuBufferSlice[1];
        boolean[] invalid = new boolean[1];
        uniformUploader.accept(uniformArgument, (name, slice) -> {
            if ("ChunkSection".equals(name)) {
                result[0] = slice;
            } else {
                invalid[0] = true;
            }
        });
        return invalid[0] ? null : result[0];
    }

    @Unique
    private void selvilin$drawTerrainBatch(TerrainDrawBatch batch) {
        this.setUniform("ChunkSection", batch.chunkSectionSlice);
        this.setIndexBuffer(batch.indexBuffer, batch.indexType);
        this.setVertexBuffer(0, batch.vertexBuffer.slice());

        VulkanRenderPassAccessor self = (VulkanRenderPassAccessor) (Object) this;
        self.selvilin$pushDescriptors();
        boolean useIndirect = batch.drawCount >= 2 && VulkanCapabilities.canUseIndexedMultiDrawIndirect();
        CoreStats.recordTerrainBatch(batch.drawCount, useIndirect);
        VkCommandBuffer commandBuffer = self.selvilin$secondaryCommandBuffer();
        if (useIndirect) {
            // The upload's destroy callback hands buffers to the encoder's queueForDestroy rather
            // than freeing them while the GPU may still use them.
            IndirectCommandBuffer.CommandUpload upload = IndirectCommandBuffer.uploadCached(this.device, batch.commands, this.encoder::queueForDestroy);
            // One call consumes all drawCount commands, spaced DRAW_INDEXED_INDIRECT_STRIDE apart
            // from the upload's offset.
            VK12.vkCmdDrawIndexedIndirect(commandBuffer, upload.slice().vkBuffer(), upload.slice().offset(), batch.drawCount, IndirectCommandBuffer.DRAW_INDEXED_INDIRECT_STRIDE);
            return;
        }

        // Replay the 20-byte indexed indirect commands one by one; offset 4 holds the instance count.
        int offset = 0;
        for (int i = 0; i < batch.drawCount; i++) {
            // Absolute reads leave the buffer's position untouched, so the same commands can be
            // replayed or uploaded again.
            int indexCount = batch.commands.getInt(offset);
            int firstIndex = batch.commands.getInt(offset + 8);
            int baseVertex = batch.commands.getInt(offset + 12);
            int firstInstance = batch.commands.getInt(offset + 16);
            VK12.vkCmdDrawIndexed(commandBuffer, indexCount, 1, firstIndex, baseVertex, firstInstance);
            offset += IndirectCommandBuffer.DRAW_INDEXED_INDIRECT_STRIDE;
        }
    }

    @Unique
    private static void selvilin$writeIndexedIndirectCommand(ByteBuffer commands, int indexCount, int firstIndex, int baseVertex, int firstInstance) {
        commands.putInt(indexCount);
        commands.putInt(1);
        commands.putInt(firstIndex);
        commands.putInt(baseVertex);
        commands.putInt(firstInstance);
    }

    @Unique
    private static void selvilin$prepareDynamicDescriptorWrites(int[] dynamicBindings, VkWriteDescriptorSet.Buffer writes, VkDescriptorBufferInfo.Buffer bufferInfos) {
        for (int i = 0; i < dynamicBindings.length; i++) {
            VkWriteDescriptorSet write = writes.get(i);
            write.sType$Default();
            write.dstBinding(dynamicBindings[i]);
            write.dstArrayElement(0);
            write.descriptorCount(1);
            write.descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER);
            // Narrowing bufferInfos to the one-element window at i makes the pointer stored by
            // pBufferInfo address element i.
            bufferInfos.position(i);
            bufferInfos.limit(i + 1);
            write.pBufferInfo(bufferInfos);
        }
        bufferInfos.position(0);
        bufferInfos.limit(dynamicBindings.length);
        writes.position(0);
        writes.limit(dynamicBindings.length);
    }

    @Unique
    private boolean selvilin$pushDynamicDescriptorsOnly(VulkanRenderPipeline currentPipeline, List<VulkanBindGroupLayout.Entry> entries, int[] dynamicBindings, VkWriteDescriptorSet.Buffer writes, VkDescriptorBufferInfo.Buffer bufferInfos, VulkanRenderPassAccessor self) {
        for (int i = 0; i < dynamicBindings.length; i++) {
            // The binding number indexes the layout's entry list directly, so binding numbers are
            // taken to equal entry positions.
            VulkanBindGroupLayout.Entry entry = entries.get(dynamicBindings[i]);
            GpuBufferSlice bufferSlice = this.uniforms.get(entry.name());
            if (bufferSlice == null) {
                this.anyDescriptorDirty = true;
                self.selvilin$pushDescriptors();
                CoreStats.recordFallback(CoreStats.FallbackReason.INVALID_DRAW);
                return false;
            }

            VkDescriptorBufferInfo bufferInfo = bufferInfos.get(i);
            bufferInfo.buffer(((VulkanGpuBuffer) (Object) bufferSlice.buffer()).vkBuffer());
            bufferInfo.offset(bufferSlice.offset());
            bufferInfo.range(bufferSlice.length());
        }

        writes.position(0);
        writes.limit(dynamicBindings.length);
        // Only dynamicBindings.length writes are pushed; the other bindings keep what the last
        // full push set.
        KHRPushDescriptor.vkCmdPushDescriptorSetKHR(self.selvilin$secondaryCommandBuffer(), VK10.VK_PIPELINE_BIND_POINT_GRAPHICS, currentPipeline.pipelineLayout(), 0, writes);
        this.anyDescriptorDirty = false;
        return true;
    }

    @Unique
    private void selvilin$recordTerrainDrawMetadata(VulkanRenderPipeline currentPipeline, RenderPass.Draw<?> draw, GpuBuffer indexBuffer, IndexType indexType) {
        GpuBufferSlice chunkSectionSlice = this.uniforms.get("ChunkSection");
        if (chunkSectionSlice == null) {
            return;
        }

        TerrainSectionInstanceData.SectionInstance instance = TerrainSectionInstanceData.get(chunkSectionSlice);
        if (instance == null) {
            return;
        }
        if (instance.visibility() < 0.999F) {
            return;
        }

        TerrainLayer layer = selvilin$terrainLayer(currentPipeline);
        if (layer == null) {
            return;
        }
        TerrainRegionManager.recordDraw(
            layer,
            instance,
            draw.vertexBuffer(),
            indexBuffer,
            indexType,
            draw.indexCount(),
            draw.firstIndex(),
            draw.baseVertex()
        );
    }

    @Unique
    private static @Nullable TerrainLayer selvilin$terrainLayer(VulkanRenderPipeline currentPipeline) {
        Identifier location = currentPipeline.info().getLocation();
        if (location == null) {
            return null;
        }
        String path = location.getPath();
        if (!path.contains("rendertype") && !path.contains("terrain")) {
            return null;
        }
        if (path.contains("translucent")) {
            return TerrainLayer.TRANSLUCENT;
        }
        if (path.contains("cutout")) {
            return TerrainLayer.CUTOUT;
        }
        return TerrainLayer.SOLID;
    }

    @Unique
    private static boolean selvilin$isTerrainInstancePipeline(RenderPipeline pipelineInfo) {
        Identifier location = pipelineInfo.getLocation();
        if (location == null) {
            return false;
        }
        String path = location.getPath();
        if (!"selvilin".equals(location.getNamespace())) {
            return false;
        }
        return path.startsWith("pipeline/shadow/terrain_depth_")
            || path.startsWith("pipeline/shadow/terrain_receiver_");
    }

    @Unique
    private static @Nullable TerrainLayer selvilin$terrainRegionLayer(RenderPipeline pipelineInfo) {
        Identifier location = pipelineInfo.getLocation();
        if (location == null) {
            return null;
        }
        String path = location.getPath();
        if (!"selvilin".equals(location.getNamespace())) {
            return null;
        }
        if (path.contains("terrain_receiver_solid")) {
            return TerrainLayer.SOLID;
        }
        if (path.contains("terrain_receiver_cutout")) {
            return TerrainLayer.CUTOUT;
        }
        return null;
    }
}
