/*
 * Hooks the level renderer in three places: before chunk render preparation it may return a batch
 * from its own draw cache, on level data reset it drops that cache, and before the main pass it
 * adds an extra frame graph pass. Choosing which terrain cascade to refresh runs at once, while
 * graph building is under way, but the clearing and drawing wait in the pass's executes callback,
 * which captures that choice. The entity shadow drawing reuses the renderer's own submit storage,
 * feature dispatcher and buffer sources, emptying the queues before and after so nodes queued for
 * the shadow targets do not carry over.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selvilin.client.ShaderPackManager;
import com.selvilin.client.ShadowCasterCollector;
import com.selvilin.client.ShadowRenderer;
import com.selvilin.client.ShadowTerrainSections;
import com.selvilin.client.TerrainDrawBatchCache;
import com.selvilin.client.WaterUniforms;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects the Selvilin shadow depth pass into the Minecraft frame graph.
 *
 * <p>The shadow pass is added at the head of {@code addMainPass}. When it runs, it:
 * <ol>
 *   <li>Uploads the light matrices and water uniforms.</li>
 *   <li>Clears the refreshed terrain cascade (if any) and the entity shadow depth textures to 1.0 (far).</li>
 *   <li>Renders the opaque terrain sections for the refreshed cascade.</li>
 *   <li>Renders entities (and the first-person player) through a shadow caster collector.</li>
 * </ol>
 *
 * <p>Chunk render preparation is also served from a cached terrain draw batch when available.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Read inside the pass callback; when it is still null there, a nearest-filter clamp-to-edge
     * sampler from the sampler cache is used instead.
     */
    @Shadow private GpuSampler chunkLayerSampler;
    /**
     * Passed to the draw batch cache, which builds the cached chunk draw list from these sections.
     */
    @Shadow @Final private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;
    /**
     * Used together with the section dispatcher to gather the sections drawn into a refreshed
     * terrain cascade.
     */
    @Shadow private ViewArea viewArea;
    @Shadow private SectionRenderDispatcher sectionRenderDispatcher;
    /**
     * Shared with the main pass, so the entity shadow pass clears it before submitting and again
     * in its finally block.
     */
    @Shadow @Final private SubmitNodeStorage submitNodeStorage;
    @Shadow @Final private FeatureRenderDispatcher featureRenderDispatcher;
    @Shadow @Final private RenderBuffers renderBuffers;
    @Shadow @Final private EntityRenderDispatcher entityRenderDispatcher;

    /**
     * Exposes the renderer's own entity submission so the shadow pass can run it with the shadow
     * caster collector in place of the normal collector.
     */
    @Invoker("submitEntities")
    protected abstract void selvilin$submitEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector nodeCollector);

    /**
     * Created lazily on the first entity shadow pass, wrapping submitNodeStorage, then reused for
     * every later frame of this renderer.
     */
    @Unique private ShadowCasterCollector selvilin$shadowCollector;
    @Unique private final ShadowTerrainSections selvilin$shadowTerrainSections = new ShadowTerrainSections();
    /**
     * Emptied whenever level render data is reset, so batches built for the old level are not
     * returned.
     */
    @Unique private final TerrainDrawBatchCache selvilin$terrainDrawBatchCache = new TerrainDrawBatchCache();

    @Unique
    private Minecraft selvilin$minecraft() {
        return Minecraft.getInstance();
    }

    /**
     * Records the cascade upload on a fresh encoder; submit runs in finally, so the encoder is
     * still submitted if the upload throws.
     */
    @Unique
    private void selvilin$uploadTerrainCascade(ShadowRenderer shadow, int cascade) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            shadow.uploadTerrainCascade(encoder, cascade);
        } finally {
            encoder.submit();
        }
    }

    /**
     * True only when camera state exists, a local player exists and is not sleeping, the camera is
     * first person and the camera entity is that player. It decides whether the entity pass runs
     * at all and is also the first gate of the submit helper below.
     */
    @Unique
    private boolean selvilin$shouldSubmitFirstPersonPlayerShadow(LevelRenderState levelRenderState) {
        if (levelRenderState.cameraRenderState == null) {
            return false;
        }

        Minecraft minecraft = selvilin$minecraft();
        LocalPlayer player = minecraft.player;
        if (player == null || player.isSleeping()) {
            return false;
        }

        CameraType cameraType = minecraft.options.getCameraType();
        return cameraType.isFirstPerson()
            && minecraft.getCameraEntity() == player;
    }

    /**
     * Adds the local player to the shadow collector by hand, using the same gate plus a check that
     * a level is loaded.
     */
    @Unique
    private void selvilin$submitFirstPersonPlayerShadow(LevelRenderState levelRenderState,
                                                      PoseStack poseStack,
                                                      SubmitNodeCollector nodeCollector) {
        Minecraft minecraft = selvilin$minecraft();
        if (!selvilin$shouldSubmitFirstPersonPlayerShadow(levelRenderState) || minecraft.level == null) {
            return;
        }

        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // On the player's first tick the old position fields are set to the current position, so
        // interpolating with partialTicks lands on the current position.
        if (player.tickCount == 0) {
            player.xOld = player.getX();
            player.yOld = player.getY();
            player.zOld = player.getZ();
        }

        DeltaTracker deltaTracker = minecraft.getDeltaTracker();
        // The flag is true when the player is not frozen by the tick rate manager, so a frozen
        // player is drawn without tick interpolation.
        float partialTicks = deltaTracker.getGameTimeDeltaPartialTick(!minecraft.level.tickRateManager().isEntityFrozen(player));
        EntityRenderState playerState = entityRenderDispatcher.extractEntity(player, partialTicks);
        Vec3 cameraPos = levelRenderState.cameraRenderState.pos;
        // Positions are passed relative to the camera; for example a player at x 100.5 with the
        // camera at 100.0 is submitted at offset 0.5.
        entityRenderDispatcher.submit(
            playerState,
            levelRenderState.cameraRenderState,
            playerState.x - cameraPos.x,
            playerState.y - cameraPos.y,
            playerState.z - cameraPos.z,
            poseStack,
            nodeCollector
        );
    }

    /**
     * A non-null batch from the cache is set as the return value, which cancels the vanilla
     * method; a null result lets vanilla preparation run as usual.
     */
    @Inject(
        method = "prepareChunkRenders",
        at = @At("HEAD"),
        cancellable = true
    )
    private void selvilin$prepareCachedChunkRenders(
        Matrix4fc modelViewMatrix,
        CallbackInfoReturnable<ChunkSectionsToRender> cir
    ) {
        ChunkSectionsToRender chunkSectionsToRender = selvilin$terrainDrawBatchCache.build(
            selvilin$minecraft(),
            sectionRenderDispatcher,
            visibleSections,
            modelViewMatrix
        );
        if (chunkSectionsToRender != null) {
            cir.setReturnValue(chunkSectionsToRender);
        }
    }

    @Inject(method = "resetLevelRenderData", at = @At("HEAD"))
    private void selvilin$invalidateTerrainDrawCache(CallbackInfo ci) {
        selvilin$terrainDrawBatchCache.invalidate();
    }

    @Inject(
        method = "addMainPass",
        at = @At("HEAD")
    )
    private void selvilin$addShadowPass(
        FrameGraphBuilder frameGraphBuilder,
        Matrix4fc projectionMatrix,
        GpuBufferSlice fogBuffer,
        boolean hasGpuError,
        LevelRenderState levelRenderState,
        ProfilerFiller profiler,
        ChunkSectionsToRender chunkSectionsToRender,
        CallbackInfo ci
    ) {
        // With shaders disabled nothing is added, and the water uniforms' frame is not begun
        // either.
        if (!ShaderPackManager.areShadersEnabled()) {
            return;
        }

        // Runs before the shadow renderer null check, so water uniforms begin their frame even
        // when no shadow renderer exists.
        WaterUniforms.beginFrame();

        ShadowRenderer shadow = ShadowRenderer.getInstance();
        if (shadow == null) {
            return;
        }

        profiler.push("selvilin_shadow_setup");
        int terrainCascadeToRefresh;
        try {
            // The returned index names the one terrain cascade to redraw this frame; a negative
            // value means no terrain cascade is redrawn and only entities are drawn.
            terrainCascadeToRefresh = shadow.updateLightMatrix(
                levelRenderState,
                levelRenderState.cameraRenderState.viewRotationMatrix
            );
        } finally {
            profiler.pop();
        }

        FramePass pass = frameGraphBuilder.addPass("selvilin:shadow_depth");
        // Culling is turned off so the frame graph keeps this pass, since no resources are
        // declared for it here.
        pass.disableCulling();

        pass.executes(() -> {
            profiler.push("selvilin_shadow_pass");
            try {
                GpuSampler sampler = this.chunkLayerSampler;
                if (sampler == null) {
                    sampler = RenderSystem.getSamplerCache()
                        .getClampToEdge(FilterMode.NEAREST);
                }
                // If there are no casters the entity pass is skipped, but the entity depth target
                // is still cleared below, so old entity shadows do not linger.
                boolean hasEntityShadowCasters = ShadowCasterCollector.hasPotentialShadowCasters(levelRenderState.entityRenderStates)
                    || selvilin$shouldSubmitFirstPersonPlayerShadow(levelRenderState);

                // A single encoder carries the uploads and clears, and it is submitted before any
                // terrain or entity drawing starts, so the drawing sees the cleared targets.
                CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
                try {
                    profiler.push("selvilin_shadow_upload");
                    try {
                        shadow.uploadLightMatrix(encoder);
                        WaterUniforms.upload(encoder);
                    } finally {
                        profiler.pop();
                    }
                    profiler.push("selvilin_shadow_clear");
                    try {
                        // Clear the refreshed terrain cascade (if any) and always the entity shadow target.
                        if (terrainCascadeToRefresh >= 0) {
                            // Only the refreshed cascade is cleared; the other cascades keep the
                            // depth drawn in earlier frames.
                            encoder.clearDepthTexture(shadow.getShadowTarget(terrainCascadeToRefresh).getDepthTexture(), 1.0);
                        }
                        encoder.clearDepthTexture(shadow.getEntityShadowTarget().getDepthTexture(), 1.0);
                    } finally {
                        profiler.pop();
                    }
                } finally {
                    encoder.submit();
                }

                if (terrainCascadeToRefresh >= 0) {
                    profiler.push("selvilin_shadow_chunks_cascade_" + terrainCascadeToRefresh);
                    // The cascade's data is uploaded before the terrain shadow pass begins, so the
                    // section draws use that cascade.
                    selvilin$uploadTerrainCascade(shadow, terrainCascadeToRefresh);
                    ShadowRenderer.beginTerrainShadowPass(terrainCascadeToRefresh);
                    try {
                        ChunkSectionsToRender shadowTerrainSections = selvilin$shadowTerrainSections.build(
                            selvilin$minecraft(),
                            this.viewArea,
                            this.sectionRenderDispatcher,
                            shadow,
                            terrainCascadeToRefresh
                        );
                        // A null build means there is nothing to draw for this cascade; only the
                        // opaque layer group is drawn into the shadow map.
                        if (shadowTerrainSections != null) {
                            shadowTerrainSections.renderGroup(
                                ChunkSectionLayerGroup.OPAQUE,
                                sampler
                            );
                        }
                    } finally {
                        // Ending the pass in finally keeps the shadow pass state from leaking into
                        // later drawing if building or drawing throws.
                        ShadowRenderer.endShadowPass();
                        profiler.pop();
                    }

                    // With more than one active cascade, drawing any cascade other than 0 is
                    // followed by uploading cascade 0 again; for example, after refreshing cascade
                    // 2 of 3, cascade 0's data is current once more.
                    if (shadow.getActiveTerrainCascadeCount() > 1 && terrainCascadeToRefresh != 0) {
                        selvilin$uploadTerrainCascade(shadow, 0);
                    }
                }

                if (hasEntityShadowCasters) {
                    profiler.push("selvilin_shadow_entities");
                    try {
                        // --- Entity shadow rendering ---
                        this.submitNodeStorage.clear();
                        this.featureRenderDispatcher.clearSubmitNodes();

                        // Glowing outlines are turned off while rendering into the shadow targets.
                        boolean hadGlowingEntities = levelRenderState.haveGlowingEntities;
                        // Glowing is saved here and restored in the finally block below, even if
                        // submission throws.
                        levelRenderState.haveGlowingEntities = false;

                        if (this.selvilin$shadowCollector == null) {
                            this.selvilin$shadowCollector = new ShadowCasterCollector(this.submitNodeStorage);
                        }

                        PoseStack poseStack = new PoseStack();
                        ShadowRenderer.beginEntityShadowPass();
                        try {
                            // Order matters: nodes are submitted first, solid features are drawn
                            // and flushed, then translucent features, then crumbling, and the
                            // outline batch is ended last.
                            this.selvilin$submitEntities(poseStack, levelRenderState, this.selvilin$shadowCollector);
                            this.selvilin$submitFirstPersonPlayerShadow(levelRenderState, poseStack, this.selvilin$shadowCollector);
                            this.featureRenderDispatcher.renderSolidFeatures();
                            this.renderBuffers.bufferSource().uploadAndDraw();
                            this.featureRenderDispatcher.renderTranslucentFeatures();
                            this.renderBuffers.bufferSource().uploadAndDraw();
                            this.renderBuffers.crumblingBufferSource().uploadAndDraw();
                            this.renderBuffers.outlineBufferSource().endOutlineBatch();
                        } finally {
                            ShadowRenderer.endShadowPass();
                            levelRenderState.haveGlowingEntities = hadGlowingEntities;
                            this.featureRenderDispatcher.clearSubmitNodes();
                            this.submitNodeStorage.clear();
                        }
                    } finally {
                        profiler.pop();
                    }
                }
                // Reached only when terrain and entity drawing did not throw, so a failed refresh
                // leaves the cascade not marked fresh.
                if (terrainCascadeToRefresh >= 0) {
                    shadow.markTerrainCascadeFresh(terrainCascadeToRefresh);
                }
            } finally {
                // Pops the outer profiler section pushed at the start of the callback, on success
                // or failure.
                profiler.pop();
            }
        });
    }
}
