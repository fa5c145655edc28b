// Stand-in for Minecraft's SectionRenderDispatcher: meshes each 16^3 section of the level (block
// models through ModelBlockRenderer, water through FluidRenderer) into one vertex and index buffer
// per layer, and hands out those buffers under its lock.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class SectionRenderDispatcher {
    private final ReentrantLock lock = new ReentrantLock();
    private final ClientLevel level;
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelBlockRenderer = new ModelBlockRenderer();
    private final FluidRenderer fluidRenderer = new FluidRenderer();

    public SectionRenderDispatcher(ClientLevel level, ModelManager modelManager) {
        this.level = level;
        this.modelManager = modelManager;
    }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset, GpuBuffer indexBuffer, long indexBufferOffset) {
    }

    public void lock() {
        this.lock.lock();
    }

    public void unlock() {
        this.lock.unlock();
    }

    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        return mesh.slices.get(layer);
    }

    /**
     * Air has no layer; water is translucent, leaves and plants are cutout, the rest solid.
     */
    static ChunkSectionLayer layerOf(BlockState state) {
        if (state.getBlock() == Blocks.AIR) {
            return null;
        }
        if (!state.getFluidState().isEmpty()) {
            return ChunkSectionLayer.TRANSLUCENT;
        }
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof VegetationBlock ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
    }

    public class RenderSection {
        private final BlockPos origin;
        private SectionMesh mesh;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getRenderOrigin() {
            return this.origin;
        }

        public AABB getBoundingBox() {
            return new AABB(this.origin.getX(), this.origin.getY(), this.origin.getZ(),
                this.origin.getX() + 16, this.origin.getY() + 16, this.origin.getZ() + 16);
        }

        public SectionMesh getSectionMesh() {
            return this.mesh;
        }

        /**
         * Faces against a solid neighbour are left out.
         */
        public void compile() {
            // Meshing runs on the calling thread; Minecraft's dispatcher compiles sections as
            // tasks on worker threads.
            EnumMap<ChunkSectionLayer, MeshBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockPos pos = this.origin.offset(x, y, z);
                        BlockState state = level.getBlockState(pos);
                        ChunkSectionLayer layer = layerOf(state);
                        if (layer == null) {
                            continue;
                        }
                        MeshBuilder builder = builders.computeIfAbsent(layer, l -> new MeshBuilder());
                        if (!state.getFluidState().isEmpty()) {
                            fluidRenderer.tesselate(level, pos, builder, state, state.getFluidState());
                            continue;
                        }
                        // Culling asks only whether the neighbour's layer is solid; Minecraft
                        // compares the faces' occlusion shapes.
                        List<BakedQuad> quads = modelManager.getBlockModel(state).stream()
                            .filter(quad -> quad.cullFace() == null || layerOf(level.getBlockState(
                                pos.offset(quad.cullFace().getX(), quad.cullFace().getY(), quad.cullFace().getZ()))) != ChunkSectionLayer.SOLID)
                            .toList();
                        modelBlockRenderer.tesselateBlock(builder, x, y, z, level, state, pos, quads);
                    }
                }
            }
            SectionMesh compiled = new SectionMesh();
            builders.forEach((layer, builder) -> builder.upload(compiled, layer, this.origin));
            lock();
            try {
                release();
                this.mesh = compiled;
            } finally {
                unlock();
            }
        }

        public void release() {
            if (this.mesh != null) {
                for (RenderSectionBufferSlice slice : this.mesh.slices.values()) {
                    slice.vertexBuffer().close();
                    slice.indexBuffer().close();
                }
                this.mesh = null;
            }
        }
    }

    /**
     * Writes block-format vertices (28 bytes: position, colour, uv, light) and indexes them as quads.
     */
    private static final class MeshBuilder implements BlockQuadOutput, FluidRenderer.Output {
        /**
         * Every quad takes the whole 0..1 texture square by corner instead of its sprite's region
         * of the block atlas.
         */
        private static final float[] CORNER_U = {0.0F, 0.0F, 1.0F, 1.0F};
        private static final float[] CORNER_V = {0.0F, 1.0F, 1.0F, 0.0F};

        private ByteBuffer vertices = ByteBuffer.allocate(28 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        private int vertexCount;

        @Override
        public void put(float originX, float originY, float originZ, BakedQuad quad, QuadInstance quadInstance, int tintColor) {
            for (int i = 0; i < 4; i++) {
                addVertex(originX + quad.position(i).x(), originY + quad.position(i).y(), originZ + quad.position(i).z(),
                    tintColor, CORNER_U[i], CORNER_V[i], quadInstance.getLightCoords(i));
            }
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int packedLight) {
            if (this.vertices.remaining() < 28) {
                this.vertices = ByteBuffer.allocate(this.vertices.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN).put(this.vertices.flip());
            }
            this.vertices.putFloat(x).putFloat(y).putFloat(z).putInt(color).putFloat(u).putFloat(v)
                .putShort((short) packedLight).putShort((short) (packedLight >>> 16));
            this.vertexCount++;
        }

        private void upload(SectionMesh mesh, ChunkSectionLayer layer, BlockPos origin) {
            if (this.vertexCount == 0) {
                return;
            }
            int indexCount = this.vertexCount / 4 * 6;
            ByteBuffer indices = ByteBuffer.allocateDirect(indexCount * 4).order(ByteOrder.nativeOrder());
            // Quads are indexed in the order they were meshed; Minecraft sorts translucent quads
            // by distance from the camera.
            for (int quad = 0; quad < this.vertexCount; quad += 4) {
                indices.putInt(quad).putInt(quad + 1).putInt(quad + 2).putInt(quad + 2).putInt(quad + 3).putInt(quad);
            }
            ByteBuffer data = ByteBuffer.allocateDirect(this.vertices.position()).order(ByteOrder.nativeOrder()).put(this.vertices.flip());
            String label = "Section " + origin.getX() + "," + origin.getY() + "," + origin.getZ() + " " + layer;
            GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> label + " vertices", GpuBuffer.USAGE_VERTEX, data.flip());
            GpuBuffer indexBuffer = RenderSystem.getDevice().createBuffer(() -> label + " indices", GpuBuffer.USAGE_INDEX, indices.flip());
            // Each layer gets its own index buffer flagged as custom; Minecraft builds one only
            // for sorted translucent quads and otherwise uses the shared quad index sequence.
            mesh.draws.put(layer, new SectionMesh.SectionDraw(indexCount, VertexFormat.IndexType.INT, true));
            mesh.slices.put(layer, new RenderSectionBufferSlice(vertexBuffer, 0, indexBuffer, 0));
        }
    }
}
