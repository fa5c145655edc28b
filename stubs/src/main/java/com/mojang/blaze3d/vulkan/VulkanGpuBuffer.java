// Stand-in for the game's Vulkan buffer: a real VkBuffer on the backend device, allocated through VMA in host memory
// that stays mapped, so writes land in it and map() reads it back.
package com.mojang.blaze3d.vulkan;

import static com.mojang.blaze3d.systems.GpuDeviceBackend.check;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.util.vma.Vma.*;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDeviceBackend;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;

public class VulkanGpuBuffer extends GpuBuffer {
    private final GpuDeviceBackend backend;
    private final long buffer;
    private final long allocation;
    private final long address;

    public VulkanGpuBuffer(GpuDeviceBackend backend, String name, long size, int vkUsage) {
        super(name, size);
        this.backend = backend;
        try (MemoryStack stack = stackPush()) {
            LongBuffer buffer = stack.mallocLong(1);
            PointerBuffer allocation = stack.mallocPointer(1);
            VmaAllocationInfo info = VmaAllocationInfo.calloc(stack);
            check(vmaCreateBuffer(backend.allocator, VkBufferCreateInfo.calloc(stack).sType$Default().size(Math.max(size, 1L)).usage(vkUsage),
                VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_AUTO)
                    .flags(VMA_ALLOCATION_CREATE_HOST_ACCESS_RANDOM_BIT | VMA_ALLOCATION_CREATE_MAPPED_BIT),
                buffer, allocation, info));
            this.buffer = buffer.get(0);
            this.allocation = allocation.get(0);
            this.address = info.pMappedData();
        }
        backend.buffers.add(this);
    }

    public long vkBuffer() {
        return this.buffer;
    }

    public MappedView map(long offset, long length) {
        return new MappedView(MemoryUtil.memByteBuffer(this.address + offset, (int) length));
    }

    @Override
    public void close() {
        if (!this.closed) {
            this.closed = true;
            this.backend.buffers.remove(this);
            vmaDestroyBuffer(this.backend.allocator, this.buffer, this.allocation);
        }
    }
}
