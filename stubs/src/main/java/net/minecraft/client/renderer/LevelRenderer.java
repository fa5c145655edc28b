// Stand-in for Minecraft's LevelRenderer: extracts the level (sky, entities) for the frame, then
// renders it in the game's order: entity submits, the section draws, the main pass (opaque
// terrain, entities, translucent terrain) and the clouds pass through the frame graph.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer implements AutoCloseable {
    /** The cloud range in chunks. */
    public static final int CLOUD_RANGE = 8;
    private static final float CLOUD_HEIGHT = 192.33F;

    private final Minecraft minecraft;
    private final GameRenderer gameRenderer;
    private final LevelRenderState levelRenderState;
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final CloudRenderer cloudRenderer = new CloudRenderer();
    private final ProfilerFiller profiler = new ProfilerFiller();
    private GpuSampler chunkLayerSampler;
    private ViewArea viewArea;
    private SectionRenderDispatcher sectionRenderDispatcher;
    private ClientLevel level;

    public LevelRenderer(Minecraft minecraft, GameRenderer gameRenderer) {
        this.minecraft = minecraft;
        this.gameRenderer = gameRenderer;
        this.levelRenderState = gameRenderer.gameRenderState().levelRenderState;
        this.featureRenderDispatcher = new FeatureRenderDispatcher(this.renderBuffers, this.modelManager, this.atlasManager,
            minecraft.font, gameRenderer.gameRenderState());
    }

    /**
     * Fills the frame's sky and entity states. The camera's own entity is not drawn in first person.
     */
    public void extractLevel(Camera camera, DeltaTracker deltaTracker) {
        ClientLevel level = this.minecraft.level;
        if (level != this.level) {
            resetLevelRenderData();
        }
        this.entityRenderDispatcher.camera = camera;
        SkyRenderState sky = this.levelRenderState.skyRenderState;
        sky.sunAngle = level.getSunAngle();
        sky.moonAngle = sky.sunAngle + (float) Math.PI;
        float cosine = (float) Math.cos(sky.sunAngle);
        float daylight = Math.max(0.0F, Math.min(1.0F, cosine * 2.0F + 0.5F)) * (1.0F - 0.5F * level.getRainLevel(1.0F));
        // The sky colour here is a fixed blue scaled by daylight and rain, where Minecraft takes
        // it from the biome at the camera.
        sky.skyColor = (int) (0x78 * daylight) << 16 | (int) (0xA7 * daylight) << 8 | (int) (0xFF * daylight);
        // Orange twilight around sunrise and sunset, strongest with the sun on the horizon.
        float twilight = Math.max(0.0F, 1.0F - Math.abs(cosine) / 0.4F);
        sky.sunriseAndSunsetColor = (int) (twilight * 229) << 24 | 0xFFB24C;
        this.levelRenderState.entityRenderStates.clear();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        for (Entity entity : level.entities) {
            if (entity != camera.entity() || camera.isDetached()) {
                this.levelRenderState.entityRenderStates.add(this.entityRenderDispatcher.extractEntity(entity, partialTick));
            }
        }
    }

    public void render(GraphicsResourceAllocator graphicsResourceAllocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
            CameraRenderState cameraRenderState, Matrix4fc frustumMatrix, GpuBufferSlice shaderFog, Vector4f fogColor,
            boolean renderSky) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        this.profiler.push("submit");
        this.submitNodeStorage.getSubmitsPerOrder().clear();
        submitFeatures(this.levelRenderState, this.submitNodeStorage, renderBlockOutline);
        this.profiler.pop();
        ChunkSectionsToRender chunkSectionsToRender = prepareChunkRenders(frustumMatrix);

        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        addMainPass(frameGraphBuilder, this.featureRenderDispatcher.prepareFrame(this.submitNodeStorage), shaderFog,
            this.levelRenderState, this.profiler, chunkSectionsToRender);
        // Only a clouds pass follows the main pass here, while Minecraft's renderer also adds sky,
        // weather and particle passes.
        if (renderSky) {
            FramePass cloudsPass = frameGraphBuilder.addPass("clouds");
            cloudsPass.executes(() -> {
                int gray = (int) (255 * (1.0F - this.level.getSkyDarken() / 15.0F));
                // The cloud colour is a gray from the sky darkness and the range a fixed 8 chunks,
                // where Minecraft uses the level's cloud colour and the cloud distance option.
                this.cloudRenderer.render(0xFF000000 | gray * 0x010101, this.minecraft.options.cloudStatus().get(), CLOUD_HEIGHT, CLOUD_RANGE,
                    cameraRenderState.pos, this.level.getGameTime(), partialTick);
            });
        }
        frameGraphBuilder.execute(graphicsResourceAllocator);
        this.renderBuffers.endFrame();
    }

    private void submitFeatures(LevelRenderState levelRenderState, SubmitNodeCollector submitNodeCollector, boolean renderBlockOutline) {
        // Only entities are submitted and the block outline flag is ignored; Minecraft also
        // submits block entities, particles and the outline of the targeted block here.
        submitEntities(new PoseStack(), levelRenderState, submitNodeCollector);
    }

    private void submitEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector submitNodeCollector) {
        CameraRenderState camera = levelRenderState.cameraRenderState;
        for (EntityRenderState state : levelRenderState.entityRenderStates) {
            this.entityRenderDispatcher.submit(state, camera, state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z,
                poseStack, submitNodeCollector);
        }
    }

    /**
     * One ChunkSection uniform per section that has a mesh, one draw per section and layer.
     */
    private ChunkSectionsToRender prepareChunkRenders(Matrix4fc modelView) {
        GpuTextureView atlas = this.minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroups = new EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            drawGroups.put(layer, new Int2ObjectOpenHashMap<>());
        }
        List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>();
        // Every section with a mesh is drawn, with no frustum culling or occlusion as in
        // Minecraft's visible-section search.
        for (SectionRenderDispatcher.RenderSection section : this.viewArea.sections) {
            SectionMesh mesh = section.getSectionMesh();
            if (mesh == null || !mesh.hasRenderableLayers()) {
                continue;
            }
            int uniformIndex = infos.size();
            BlockPos origin = section.getRenderOrigin();
            // Visibility is always 1 here, so sections never fade in as they do in Minecraft.
            infos.add(new DynamicUniforms.ChunkSectionInfo(modelView, origin.getX(), origin.getY(), origin.getZ(), 1.0F,
                atlas.getWidth(0), atlas.getHeight(0)));
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
                if (draw == null) {
                    continue;
                }
                SectionRenderDispatcher.RenderSectionBufferSlice slice = this.sectionRenderDispatcher.getRenderSectionSlice(mesh, layer);
                drawGroups.get(layer).computeIfAbsent(0, (int key) -> new ArrayList<>()).add(new RenderPass.Draw<>(0,
                    slice.vertexBuffer(), slice.indexBuffer(), draw.indexType(), 0, draw.indexCount(), 0,
                    (slices, uploader) -> uploader.upload("ChunkSection", slices[uniformIndex])));
            }
        }
        GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms().writeChunkSections(infos.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        return new ChunkSectionsToRender(atlas, drawGroups, 0, slices);
    }

    private void addMainPass(FrameGraphBuilder frameGraphBuilder, FeatureRenderDispatcher.PreparedFrame preparedFeatures,
            GpuBufferSlice shaderFog, LevelRenderState levelRenderState, ProfilerFiller profiler,
            ChunkSectionsToRender chunkSectionsToRender) {
        FramePass mainPass = frameGraphBuilder.addPass("main");
        mainPass.executes(() -> {
            profiler.push("terrain");
            chunkSectionsToRender.renderGroup(ChunkSectionLayerGroup.OPAQUE, this.chunkLayerSampler);
            profiler.pop();
            profiler.push("entities");
            this.featureRenderDispatcher.renderAllFeatures(preparedFeatures.storage());
            profiler.pop();
            profiler.push("translucent");
            chunkSectionsToRender.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, this.chunkLayerSampler);
            profiler.pop();
        });
    }

    /**
     * Drops every section mesh and meshes the level again.
     */
    public void resetLevelRenderData() {
        releaseSections();
        this.level = this.minecraft.level;
        this.chunkLayerSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        this.sectionRenderDispatcher = new SectionRenderDispatcher(this.level, this.modelManager);
        this.viewArea = new ViewArea(this.sectionRenderDispatcher);
        for (SectionRenderDispatcher.RenderSection section : this.viewArea.sections) {
            // Sections are compiled at once on this thread, where Minecraft compiles them on
            // worker threads and rebuilds sections as blocks change.
            section.compile();
        }
    }

    private void releaseSections() {
        if (this.viewArea != null) {
            for (SectionRenderDispatcher.RenderSection section : this.viewArea.sections) {
                section.release();
            }
        }
    }

    @Override
    public void close() {
        this.featureRenderDispatcher.close();
        this.renderBuffers.close();
        releaseSections();
    }
}
