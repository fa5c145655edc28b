/*
 * Allocates persistently mapped, host-visible Vulkan buffers through VMA for indexed indirect draw
 * commands. Each upload returns a CommandSlice holding the buffer handle and a byte offset.
 * Streams of up to 1 MiB are deduplicated in a shared, access-ordered cache keyed by content and
 * device, and each cached stream gets its own buffer. Larger streams are appended to one of four
 * per-frame ring slots. beginFrame must run once per frame before uploads. Buffers that are
 * replaced or evicted go to the caller's garbage queue, and closeAll destroys the rest.
 */
package com.selvilin.core.render;

import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT;
import static org.lwjgl.vulkan.VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT;
import static org.lwjgl.vulkan.VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT;
import static org.lwjgl.vulkan.VK10.VK_SHARING_MODE_EXCLUSIVE;
import static org.lwjgl.vulkan.VK10.VK_SUCCESS;

import com.mojang.blaze3d.vulkan.Destroyable;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.selvilin.core.stats.CoreStats;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;

public final class IndirectCommandBuffer implements Destroyable {
	/**
	 * Size of one VkDrawIndexedIndirectCommand: five 32-bit fields, so 20 bytes between
	 * consecutive commands.
	 */
	public static final int DRAW_INDEXED_INDIRECT_STRIDE = 5 * Integer.BYTES;
	/**
	 * Ring of per-frame upload buffers; a slot is rewound and reused on every fourth beginFrame.
	 */
	private static final int FRAME_BUFFER_COUNT = 4;
	private static final int INITIAL_CAPACITY_BYTES = 1024 * 1024;
	/**
	 * Streams above this size skip the cache and go to the current ring slot.
	 */
	private static final int MAX_SINGLE_CACHED_COMMAND_BYTES = 1024 * 1024;
	/**
	 * Cap on the sum of cached command bytes, not buffer capacities; least recently used entries
	 * are evicted past it.
	 */
	private static final int MAX_CACHED_COMMAND_BYTES = 64 * 1024 * 1024;
	/**
	 * Entries unused for more than this many beginFrame calls are dropped on the next prune.
	 */
	private static final long CACHE_UNUSED_FRAME_LIMIT = 600L;
	private static final FrameBuffer[] FRAME_BUFFERS = new FrameBuffer[FRAME_BUFFER_COUNT];
	/**
	 * Access-ordered: each get moves the entry to the tail, so iteration from the head visits
	 * least recently used entries first.
	 */
	private static final LinkedHashMap<CommandKey, CachedCommands> CACHED_COMMANDS = new LinkedHashMap<>(64, 0.75F, true);
	/**
	 * Each thread gets its own off-heap staging buffer, so callers fill it without locking.
	 */
	private static final ThreadLocal<ScratchCommands> SCRATCH_COMMANDS = ThreadLocal.withInitial(ScratchCommands::new);
	private static int frameIndex;
	/**
	 * Only grows; cache entries compare their last use against it.
	 */
	private static long frameSerial;
	private static int cachedCommandBytes;

	private final VulkanDevice device;
	private final long vkBuffer;
	private final long allocation;
	/**
	 * Address of the mapping made in create, kept until destroy; uploads write straight into the
	 * buffer's memory.
	 */
	private final long mappedPointer;
	private final int capacity;
	/**
	 * Bytes used so far; uploads append here and reset rewinds it to zero.
	 */
	private int writeOffset;

	private IndirectCommandBuffer(VulkanDevice device, long vkBuffer, long allocation, long mappedPointer, int capacity) {
		this.device = device;
		this.vkBuffer = vkBuffer;
		this.allocation = allocation;
		this.mappedPointer = mappedPointer;
		this.capacity = capacity;
	}

	/**
	 * With frameIndex at 3, the next slot is (3 + 1) % 4 = 0, and that slot's buffer is rewound so
	 * its earlier slices get overwritten.
	 */
	public static void beginFrame() {
		frameSerial++;
		frameIndex = (frameIndex + 1) % FRAME_BUFFER_COUNT;
		FrameBuffer frameBuffer = FRAME_BUFFERS[frameIndex];
		if (frameBuffer != null) {
			frameBuffer.buffer.reset();
		}
	}

	/**
	 * The returned buffer is cleared, with its limit at full capacity, which is a power of two and
	 * may exceed requiredBytes; contents are not zeroed.
	 */
	public static ByteBuffer scratchCommands(int requiredBytes) {
		return SCRATCH_COMMANDS.get().buffer(requiredBytes);
	}

	/**
	 * Reads commands from position to limit without moving them. A hit returns the slice stored
	 * for identical bytes, at its first upload's offset. Misses and oversized streams copy the
	 * bytes and report cacheHit as false.
	 */
	public static CommandUpload uploadCached(VulkanDevice device, ByteBuffer commands, Consumer<Destroyable> garbageQueue) {
		int commandBytes = commands.remaining();
		if (commandBytes <= 0) {
			throw new IllegalArgumentException("Cannot upload an empty indirect command buffer");
		}

		if (commandBytes > MAX_SINGLE_CACHED_COMMAND_BYTES) {
			CommandSlice slice = upload(device, commands, garbageQueue);
			return new CommandUpload(slice, false, commandBytes);
		}

		CommandKey key = CommandKey.create(device, commands);
		synchronized (CACHED_COMMANDS) {
			// Drops entries from another device or idle too long before the lookup, so a stale
			// buffer is never returned.
			pruneCachedCommands(device, garbageQueue);
			CachedCommands cached = CACHED_COMMANDS.get(key);
			if (cached != null) {
				cached.lastUsedFrame = frameSerial;
				CoreStats.recordIndirectCacheHit(commandBytes);
				return new CommandUpload(cached.slice, true, commandBytes);
			}

			// Each miss gets its own buffer sized to the next power of two: 1,500 bytes gets a
			// 2,048-byte buffer, while cachedCommandBytes grows by 1,500.
			IndirectCommandBuffer cachedBuffer = create(device, nextPowerOfTwo(commandBytes));
			CommandSlice slice = cachedBuffer.upload(commands.duplicate());
			CACHED_COMMANDS.put(key, new CachedCommands(cachedBuffer, slice, commandBytes, frameSerial));
			cachedCommandBytes += commandBytes;
			CoreStats.recordIndirectCacheMiss(commandBytes);
			// The second prune enforces the 64 MiB total after the insert. The new entry sits at
			// the tail and is at most 1 MiB, so it survives while older entries are evicted from
			// the head.
			pruneCachedCommands(device, garbageQueue);
			return new CommandUpload(slice, false, commandBytes);
		}
	}

	public static CacheStats cacheStats() {
		synchronized (CACHED_COMMANDS) {
			return new CacheStats(CACHED_COMMANDS.size(), cachedCommandBytes);
		}
	}

	/**
	 * Destroys buffers directly, not through a garbage queue. Only the calling thread's scratch
	 * buffer is freed, since ThreadLocal reaches just that thread's instance.
	 */
	public static void closeAll() {
		SCRATCH_COMMANDS.get().close();
		SCRATCH_COMMANDS.remove();

		for (int i = 0; i < FRAME_BUFFERS.length; i++) {
			FrameBuffer frameBuffer = FRAME_BUFFERS[i];
			if (frameBuffer != null) {
				frameBuffer.buffer.destroy();
				FRAME_BUFFERS[i] = null;
			}
		}
		synchronized (CACHED_COMMANDS) {
			for (CachedCommands cached : CACHED_COMMANDS.values()) {
				cached.buffer.destroy();
			}
			CACHED_COMMANDS.clear();
			cachedCommandBytes = 0;
		}
	}

	private static CommandSlice upload(VulkanDevice device, ByteBuffer commands, Consumer<Destroyable> garbageQueue) {
		int commandBytes = commands.remaining();
		// The slot and its write offset are shared, so uploads from several threads take turns.
		synchronized (FRAME_BUFFERS) {
			FrameBuffer frameBuffer = ensureFrameBuffer(device, commandBytes, garbageQueue);
			return frameBuffer.buffer.upload(commands);
		}
	}

	/**
	 * Keeps the current slot while its buffer belongs to device and has room; otherwise it queues
	 * the old buffer and allocates a larger one. For a full 1 MiB slot and a 4,000-byte upload,
	 * the new size is max(nextPowerOfTwo(1,052,576), 1 MiB) = 2 MiB.
	 */
	private static FrameBuffer ensureFrameBuffer(VulkanDevice device, int commandBytes, Consumer<Destroyable> garbageQueue) {
		FrameBuffer frameBuffer = FRAME_BUFFERS[frameIndex];
		int requiredCapacity = Math.max(INITIAL_CAPACITY_BYTES, nextPowerOfTwo(commandBytes));
		if (frameBuffer == null || frameBuffer.buffer.device != device || frameBuffer.buffer.remainingBytes() < commandBytes) {
			if (frameBuffer != null) {
				// Slices returned earlier still name the old vkBuffer, so it goes to garbageQueue
				// instead of being destroyed here.
				garbageQueue.accept(frameBuffer.buffer);
			}
			// A device change starts over at the base size instead of growing from the old buffer.
			int capacity = frameBuffer != null && frameBuffer.buffer.device == device
					? Math.max(nextPowerOfTwo(frameBuffer.buffer.capacity + commandBytes), requiredCapacity)
					: requiredCapacity;
			frameBuffer = new FrameBuffer(create(device, capacity));
			FRAME_BUFFERS[frameIndex] = frameBuffer;
		}

		return frameBuffer;
	}

	/**
	 * The caller holds the CACHED_COMMANDS lock. The first pass removes entries for another device
	 * or idle past the limit. The second evicts from the least recently used end until the byte
	 * total is within the cap.
	 */
	private static void pruneCachedCommands(VulkanDevice device, Consumer<Destroyable> garbageQueue) {
		Iterator<Map.Entry<CommandKey, CachedCommands>> iterator = CACHED_COMMANDS.entrySet().iterator();
		while (iterator.hasNext()) {
			CachedCommands cached = iterator.next().getValue();
			if (cached.buffer.device != device || frameSerial - cached.lastUsedFrame > CACHE_UNUSED_FRAME_LIMIT) {
				cachedCommandBytes -= cached.bytes;
				garbageQueue.accept(cached.buffer);
				iterator.remove();
			}
		}

		iterator = CACHED_COMMANDS.entrySet().iterator();
		while (cachedCommandBytes > MAX_CACHED_COMMAND_BYTES && iterator.hasNext()) {
			CachedCommands cached = iterator.next().getValue();
			cachedCommandBytes -= cached.bytes;
			garbageQueue.accept(cached.buffer);
			iterator.remove();
		}
	}

	/**
	 * Memory is host-visible and coherent and stays mapped, so upload copies with memCopy and no
	 * flush. A failed map destroys the new buffer before throwing.
	 */
	private static IndirectCommandBuffer create(VulkanDevice device, int capacity) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkBufferCreateInfo bufferInfo = VkBufferCreateInfo.calloc(stack);
			bufferInfo.sType$Default();
			bufferInfo.size(capacity);
			bufferInfo.usage(VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT);
			bufferInfo.sharingMode(VK_SHARING_MODE_EXCLUSIVE);

			VmaAllocationCreateInfo allocationInfo = VmaAllocationCreateInfo.calloc(stack);
			allocationInfo.usage(Vma.VMA_MEMORY_USAGE_AUTO);
			allocationInfo.requiredFlags(VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
			allocationInfo.flags(Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT);

			LongBuffer bufferPtr = stack.callocLong(1);
			PointerBuffer allocationPtr = stack.callocPointer(1);
			int result = Vma.vmaCreateBuffer(device.vma(), bufferInfo, allocationInfo, bufferPtr, allocationPtr, null);
			if (result != VK_SUCCESS) {
				throw new IllegalStateException("Failed to allocate Selvilin indirect draw buffer: " + result);
			}

			PointerBuffer mapped = stack.callocPointer(1);
			result = Vma.vmaMapMemory(device.vma(), allocationPtr.get(0), mapped);
			if (result != VK_SUCCESS) {
				Vma.vmaDestroyBuffer(device.vma(), bufferPtr.get(0), allocationPtr.get(0));
				throw new IllegalStateException("Failed to map Selvilin indirect draw buffer: " + result);
			}

			return new IndirectCommandBuffer(device, bufferPtr.get(0), allocationPtr.get(0), mapped.get(0), capacity);
		}
	}

	/**
	 * Rounds up to a power of two, treating values below 1 as 1. For 1,000, the value 999 has 10
	 * significant bits, so the result is 1 << 10 = 1,024. From 2^30 up the value is returned
	 * unchanged, since 1 << 31 is negative.
	 */
	private static int nextPowerOfTwo(int value) {
		int bounded = Math.max(1, value);
		if (bounded >= 1 << 30) {
			return bounded;
		}
		return 1 << (32 - Integer.numberOfLeadingZeros(bounded - 1));
	}

	private int remainingBytes() {
		return capacity - writeOffset;
	}

	private void reset() {
		writeOffset = 0;
	}

	/**
	 * There is no bounds check here: room comes from remainingBytes in ensureFrameBuffer, or from
	 * a fresh buffer at least the stream's size. The copy starts at the source's position, and the
	 * slice records the offset it was written at.
	 */
	private CommandSlice upload(ByteBuffer commands) {
		int offset = writeOffset;
		int bytes = commands.remaining();
		MemoryUtil.memCopy(MemoryUtil.memAddress(commands), mappedPointer + offset, bytes);
		writeOffset += bytes;
		return new CommandSlice(vkBuffer, offset);
	}

	@Override
	public void destroy() {
		// Unmaps before freeing, matching the mapping made in create.
		Vma.vmaUnmapMemory(device.vma(), allocation);
		Vma.vmaDestroyBuffer(device.vma(), vkBuffer, allocation);
	}

	public record CommandSlice(long vkBuffer, long offset) {
	}

	public record CommandUpload(CommandSlice slice, boolean cacheHit, int bytes) {
	}

	public record CacheStats(int entries, int bytes) {
	}

	private record FrameBuffer(IndirectCommandBuffer buffer) {
	}

	private static final class CachedCommands {
		private final IndirectCommandBuffer buffer;
		private final CommandSlice slice;
		private final int bytes;
		/**
		 * Set on every hit under the cache lock and compared with frameSerial when pruning.
		 */
		private long lastUsedFrame;

		private CachedCommands(IndirectCommandBuffer buffer, CommandSlice slice, int bytes, long lastUsedFrame) {
			this.buffer = buffer;
			this.slice = slice;
			this.bytes = bytes;
			this.lastUsedFrame = lastUsedFrame;
		}
	}

	private static final class ScratchCommands implements AutoCloseable {
		private ByteBuffer buffer;

		/**
		 * Reallocates only when the buffer is too small, freeing the old memory first:
		 * requiredBytes of 3,000 on a 2,048-byte buffer gives a new 4,096-byte one.
		 */
		private ByteBuffer buffer(int requiredBytes) {
			if (buffer == null || buffer.capacity() < requiredBytes) {
				close();
				buffer = MemoryUtil.memAlloc(nextPowerOfTwo(requiredBytes));
			}

			buffer.clear();
			return buffer;
		}

		@Override
		public void close() {
			if (buffer != null) {
				MemoryUtil.memFree(buffer);
				buffer = null;
			}
		}
	}

	/**
	 * A cached stream is identified by its device, length, 64-bit FNV-1a hash, and first and last
	 * eight bytes.
	 */
	private record CommandKey(VulkanDevice device, int bytes, long hash, long firstBytes, long lastBytes) {
		private static CommandKey create(VulkanDevice device, ByteBuffer commands) {
			int position = commands.position();
			int limit = commands.limit();
			int bytes = limit - position;
			// FNV-1a over the command bytes
			long hash = 0xcbf29ce484222325L;
			for (int i = position; i < limit; i++) {
				hash ^= commands.get(i) & 0xFFL;
				hash *= 0x100000001b3L;
			}

			// Streams shorter than eight bytes are read from position in both reads; a 20-byte
			// stream takes its last eight bytes from position + 12.
			long firstBytes = readKeyBytes(commands, position, Math.min(8, bytes));
			long lastBytes = readKeyBytes(commands, Math.max(position, limit - 8), Math.min(8, bytes));
			return new CommandKey(device, bytes, hash, firstBytes, lastBytes);
		}

		/**
		 * Packs bytes little-endian, so byte i lands in bits i*8 to i*8+7. Absolute gets leave the
		 * buffer's position unchanged.
		 */
		private static long readKeyBytes(ByteBuffer commands, int start, int count) {
			long value = 0L;
			for (int i = 0; i < count; i++) {
				value |= (commands.get(start + i) & 0xFFL) << (i * 8);
			}
			return value;
		}
	}
}
