/*
 * Runs after LevelRenderer.render returns and applies the enabled late passes to the main render
 * target. The passes run in order: volumetric clouds, atmosphere, bloom, then FXAA.
 * SelvilinPostChain supplies the frame's first source and an output target for each pass. Each
 * pass that succeeds makes its output the next pass's source, and the final image is copied back
 * to the main target. The outer finally ends the GPU pass profiler frame and publishes DrawStats
 * after every render, including early returns and failures.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.atmosphere.AtmosphereRenderer;
import com.selvilin.client.render.bloom.BloomRenderer;
import com.selvilin.client.render.cloud.VolumetricCloudRenderer;
import com.selvilin.client.render.fxaa.FXAARenderer;
import com.selvilin.client.render.post.SelvilinPostChain;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererBloomMixin {

    /**
     * These shadow fields give the injection the game renderer, which owns the main target, and
     * the level render state that the atmosphere pass needs.
     */
    @Shadow
    @Final
    private GameRenderer gameRenderer;

    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    @Inject(method = "render", at = @At("RETURN"))
    private void selvilin$executeLatePostProcessing(
            GraphicsResourceAllocator graphicsResourceAllocator,
            DeltaTracker deltaTracker,
            boolean renderOutline,
            CameraRenderState camera,
            Matrix4fc frustumMatrix,
            GpuBufferSlice shaderFog,
            Vector4f fogColor,
            boolean shouldRenderSky,
            CallbackInfo ci
    ) {
        // Every return inside this try still reaches the finally, so profiling and stats
        // publication never get skipped.
        try {
            RenderTarget mainTarget = gameRenderer.mainRenderTarget();
            // Without a main target that has a color texture there is nothing to post-process, so
            // the method stops here.
            if (mainTarget == null || mainTarget.getColorTexture() == null) {
                return;
            }

            // Clouds count as a pass only when they are enabled and were requested this frame.
            VolumetricCloudRenderer clouds = VolumetricCloudRenderer.isEnabled()
                    ? VolumetricCloudRenderer.getInstance() : null;
            boolean cloudPending = clouds != null && clouds.isRequestedThisFrame();

            AtmosphereRenderer atmosphere = AtmosphereRenderer.isEnabled()
                    ? AtmosphereRenderer.getInstance() : null;
            if (atmosphere != null) {
                // beginFrame has to run before isPreparedThisFrame is checked, because the pending
                // decision depends on what beginFrame prepared.
                atmosphere.beginFrame(camera, levelRenderState, frustumMatrix, fogColor, mainTarget);
            }
            boolean atmospherePending = atmosphere != null && atmosphere.isPreparedThisFrame();

            BloomRenderer bloom = BloomRenderer.isEnabled() ? BloomRenderer.getInstance() : null;
            FXAARenderer fxaa = FXAARenderer.isEnabled() ? FXAARenderer.getInstance() : null;
            // passCount is the number of passes that will run. For example, clouds plus bloom give
            // 2.
            int passCount = 0;
            if (cloudPending) {
                passCount++;
            }
            if (atmospherePending) {
                passCount++;
            }
            if (bloom != null) {
                passCount++;
            }
            if (fxaa != null) {
                passCount++;
            }
            // When no pass is active, the post chain is never started.
            if (passCount == 0) {
                return;
            }

            SelvilinPostChain postChain = SelvilinPostChain.getInstance();
            RenderTarget currentSource = postChain.beginFrame(mainTarget);
            // Each pass calls outputTarget with the number of passes still left, itself included.
            // With clouds and bloom, the cloud pass passes 2 and bloom passes 1.
            int remainingPasses = passCount;

            // The encoder is created lazily by the first pass that runs, and cloud, atmosphere and
            // bloom share it.
            CommandEncoder latePostEncoder = null;
            try {
                if (cloudPending) {
                    RenderTarget outputTarget = postChain.outputTarget(currentSource, mainTarget, remainingPasses);
                    latePostEncoder = RenderSystem.getDevice().createCommandEncoder();
                    // If execute returns false, currentSource stays as it was, so the next pass
                    // reads the previous image. remainingPasses still goes down either way.
                    if (clouds.execute(latePostEncoder, currentSource, outputTarget, mainTarget)) {
                        currentSource = outputTarget;
                    }
                    remainingPasses--;
                }

                if (atmospherePending) {
                    RenderTarget outputTarget = postChain.outputTarget(currentSource, mainTarget, remainingPasses);
                    if (latePostEncoder == null) {
                        latePostEncoder = RenderSystem.getDevice().createCommandEncoder();
                    }
                    if (atmosphere.execute(latePostEncoder, currentSource, outputTarget, mainTarget)) {
                        currentSource = outputTarget;
                    }
                    remainingPasses--;
                }

                if (bloom != null) {
                    RenderTarget outputTarget = postChain.outputTarget(currentSource, mainTarget, remainingPasses);
                    if (latePostEncoder == null) {
                        latePostEncoder = RenderSystem.getDevice().createCommandEncoder();
                    }
                    if (bloom.execute(latePostEncoder, currentSource, outputTarget)) {
                        currentSource = outputTarget;
                    }
                    remainingPasses--;
                }

                // Without FXAA, the result is copied to main on the shared encoder before it is
                // submitted. No copy is made when the last output is already mainTarget.
                if (fxaa == null && latePostEncoder != null && currentSource != mainTarget) {
                    postChain.copyToMain(latePostEncoder, currentSource, mainTarget);
                    currentSource = mainTarget;
                }
            } finally {
                // Submitting in finally sends the recorded commands even if one of the passes
                // throws.
                if (latePostEncoder != null) {
                    latePostEncoder.submit();
                }
            }

            // FXAA records on its own encoder, which is created after the shared one has been
            // submitted.
            if (fxaa != null) {
                RenderTarget outputTarget = postChain.outputTarget(currentSource, mainTarget, remainingPasses);
                CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
                try {
                    if (fxaa.execute(encoder, currentSource, outputTarget)) {
                        currentSource = outputTarget;
                        // After a successful FXAA pass, the copy to main is recorded on the same
                        // encoder, so one submission covers both steps.
                        postChain.copyToMain(encoder, currentSource, mainTarget);
                        currentSource = mainTarget;
                    }
                } finally {
                    encoder.submit();
                }
            }
            // This two-argument call runs on every path that gets here. When an earlier copy
            // already ran, currentSource is mainTarget.
            postChain.copyToMain(currentSource, mainTarget);
        } finally {
            // This is the last step of each render call. It closes the profiler frame before the
            // stats for that frame are published.
            GpuPassProfiler.endFrame();
            DrawStats.publishFrameStats();
        }
    }
}
