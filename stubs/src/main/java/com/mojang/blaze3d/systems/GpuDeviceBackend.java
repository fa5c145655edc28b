// Stand-in for the game's device backend: a real Vulkan device (Debian's lavapipe) with the push-descriptor extension
// and a VMA allocator, which the program's own LWJGL calls reach. Made with the GpuDevice and destroyed, with the
// buffers still alive, when it closes, so the host can start again in the same JVM.
package com.mojang.blaze3d.systems;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.util.vma.Vma.vmaCreateAllocator;
import static org.lwjgl.util.vma.Vma.vmaDestroyAllocator;
import static org.lwjgl.vulkan.KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR;
import static org.lwjgl.vulkan.KHRPushDescriptor.VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME;
import static org.lwjgl.vulkan.VK12.*;

import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import java.nio.LongBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;

public final class GpuDeviceBackend {
    private final VkInstance instance;
    public final VkDevice device;
    public final long allocator;
    final String deviceName;
    final CommandEncoderBackend commands;
    public final Set<VulkanGpuBuffer> buffers = new HashSet<>();

    GpuDeviceBackend() {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer handle = stack.mallocPointer(1);
            VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default()
                .pApplicationInfo(VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK_API_VERSION_1_2));
            check(vkCreateInstance(instanceInfo, null, handle));
            VkInstance vkInstance = this.instance = new VkInstance(handle.get(0), instanceInfo);
            // The first device will do; VK_INCOMPLETE only says there were more.
            check(vkEnumeratePhysicalDevices(vkInstance, stack.ints(1), handle));
            VkPhysicalDevice physicalDevice = new VkPhysicalDevice(handle.get(0), vkInstance);
            VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
            vkGetPhysicalDeviceProperties(physicalDevice, properties);
            this.deviceName = properties.deviceNameString();

            VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
                .pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default().pQueuePriorities(stack.floats(1.0F)))
                .ppEnabledExtensionNames(stack.pointers(stack.UTF8(VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME)));
            check(vkCreateDevice(physicalDevice, deviceInfo, null, handle));
            this.device = new VkDevice(handle.get(0), physicalDevice, deviceInfo, VK_API_VERSION_1_2);

            check(vmaCreateAllocator(VmaAllocatorCreateInfo.calloc(stack)
                .instance(vkInstance).physicalDevice(physicalDevice).device(this.device)
                .pVulkanFunctions(VmaVulkanFunctions.calloc(stack).set(vkInstance, this.device))
                .vulkanApiVersion(VK_API_VERSION_1_2), handle));
            this.allocator = handle.get(0);
            this.commands = new CommandEncoderBackend(this.device);
        }
    }

    void close() {
        List.copyOf(this.buffers).forEach(VulkanGpuBuffer::close);
        this.commands.close();
        vmaDestroyAllocator(this.allocator);
        vkDestroyDevice(this.device, null);
        vkDestroyInstance(this.instance, null);
    }

    public static void check(int result) {
        if (result < 0) {
            throw new IllegalStateException("Vulkan call failed: " + result);
        }
    }

    /** A push-descriptor set layout whose binding i is entry i, and a pipeline layout of that one set. */
    long[] createLayouts(List<VulkanBindGroupLayout.Entry> entries) {
        try (MemoryStack stack = stackPush()) {
            VkDescriptorSetLayoutBinding.Buffer bindings = VkDescriptorSetLayoutBinding.calloc(entries.size(), stack);
            for (int i = 0; i < entries.size(); i++) {
                bindings.get(i).binding(i).descriptorCount(1).stageFlags(VK_SHADER_STAGE_ALL_GRAPHICS)
                    .descriptorType(entries.get(i).type() == VulkanBindGroupLayout.VulkanBindGroupEntryType.UNIFORM_BUFFER
                        ? VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER : VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
            }
            LongBuffer setLayout = stack.mallocLong(1);
            check(vkCreateDescriptorSetLayout(this.device, VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default()
                .flags(VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR).pBindings(bindings), null, setLayout));
            LongBuffer pipelineLayout = stack.mallocLong(1);
            check(vkCreatePipelineLayout(this.device, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default()
                .pSetLayouts(setLayout), null, pipelineLayout));
            return new long[] {setLayout.get(0), pipelineLayout.get(0)};
        }
    }

    void destroyLayouts(long setLayout, long pipelineLayout) {
        vkDestroyPipelineLayout(this.device, pipelineLayout, null);
        vkDestroyDescriptorSetLayout(this.device, setLayout, null);
    }
}
