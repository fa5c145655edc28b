/*
 * Gathers entity shadow casters into a separate submit storage just before vanilla submits
 * features, then at the head of addMainPass sets up frame uniforms and adds one frame-graph pass.
 * That pass either only uploads uniforms or clears and redraws shadow depth targets for terrain
 * cascades, held light and entities. Collection and drawing share selvilin$shadowSubmitNodeStorage
 * and selvilin$hasShadowEntitySubmits: collection fills them during render, the depth pass reads
 * them and clears them after drawing entities. The dispatcher and buffers used for entity drawing
 * are built on first use and released when the level renderer closes.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.SceneLightUniforms;
import com.selvilin.client.render.shadow.ShadowCasterCollector;
import com.selvilin.client.render.shadow.ShadowRenderer;
import com.selvilin.client.render.shadow.ShadowTerrainSections;
import com.selvilin.client.render.water.WaterUniforms;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererShadowMixin {
    @Shadow
    private GpuSampler chunkLayerSampler;

    @Shadow @Final
    private LevelRenderState levelRenderState;

    @Shadow
    private ViewArea viewArea;

    @Shadow
    private SectionRenderDispatcher sectionRenderDispatcher;

    @Shadow
    @Final
    private FeatureRenderDispatcher featureRenderDispatcher;

    @Shadow
    @Final
    private EntityRenderDispatcher entityRenderDispatcher;

    @Shadow
    @Final
    private GameRenderer gameRenderer;

    @Shadow
    @Final
    private ModelManager modelManager;

    @Shadow
    @Final
    private AtlasManager atlasManager;

    @Invoker("submitEntities")
    protected abstract void selvilin$submitEntities(PoseStack poseStack, LevelRenderState levelRenderState,
            SubmitNodeCollector submitNodeCollector);

    /**
     * Receives every shadow-caster submit from the collector; it is separate from the main
     * storage, so the main frame's submits are not mixed in.
     */
    @Unique
    private final SubmitNodeStorage selvilin$shadowSubmitNodeStorage = new SubmitNodeStorage();

    /**
     * Built on the first frame that has something to collect and then reused, always writing into
     * the storage above.
     */
    @Unique
    private ShadowCasterCollector selvilin$shadowCollector;

    /**
     * Builds per-cascade terrain section lists for the depth pass; a null build falls back to the
     * main frame's sections.
     */
    @Unique
    private final ShadowTerrainSections selvilin$shadowTerrainSections = new ShadowTerrainSections();

    /**
     * Set at the end of collection and read when the pass is added; reset only after entity
     * shadows are drawn or at the next collection.
     */
    @Unique
    private boolean selvilin$hasShadowEntitySubmits;

    /**
     * Created lazily together with selvilin$shadowFeatureRenderDispatcher and released in close.
     */
    @Unique
    private RenderBuffers selvilin$shadowRenderBuffers;

    @Unique
    private FeatureRenderDispatcher selvilin$shadowFeatureRenderDispatcher;

    @Unique
    private Minecraft selvilin$minecraft() {
        return Minecraft.getInstance();
    }

    /**
     * True only when the camera is attached, is following a local player, and that player is not
     * sleeping.
     */
    @Unique
    private boolean selvilin$shouldCollectFirstPersonPlayerShadow() {
        Camera camera = this.entityRenderDispatcher.camera;
        return camera != null
            && !camera.isDetached()
            && camera.entity() instanceof LocalPlayer localPlayer
            && !localPlayer.isSleeping();
    }

    /**
     * Extracts a fresh render state for the local player at this frame's partial tick and submits
     * it relative to the camera position into the shadow collector, not the main collector.
     */
    @Unique
    private void selvilin$submitFirstPersonPlayerShadow(DeltaTracker deltaTracker, CameraRenderState cameraRenderState) {
        Camera camera = this.entityRenderDispatcher.camera;
        if (camera == null || !(camera.entity() instanceof LocalPlayer localPlayer)) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        EntityRenderState localPlayerRenderState = this.entityRenderDispatcher.extractEntity(localPlayer, partialTick);
        this.entityRenderDispatcher.submit(
            localPlayerRenderState,
            cameraRenderState,
            localPlayerRenderState.x - cameraRenderState.pos.x(),
            localPlayerRenderState.y - cameraRenderState.pos.y(),
            localPlayerRenderState.z - cameraRenderState.pos.z(),
            new PoseStack(),
            this.selvilin$shadowCollector
        );
    }

    /**
     * Scans every order's phases and stops at the first non-empty one; an empty map gives false.
     */
    @Unique
    private boolean selvilin$hasShadowSubmits() {
        for (SubmitNodeCollection submits : this.selvilin$shadowSubmitNodeStorage.getSubmitsPerOrder().values()) {
            for (FeatureRenderPhase<?> phase : submits.allPhases()) {
                if (!phase.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Unique
    private void selvilin$clearShadowSubmits() {
        // Clearing the per-order map drops every pending submit, so the next frame starts empty.
        this.selvilin$shadowSubmitNodeStorage.getSubmitsPerOrder().clear();
    }

    @Unique
    private void selvilin$uploadShadowReceiverUniforms(ShadowRenderer shadow) {
        // Uploads light matrix, scene light and water uniforms on one encoder.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            long uploadStart = System.nanoTime();
            try {
                shadow.uploadLightMatrix(encoder);
                SceneLightUniforms.upload(encoder);
                WaterUniforms.upload(encoder);
            } finally {
                // Upload time is recorded even if an upload throws.
                DrawStats.recordShadowUploadNanos(System.nanoTime() - uploadStart);
            }
        } finally {
            // The encoder is submitted in the outer finally, so recorded work is sent even after a
            // failure.
            encoder.submit();
        }
    }

    @Unique
    private void selvilin$renderShadowEntitySubmits() {
        // Returns before touching the dispatcher when nothing was collected, so the dispatcher and
        // buffers are never built for an empty frame.
        if (!this.selvilin$hasShadowSubmits()) {
            return;
        }

        FeatureRenderDispatcher dispatcher = this.selvilin$shadowFeatureRenderDispatcher();
        try {
            // Does not clear the storage, so the same submits can be drawn again for the
            // held-light pass.
            dispatcher.renderAllFeatures(this.selvilin$shadowSubmitNodeStorage);
        } finally {
            // endFrame runs even if rendering throws, so buffers are closed out for every draw.
            this.selvilin$shadowRenderBuffers.endFrame();
        }
    }

    @Unique
    private FeatureRenderDispatcher selvilin$shadowFeatureRenderDispatcher() {
        if (this.selvilin$shadowFeatureRenderDispatcher == null) {
            // One buffer set per available processor, created once with the dispatcher so both
            // share a lifetime.
            this.selvilin$shadowRenderBuffers = new RenderBuffers(Runtime.getRuntime().availableProcessors());
            this.selvilin$shadowFeatureRenderDispatcher = new FeatureRenderDispatcher(
                this.selvilin$shadowRenderBuffers,
                this.modelManager,
                this.atlasManager,
                this.selvilin$minecraft().font,
                this.gameRenderer.gameRenderState()
            );
        }
        return this.selvilin$shadowFeatureRenderDispatcher;
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void selvilin$closeShadowFeatureRenderer(CallbackInfo ci) {
        // Runs before vanilla close; nulling both fields lets a later call build them again
        // instead of reusing closed objects.
        if (this.selvilin$shadowFeatureRenderDispatcher != null) {
            this.selvilin$shadowFeatureRenderDispatcher.close();
            this.selvilin$shadowFeatureRenderDispatcher = null;
        }
        if (this.selvilin$shadowRenderBuffers != null) {
            this.selvilin$shadowRenderBuffers.close();
            this.selvilin$shadowRenderBuffers = null;
        }
    }

    @Inject(method = "render(" +
        "Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;" +
        "Lnet/minecraft/client/DeltaTracker;" +
        "Z" +
        "Lnet/minecraft/client/renderer/state/level/CameraRenderState;" +
        "Lorg/joml/Matrix4fc;" +
        "Lcom/mojang/blaze3d/buffers/GpuBufferSlice;" +
        "Lorg/joml/Vector4f;" +
        "Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;submitFeatures(" +
            "Lnet/minecraft/client/renderer/state/level/LevelRenderState;" +
            "Lnet/minecraft/client/renderer/SubmitNodeCollector;" +
            "Z)V"))
    private void selvilin$collectShadowEntitySubmits(
            GraphicsResourceAllocator graphicsResourceAllocator,
            DeltaTracker deltaTracker,
            boolean shouldRenderBlockOutline,
            CameraRenderState cameraRenderState,
            Matrix4fc frustumMatrix,
            GpuBufferSlice shaderFog,
            Vector4f fogColor,
            boolean renderSky,
            CallbackInfo ci) {
        // Reset first, so every early return below leaves no stale casters from an earlier frame.
        this.selvilin$hasShadowEntitySubmits = false;
        this.selvilin$clearShadowSubmits();

        boolean hasWorldEntityShadowCandidates = ShadowCasterCollector.hasPotentialShadowCasters(this.levelRenderState.entityRenderStates);
        boolean collectFirstPersonPlayerShadow = this.selvilin$shouldCollectFirstPersonPlayerShadow();
        // Returns when the shadow pipeline is off, or when neither world entities nor the
        // first-person player could cast shadows.
        if (!ShaderPackManager.isShadowPipelineEnabled() || (!hasWorldEntityShadowCandidates && !collectFirstPersonPlayerShadow)) {
            return;
        }

        if (this.selvilin$shadowCollector == null) {
            this.selvilin$shadowCollector = new ShadowCasterCollector(this.selvilin$shadowSubmitNodeStorage);
        }

        // Outlines are switched off while entities are submitted to the shadow collector and
        // restored in finally, even if submission throws.
        boolean hadEntityOutlines = this.levelRenderState.shouldShowEntityOutlines;
        this.levelRenderState.shouldShowEntityOutlines = false;
        long collectStart = System.nanoTime();
        try {
            if (hasWorldEntityShadowCandidates) {
                this.selvilin$submitEntities(new PoseStack(), this.levelRenderState, this.selvilin$shadowCollector);
            }
            if (collectFirstPersonPlayerShadow) {
                this.selvilin$submitFirstPersonPlayerShadow(deltaTracker, cameraRenderState);
            }
            // The flag reflects what actually landed in storage, not the candidate checks, so a
            // frame with candidates but no submits counts as empty.
            this.selvilin$hasShadowEntitySubmits = this.selvilin$hasShadowSubmits();
        } finally {
            this.levelRenderState.shouldShowEntityOutlines = hadEntityOutlines;
            DrawStats.recordShadowEntityCollectNanos(System.nanoTime() - collectStart);
        }
    }

    @Inject(method = "addMainPass", at = @At("HEAD"))
    private void selvilin$addShadowPass(
            FrameGraphBuilder frameGraphBuilder,
            FeatureRenderDispatcher.PreparedFrame preparedFeatures,
            GpuBufferSlice shaderFog,
            LevelRenderState levelRenderState,
            ProfilerFiller profiler,
            ChunkSectionsToRender chunkSectionsToRender,
            CallbackInfo ci) {
        boolean shadowPipelineEnabled = ShaderPackManager.isShadowPipelineEnabled();
        boolean waterPipelineEnabled = ShaderPackManager.isWaterPipelineEnabled();
        // Water uniforms start only with shaders on; scene light starts when either shadow or
        // water pipeline needs it, before the shadow checks that can return early.
        if (ShaderPackManager.areShadersEnabled()) {
            WaterUniforms.beginFrame(levelRenderState);
        }
        if (shadowPipelineEnabled || waterPipelineEnabled) {
            SceneLightUniforms.beginFrame(levelRenderState);
        }
        if (!shadowPipelineEnabled) {
            return;
        }

        ShadowRenderer shadow = ShadowRenderer.getInstance();
        if (shadow == null) {
            return;
        }

        boolean hasEntityShadowCasters = this.selvilin$hasShadowEntitySubmits;
        // Example: no new casters this frame but cached ones exist, so keep is true and receivers
        // still get an entity shadow map; with new casters, keep is false.
        boolean keepCachedEntityShadowCasters = !hasEntityShadowCasters && shadow.hasCachedEntityShadowCasters();
        boolean hasEntityShadowMapForReceivers = hasEntityShadowCasters || keepCachedEntityShadowCasters;
        profiler.push("selvilin_shadow_setup");
        int[] terrainCascadesToRefresh;
        try {
            shadow.setFrameEntityShadowCasters(hasEntityShadowMapForReceivers);
            // Returns the cascade indices that need redrawing; an empty array means no terrain is
            // redrawn this frame.
            terrainCascadesToRefresh = shadow.updateLightMatrix(
                levelRenderState,
                levelRenderState.cameraRenderState.viewRotationMatrix,
                levelRenderState.cameraRenderState.projectionMatrix);
        } finally {
            // The profiler is popped even if the update throws, so its push and pop stay balanced.
            profiler.pop();
        }
        boolean hasHeldLightShadow = shadow.hasHeldLightShadow();
        boolean shouldClearEntityShadowTarget = shadow.shouldClearEntityShadowTarget(hasEntityShadowCasters, keepCachedEntityShadowCasters);
        shadow.recordEntityShadowFrame(hasEntityShadowCasters, keepCachedEntityShadowCasters);

        // When no cascade, entity, entity-target clear or held light needs work, only a small
        // upload pass is added so receivers still get current uniforms.
        if (terrainCascadesToRefresh.length == 0 && !hasEntityShadowCasters && !shouldClearEntityShadowTarget && !hasHeldLightShadow) {
            FramePass uploadPass = frameGraphBuilder.addPass("selvilin:shadow_uniform_upload");
            uploadPass.disableCulling();
            uploadPass.executes(() -> {
                profiler.push("selvilin_shadow_upload");
                try {
                    this.selvilin$uploadShadowReceiverUniforms(shadow);
                } finally {
                    profiler.pop();
                }
            });
            // The flag passed is true on the upload-only path and false on the full depth path
            // below.
            shadow.recordShadowDepthPass(true);
            return;
        }
        shadow.recordShadowDepthPass(false);
        FramePass shadowPass = frameGraphBuilder.addPass("selvilin:shadow_depth");
        shadowPass.disableCulling();
        shadowPass.executes(() -> {
            profiler.push("selvilin_shadow_pass");
            try {
                // Falls back to a nearest-filter clamp-to-edge sampler when the chunk layer
                // sampler is not set.
                GpuSampler sampler = this.chunkLayerSampler != null
                    ? this.chunkLayerSampler
                    : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
                // Uploads and clears share one encoder that is submitted before any depth drawing
                // starts.
                CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
                try {
                    profiler.push("selvilin_shadow_upload");
                    long uploadStart = System.nanoTime();
                    try {
                        shadow.uploadLightMatrix(encoder);
                        SceneLightUniforms.upload(encoder);
                        WaterUniforms.upload(encoder);
                    } finally {
                        DrawStats.recordShadowUploadNanos(System.nanoTime() - uploadStart);
                        profiler.pop();
                    }

                    profiler.push("selvilin_shadow_clear");
                    long clearStart = System.nanoTime();
                    boolean clearedEntityShadowTarget = false;
                    try {
                        // Only refreshed cascades are cleared to 1.0; the others keep their
                        // earlier depth.
                        for (int cascade : terrainCascadesToRefresh) {
                            encoder.clearDepthTexture(shadow.getShadowTarget(cascade).getDepthTexture(), 1.0);
                        }
                        if (shouldClearEntityShadowTarget) {
                            encoder.clearDepthTexture(shadow.getEntityShadowTarget().getDepthTexture(), 1.0);
                            clearedEntityShadowTarget = true;
                        }
                        if (hasHeldLightShadow) {
                            encoder.clearDepthTexture(shadow.getHeldLightShadowTarget().getDepthTexture(), 1.0);
                        }
                    } finally {
                        DrawStats.recordShadowClearNanos(System.nanoTime() - clearStart);
                        profiler.pop();
                    }
                    // Marked only after the clear block finished without throwing.
                    if (clearedEntityShadowTarget) {
                        shadow.markEntityShadowTargetCleared(hasEntityShadowCasters);
                    }
                } finally {
                    encoder.submit();
                }

                for (int cascade : terrainCascadesToRefresh) {
                    long terrainStart = System.nanoTime();
                    profiler.push("selvilin_shadow_chunks_cascade_" + cascade);
                    try {
                        ShadowRenderer.beginTerrainShadowPass(cascade);
                        try {
                            ChunkSectionsToRender sections = this.selvilin$shadowTerrainSections.build(
                                this.selvilin$minecraft(),
                                this.viewArea,
                                this.sectionRenderDispatcher,
                                shadow,
                                cascade);
                            // A null per-cascade build falls back to the main frame's sections,
                            // and if both are null nothing is drawn.
                            if (sections == null) {
                                sections = chunkSectionsToRender;
                            }
                            if (sections != null) {
                                sections.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
                            }
                        } finally {
                            ShadowRenderer.endShadowPass();
                        }
                    } finally {
                        DrawStats.recordShadowTerrainNanos(System.nanoTime() - terrainStart);
                        profiler.pop();
                    }
                }

                // Held-light terrain always uses the main frame's sections and needs them to be
                // non-null.
                if (hasHeldLightShadow && chunkSectionsToRender != null) {
                    profiler.push("selvilin_shadow_held_light_chunks");
                    try {
                        ShadowRenderer.beginHeldLightTerrainShadowPass();
                        try {
                            chunkSectionsToRender.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
                        } finally {
                            ShadowRenderer.endShadowPass();
                        }
                    } finally {
                        profiler.pop();
                    }
                }

                if (hasEntityShadowCasters) {
                    profiler.push("selvilin_shadow_entities");
                    try {
                        ShadowRenderer.beginEntityShadowPass();
                        try {
                            // Draws the same storage as the held-light pass below, since clearing
                            // waits until both are done.
                            this.selvilin$renderShadowEntitySubmits();
                        } finally {
                            ShadowRenderer.endShadowPass();
                        }

                        if (hasHeldLightShadow) {
                            profiler.push("selvilin_shadow_entities_held_light");
                            try {
                                ShadowRenderer.beginHeldLightEntityShadowPass();
                                try {
                                    this.selvilin$renderShadowEntitySubmits();
                                } finally {
                                    ShadowRenderer.endShadowPass();
                                }
                            } finally {
                                profiler.pop();
                            }
                        }
                    } finally {
                        // Cleared in finally, so a failure while drawing still leaves the next
                        // frame with empty storage.
                        this.selvilin$clearShadowSubmits();
                        this.selvilin$hasShadowEntitySubmits = false;
                        profiler.pop();
                    }
                }

                // Cascades are marked fresh only if all drawing above finished without throwing; a
                // failure leaves them to be redrawn.
                for (int cascade : terrainCascadesToRefresh) {
                    shadow.markTerrainCascadeFresh(cascade);
                }
            } finally {
                profiler.pop();
            }
        });
    }
}
