/*
 * Lets volumetric clouds take over vanilla cloud drawing. At the head of CloudRenderer.render, if
 * the volumetric renderer is enabled, every argument of the call is passed to it as a request. The
 * vanilla call is cancelled only when the request returns true. Otherwise, or when the renderer is
 * disabled, vanilla clouds draw as usual.
 */
package com.selvilin.shaders.mixin;

import com.selvilin.shaders.render.cloud.VolumetricCloudRenderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void selvilin$renderVolumetricClouds(
            int cloudColor,
            CloudStatus cloudStatus,
            float cloudHeight,
            int cloudRange,
            Vec3 cameraPos,
            long gameTime,
            float partialTick,
            CallbackInfo ci
    ) {
        if (!VolumetricCloudRenderer.isEnabled()) {
            return;
        }

        if (VolumetricCloudRenderer.get().request(cloudColor, cloudStatus, cloudHeight, cloudRange, cameraPos, gameTime, partialTick)) {
            ci.cancel();
        }
    }
}
