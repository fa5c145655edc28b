// Stand-in for Blaze3D's GpuDevice: records what it is asked (buffers and writes, textures, samplers, pipelines,
// passes with their binds and draws) frame by frame, so the last frame can be printed. Buffers, pipeline layouts and
// the command buffers passes record into are real objects on its backend, a Vulkan device (lavapipe).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanConst;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

public class GpuDevice {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final GpuDeviceBackend backend = new GpuDeviceBackend();
    private final String backendName;
    private final Map<RenderPipeline, VulkanRenderPipeline> pipelines = new HashMap<>();
    private List<Object> frame = new ArrayList<>();
    private List<Object> lastFrame = List.of();
    private int lastId;

    public GpuDevice(String backendName) {
        this.backendName = backendName;
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(this.backendName, this.backend.deviceName, 1.0F);
    }

    /** Adds a line (or a pass, printed when the frame is) to the frame being recorded. */
    public void record(Object entry) {
        this.frame.add(entry);
    }

    private String name(Supplier<String> label) {
        return "#" + ++this.lastId + " " + label.get();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        int vkUsage = VulkanConst.bufferUsageToVk(usage);
        GpuBuffer buffer = new VulkanGpuBuffer(this.backend, name(label), size, vkUsage);
        record("buffer " + buffer + " size " + size + " usage " + usage + " vk 0x" + Integer.toHexString(vkUsage));
        return buffer;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = createBuffer(label, usage, data.remaining());
        CommandEncoder encoder = createCommandEncoder();
        encoder.writeToBuffer(buffer.slice(), data);
        encoder.submit();
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        GpuTexture texture = new GpuTexture(name(label), width, height);
        record("texture " + texture + " " + format + " " + width + "x" + height + " usage " + usage);
        return texture;
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuSampler createSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter,
                                    FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        GpuSampler sampler = new GpuSampler(name(() -> minFilter + "/" + magFilter + " " + addressU + "/" + addressV));
        record("sampler " + sampler);
        return sampler;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this, this.backend.commands);
    }

    public GpuQueryPool createTimestampQueryPool(int size) {
        return new GpuQueryPool(size);
    }

    /**
     * The compiled form of a pipeline, made on first use: its shaders are read through the resource manager
     * (selvilin:core/x is assets/selvilin/shaders/core/x.vsh and .fsh); a missing one leaves the pipeline invalid.
     */
    public VulkanRenderPipeline getOrCompilePipeline(RenderPipeline pipeline) {
        return this.pipelines.computeIfAbsent(pipeline, this::compile);
    }

    private VulkanRenderPipeline compile(RenderPipeline pipeline) {
        List<VulkanBindGroupLayout.Entry> entries = new ArrayList<>();
        for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
            entries.addAll(layout.entries());
        }
        VulkanBindGroupLayout layout = new VulkanBindGroupLayout(entries);
        for (Identifier shader : new Identifier[] {
            shaderFile(pipeline.getVertexShader(), ".vsh"), shaderFile(pipeline.getFragmentShader(), ".fsh")}) {
            if (shader == null || Minecraft.getInstance().getResourceManager().readString(shader).isEmpty()) {
                LOGGER.error("Couldn't compile pipeline {}: shader {} is missing", pipeline, shader);
                record("pipeline " + pipeline + " invalid: no shader " + shader);
                return new VulkanRenderPipeline(pipeline, false, layout, 0L, 0L);
            }
        }
        long[] layouts = this.backend.createLayouts(entries);
        record("pipeline " + pipeline + " defines " + pipeline.getShaderDefines() + " bindings "
            + entries.stream().map(VulkanBindGroupLayout.Entry::name).collect(Collectors.joining(",")));
        return new VulkanRenderPipeline(pipeline, true, layout, layouts[0], layouts[1]);
    }

    private static Identifier shaderFile(Identifier shader, String extension) {
        return shader == null ? null
            : Identifier.fromNamespaceAndPath(shader.getNamespace(), "shaders/" + shader.getPath() + extension);
    }

    /** Forgets the compiled pipelines (after a resource reload, or when the host stops). */
    public void clearPipelineCache() {
        this.pipelines.values().forEach(compiled -> this.backend.destroyLayouts(compiled.descriptorSetLayout(), compiled.pipelineLayout()));
        this.pipelines.clear();
    }

    /** Destroys the Vulkan device and what is still alive on it; the host calls this when it stops. */
    public void close() {
        clearPipelineCache();
        this.backend.close();
    }

    public void endFrame() {
        this.lastFrame = this.frame;
        this.frame = new ArrayList<>();
    }

    public String describeLastFrame() {
        return this.lastFrame.stream().map(String::valueOf).collect(Collectors.joining("\n"));
    }

    public record DeviceInfo(String backendName, String deviceName, float timestampPeriod) {
    }
}
