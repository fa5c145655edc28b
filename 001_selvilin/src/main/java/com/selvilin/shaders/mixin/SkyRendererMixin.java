/*
 * Takes over the drawing of the sky's sun, moon and stars so that their shared orbit can be turned
 * about the vertical axis by a yaw from CustomCelestials. It also replaces the sun and moon size
 * literals with values from the same class. The head injection rebuilds the celestial sequence
 * through the invokers, nesting a pitch for each body inside the common yaw, then cancels the
 * vanilla method. Every push on the pose stack is matched by a pop.
 */
package com.selvilin.shaders.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selvilin.shaders.render.sky.CustomCelestials;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {
    /**
     * Each 30.0f literal in renderSun becomes whatever sunRenderScale returns, and the vanilla
     * number passed in is ignored, so the scale is read again each time the constant is loaded.
     */
    @ModifyConstant(
            method = "renderSun",
            constant = @Constant(floatValue = 30.0f))
    private float selvilin$scaleSun(float originalScale) {
        return CustomCelestials.sunRenderScale();
    }

    /**
     * Same swap for the 20.0f literals in renderMoon, using moonRenderScale.
     */
    @ModifyConstant(
            method = "renderMoon",
            constant = @Constant(floatValue = 20.0f))
    private float selvilin$scaleMoon(float originalScale) {
        return CustomCelestials.moonRenderScale();
    }

    /**
     * Mixin generates the bodies of these invokers to call the target's own methods of these
     * names, so the injected code below can reuse them with its own pose stack.
     */
    @Invoker("renderSun")
    protected abstract void selvilin$renderSun(float brightness, PoseStack poseStack);

    @Invoker("renderMoon")
    protected abstract void selvilin$renderMoon(MoonPhase moonPhase, float brightness, PoseStack poseStack);

    @Invoker("renderStars")
    protected abstract void selvilin$renderStars(float brightness, PoseStack poseStack);

    // Replaces the vanilla celestial rendering so the whole orbit can be rotated around the vertical axis.
    @Inject(
            method = "renderSunMoonAndStars",
            at = @At("HEAD"),
            cancellable = true)
    private void selvilin$renderCustomCelestialOrbit(
            PoseStack poseStack,
            float sunAngle,
            float moonAngle,
            float starAngle,
            MoonPhase moonPhase,
            float rainBrightness,
            float starBrightness,
            CallbackInfo ci) {
        // The yaw is pushed first so it sits outside each body's pitch: vertices are pitched by
        // their angle in radians, then turned by the yaw in degrees, and a yaw of 0 reduces this
        // to the pitch alone.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(CustomCelestials.orbitYawDegrees()));

        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotation(sunAngle));
        selvilin$renderSun(rainBrightness, poseStack);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotation(moonAngle));
        selvilin$renderMoon(moonPhase, rainBrightness, poseStack);
        poseStack.popPose();

        // Stars are skipped when their brightness is zero or below, so no star draw is issued
        // then.
        if (starBrightness > 0.0f) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotation(starAngle));
            selvilin$renderStars(starBrightness, poseStack);
            poseStack.popPose();
        }

        poseStack.popPose();
        // Cancelling at head keeps the vanilla body from drawing the sun, moon and stars a second
        // time without the yaw.
        ci.cancel();
    }
}
