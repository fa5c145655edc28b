// Stand-in for Minecraft's DynamicUniforms: writes per-draw uniform blocks (here the ChunkSection
// block of each terrain section) into a uniform buffer for the frame and hands back a slice each.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4fc;

public class DynamicUniforms {
    private static final int CHUNK_SECTION_SIZE = 96;

    private final List<GpuBuffer> frameBuffers = new ArrayList<>();

    /**
     * The ChunkSection block, std140: mat4 ModelViewMat at 0, float ChunkVisibility at 64, ivec2
     * TextureSize at 72, ivec3 ChunkPosition at 80; 96 bytes in all.
     */
    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility, int textureAtlasWidth, int textureAtlasHeight) {
        public void write(ByteBuffer buffer) {
            int start = buffer.position();
            this.modelView.get(start, buffer);
            buffer.position(start + 64);
            buffer.putFloat(this.visibility).putInt(0).putInt(this.textureAtlasWidth).putInt(this.textureAtlasHeight);
            buffer.putInt(this.x).putInt(this.y).putInt(this.z).putInt(0);
        }
    }

    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo[] infos) {
        GpuBufferSlice[] slices = new GpuBufferSlice[infos.length];
        if (infos.length == 0) {
            return slices;
        }
        ByteBuffer data = ByteBuffer.allocateDirect(infos.length * CHUNK_SECTION_SIZE).order(ByteOrder.nativeOrder());
        for (int i = 0; i < infos.length; i++) {
            data.position(i * CHUNK_SECTION_SIZE);
            infos[i].write(data);
        }
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Chunk sections", GpuBuffer.USAGE_UNIFORM, data.clear());
        this.frameBuffers.add(buffer);
        for (int i = 0; i < infos.length; i++) {
            slices[i] = buffer.slice((long) i * CHUNK_SECTION_SIZE, CHUNK_SECTION_SIZE);
        }
        return slices;
    }

    /**
     * Frees the frame's buffers once the frame is done.
     */
    public void reset() {
        this.frameBuffers.forEach(GpuBuffer::close);
        this.frameBuffers.clear();
    }
}
