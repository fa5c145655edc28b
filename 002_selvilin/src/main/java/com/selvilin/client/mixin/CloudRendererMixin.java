/*
 * Lets a volumetric cloud renderer take over vanilla cloud drawing. Before render runs, the hook
 * forwards every argument to that renderer when it is enabled, and cancels vanilla only on
 * success.
 */
package com.selvilin.client.mixin;

import com.selvilin.client.render.cloud.VolumetricCloudRenderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {

    @Inject(
        method = "render",
        at = @At("HEAD"),
        cancellable = true
    )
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
        VolumetricCloudRenderer renderer = VolumetricCloudRenderer.getInstance();
        // A missing instance or a false result leaves render uncancelled, so vanilla clouds draw
        // for that call.
        if (renderer != null && renderer.render(cloudColor, cloudStatus, cloudHeight, cloudRange, cameraPos, gameTime, partialTick)) {
            ci.cancel();
        }
    }
}
