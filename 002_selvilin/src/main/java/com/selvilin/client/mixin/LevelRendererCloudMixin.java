/*
 * At the start of each level render, resets per-frame draw statistics and GPU pass timing and
 * hands the camera projection and main render target size to the ambient occlusion renderer. When
 * volumetric clouds are enabled and a renderer instance exists, it also starts the cloud frame
 * with camera and level state, projection, fog colour, main target and a model-view matrix. That
 * matrix is the frustum matrix, or the camera view rotation when the frustum matrix is null, with
 * walk-bob rotations put in front when view bobbing is on and the camera entity is a player. The
 * bobbed result is written into one reused field rather than a new matrix.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.ao.AORenderer;
import com.selvilin.client.render.cloud.VolumetricCloudRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on LevelRenderer that prepares per-frame cloud and ambient occlusion state at the start of
 * render. The cloud model-view it passes on can carry view-bob rotation.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererCloudMixin {
    @Shadow @Final
    private GameRenderer gameRenderer;
    @Shadow @Final
    private LevelRenderState levelRenderState;

    /**
     * Scratch matrix that selvilin$getCloudModelViewMatrix rewrites each time it applies bobbing.
     * The returned reference is the same object every call, so it is only valid until the next
     * call.
     */
    @Unique
    private final Matrix4f selvilin$cloudBobModelView = new Matrix4f();

    @Inject(method = "render", at = @At("HEAD"))
    private void selvilin$prepareVolumetricCloudFrame(GraphicsResourceAllocator graphicsResourceAllocator,
            DeltaTracker deltaTracker,
            boolean shouldRenderBlockOutline,
            CameraRenderState cameraRenderState,
            Matrix4fc frustumMatrix,
            GpuBufferSlice shaderFog,
            Vector4f fogColor,
            boolean renderSky,
            CallbackInfo ci) {
        // Stats and profiler reset run before any early return, so they happen every frame even
        // when clouds are off.
        DrawStats.beginFrameStats();
        GpuPassProfiler.beginFrame();
        AORenderer ao = AORenderer.getInstance();
        // Ambient occlusion is skipped without an instance or camera state; its size comes from
        // the main render target, not from the camera.
        if (ao != null && cameraRenderState != null) {
            RenderTarget aoTarget = this.gameRenderer.mainRenderTarget();
            ao.beginFrame(cameraRenderState.projectionMatrix, aoTarget.width, aoTarget.height);
        }
        if (!VolumetricCloudRenderer.isEnabled()) {
            return;
        }

        VolumetricCloudRenderer renderer = VolumetricCloudRenderer.getInstance();
        if (renderer == null) {
            return;
        }

        // May return the shared scratch field, so the value is only good until the next call of
        // this method.
        Matrix4fc cloudModelViewMatrix = this.selvilin$getCloudModelViewMatrix(cameraRenderState, frustumMatrix);
        RenderTarget mainRenderTarget = this.gameRenderer.mainRenderTarget();
        // A null camera state passes a null projection instead of failing here.
        renderer.beginFrame(cameraRenderState, this.levelRenderState,
            cameraRenderState == null ? null : cameraRenderState.projectionMatrix,
            cloudModelViewMatrix,
            fogColor,
            mainRenderTarget);
    }

    private Matrix4fc selvilin$getCloudModelViewMatrix(CameraRenderState cameraRenderState,
            Matrix4fc frustumMatrix) {
        // The frustum matrix wins; the view rotation is only a fallback, and both may be null.
        Matrix4fc modelViewMatrix = frustumMatrix;
        if (modelViewMatrix == null && cameraRenderState != null) {
            modelViewMatrix = cameraRenderState.viewRotationMatrix;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without bobbing the plain matrix is returned unchanged, which can be null.
        if (minecraft == null || !minecraft.options.bobView().get() || cameraRenderState == null) {
            return modelViewMatrix;
        }
        CameraEntityRenderState entityRenderState = cameraRenderState.entityRenderState;
        if (entityRenderState == null || !entityRenderState.isPlayer) {
            return modelViewMatrix;
        }

        // Example: a walk distance of 0.5 gives an angle of π/2, so with bob 0.1 the sine is 1 and
        // zRotation is 0.1 × 3 × 0.017453292 ≈ 0.0052.
        float walkAngle = entityRenderState.backwardsInterpolatedWalkDistance * (float) Math.PI;
        float bob = entityRenderState.bob;
        float zRotation = Mth.sin(walkAngle) * bob * 3.0f * 0.017453292f;
        // The abs keeps the X tilt from going negative, whatever the walk phase.
        float xRotation = Math.abs(Mth.cos(walkAngle - 0.2f) * bob) * 5.0f * 0.017453292f;
        // With JOML post-multiplication this builds Rz·Rx·M, so a vector gets the model-view first
        // and the bob rotations after it, in view space.
        this.selvilin$cloudBobModelView.identity().rotateZ(zRotation).rotateX(xRotation);
        if (modelViewMatrix != null) {
            // With no model-view at all, the result is the bob rotation alone.
            this.selvilin$cloudBobModelView.mul(modelViewMatrix);
        }
        return this.selvilin$cloudBobModelView;
    }
}
