/*
 * Wraps LevelRenderer.render to drive post-processing. At the head of render, it starts a frame
 * for volumetric clouds and for atmosphere when each is enabled, passing camera state, level
 * state, matrices, fog color and the main target. At the return, it counts the enabled passes and
 * prepares shared scene uniforms. It then runs ambient occlusion, water, clouds, atmosphere, bloom
 * and FXAA in that fixed order; each pass reads the latest result and writes to a target chosen by
 * PostChain. A final result left outside the main target is copied back into it.
 */
package com.selvilin.shaders.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.shaders.render.FullscreenPostRenderer;
import com.selvilin.shaders.render.PostChain;
import com.selvilin.shaders.render.ScenePostUniforms;
import com.selvilin.shaders.render.atmosphere.AtmosphereRenderer;
import com.selvilin.shaders.render.cloud.VolumetricCloudRenderer;
import com.selvilin.shaders.runtime.ShaderPipelineState;
import com.selvilin.shaders.runtime.ShaderRuntime;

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

@Mixin(LevelRenderer.class)
public abstract class LevelRendererPostMixin {
    @Shadow
    @Final
    private GameRenderer gameRenderer;

    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    /**
     * Scratch matrix reused every frame; the cloud model-view returned below is this very object,
     * so it is overwritten on the next call.
     */
    @Unique
    private final Matrix4f selvilin$cloudBobModelView = new Matrix4f();

    @Inject(method = "render", at = @At("HEAD"))
    private void selvilin$prepareVolumetricCloudFrame(
            GraphicsResourceAllocator resourceAllocator,
            DeltaTracker deltaTracker,
            boolean renderOutline,
            CameraRenderState cameraState,
            Matrix4fc modelViewMatrix,
            GpuBufferSlice terrainFog,
            Vector4f fogColor,
            boolean shouldRenderSky,
            CallbackInfo ci
    ) {
        // Skipped during resource reloads, and the post pass at RETURN skips in the same case.
        if (ShaderRuntime.resourceReloading()) {
            return;
        }
        if (ShaderRuntime.pipelineState().cloudsEnabled()) {
            // Clouds receive a model-view with view bobbing applied, while the atmosphere gets the
            // raw matrix.
            VolumetricCloudRenderer.get().beginFrame(
                    cameraState,
                    levelRenderState,
                    cameraState == null ? null : cameraState.projectionMatrix,
                    selvilin$getCloudModelViewMatrix(cameraState, modelViewMatrix),
                    fogColor,
                    gameRenderer.mainRenderTarget()
            );
        }
        if (ShaderRuntime.pipelineState().atmosphereEnabled()) {
            AtmosphereRenderer.get().beginFrame(cameraState, levelRenderState, modelViewMatrix, fogColor, gameRenderer.mainRenderTarget());
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void selvilin$runPostEffects(
            GraphicsResourceAllocator resourceAllocator,
            DeltaTracker deltaTracker,
            boolean renderOutline,
            CameraRenderState cameraState,
            Matrix4fc modelViewMatrix,
            GpuBufferSlice terrainFog,
            Vector4f fogColor,
            boolean shouldRenderSky,
            CallbackInfo ci
    ) {
        if (ShaderRuntime.resourceReloading()) {
            return;
        }

        ShaderPipelineState state = ShaderRuntime.pipelineState();
        // The count goes to PostChain.output as the number of passes still to run and drops by one
        // after each pass.
        int passCount = 0;
        if (state.aoEnabled()) {
            passCount++;
        }
        if (state.waterEnabled()) {
            passCount++;
        }
        VolumetricCloudRenderer cloudRenderer = VolumetricCloudRenderer.get();
        // Clouds need both the enabled flag and a request made this frame.
        boolean renderVolumetricClouds = state.cloudsEnabled() && cloudRenderer.isRequestedThisFrame();
        if (renderVolumetricClouds) {
            passCount++;
        }
        boolean renderAtmosphere = state.atmosphereEnabled();
        if (renderAtmosphere) {
            passCount++;
        }
        if (state.bloomEnabled()) {
            passCount++;
        }
        if (state.fxaaEnabled()) {
            passCount++;
        }
        // With no pass enabled, the main target is left alone and no uniforms are prepared.
        if (passCount == 0) {
            return;
        }

        RenderTarget mainTarget = gameRenderer.mainRenderTarget();
        // Without a main color texture, there is nothing to process.
        if (mainTarget == null || mainTarget.getColorTexture() == null) {
            return;
        }

        // Prepared once, before any pass, so every pass sees the same camera, fog and timing
        // values.
        ScenePostUniforms.prepare(cameraState, levelRenderState, modelViewMatrix, fogColor, mainTarget, deltaTracker);

        PostChain postChain = PostChain.get();
        // source always holds the latest result, starting from whatever begin returns for the main
        // target.
        RenderTarget source = postChain.begin(mainTarget);
        int remainingPasses = passCount;

        if (state.aoEnabled()) {
            RenderTarget output = postChain.output(source, mainTarget, remainingPasses);
            // A failed pass leaves source unchanged, so the next pass reads the previous result,
            // yet the remaining count still drops. For example, with AO and bloom on, passCount is
            // 2: AO asks for an output with 2 remaining, and bloom with 1.
            if (FullscreenPostRenderer.applyAmbientOcclusion(source, output)) {
                source = output;
            }
            remainingPasses--;
        }

        if (state.waterEnabled()) {
            RenderTarget output = postChain.output(source, mainTarget, remainingPasses);
            if (FullscreenPostRenderer.applyWaterComposite(source, output)) {
                source = output;
            }
            remainingPasses--;
        }

        if (renderVolumetricClouds) {
            RenderTarget output = postChain.output(source, mainTarget, remainingPasses);
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            boolean applied;
            try {
                applied = cloudRenderer.execute(encoder, source, output, source);
            } finally {
                // Submitted in finally, so recorded commands go out even if execute throws.
                encoder.submit();
            }
            if (applied) {
                source = output;
            }
            remainingPasses--;
        }

        if (renderAtmosphere) {
            RenderTarget output = postChain.output(source, mainTarget, remainingPasses);
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            boolean applied;
            try {
                applied = AtmosphereRenderer.get().execute(encoder, source, output, source);
            } finally {
                encoder.submit();
            }
            if (applied) {
                source = output;
            }
            remainingPasses--;
        }

        if (state.bloomEnabled()) {
            RenderTarget output = postChain.output(source, mainTarget, remainingPasses);
            if (FullscreenPostRenderer.applyBloom(source, output)) {
                source = output;
            }
            remainingPasses--;
        }

        if (state.fxaaEnabled()) {
            RenderTarget output = postChain.output(source, mainTarget, remainingPasses);
            // FXAA is always last when enabled, so no decrement follows.
            if (FullscreenPostRenderer.applyFxaa(source, output)) {
                source = output;
            }
        }

        // A result left in an intermediate target is copied back, so the main target ends up
        // holding the final image.
        if (source != mainTarget) {
            postChain.copyToMain(source, mainTarget);
        }
    }

    @Unique
    private Matrix4fc selvilin$getCloudModelViewMatrix(CameraRenderState cameraState, Matrix4fc modelViewMatrix) {
        Matrix4fc baseModelViewMatrix = modelViewMatrix;
        if (baseModelViewMatrix == null && cameraState != null) {
            baseModelViewMatrix = cameraState.viewRotationMatrix;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // No client, bobbing turned off, or no camera state: the base matrix is returned
        // unchanged.
        if (minecraft == null || !minecraft.options.bobView().get() || cameraState == null) {
            return baseModelViewMatrix;
        }

        CameraEntityRenderState entityState = cameraState.entityRenderState;
        // Only a camera entity that is a player gets bobbing.
        if (entityState == null || !entityState.isPlayer) {
            return baseModelViewMatrix;
        }

        // Apply the player's view-bobbing rotation so the clouds follow the bobbing camera.
        float walkAngle = entityState.backwardsInterpolatedWalkDistance * Mth.PI;
        float bob = entityState.bob;
        // Example: a walk distance of 0.5 gives a walkAngle of π/2. With bob 1, the roll is
        // sin(π/2)·1·3 = 3 degrees and the pitch is |cos(π/2 − 0.2)|·5 ≈ 0.99 degrees, both
        // converted to radians.
        float zRadians = Mth.sin(walkAngle) * bob * 3.0F * Mth.DEG_TO_RAD;
        float xRadians = Math.abs(Mth.cos(walkAngle - 0.2F) * bob) * 5.0F * Mth.DEG_TO_RAD;
        // Rotates about Z, then X, starting from identity; multiplying the base on the right then
        // applies the bob as a final tilt in view space.
        Matrix4f bobRotationMatrix = selvilin$cloudBobModelView
                .identity()
                .rotateZ(zRadians)
                .rotateX(xRadians);
        // With no base matrix at all, only the bob rotation is returned.
        if (baseModelViewMatrix != null) {
            bobRotationMatrix.mul(baseModelViewMatrix);
        }
        return bobRotationMatrix;
    }
}
