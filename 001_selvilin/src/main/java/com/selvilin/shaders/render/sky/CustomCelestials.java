/*
 * Holds fixed sun and moon render constants, and turns an orbit angle into a unit direction tilted
 * by a -45 degree yaw. The direction is written into a vector the caller supplies.
 */
package com.selvilin.shaders.render.sky;

import org.joml.Vector3f;

public final class CustomCelestials {
    private static final float CELESTIAL_YAW_RADIANS = (float)Math.toRadians(-45.0D);
    private static final float CELESTIAL_YAW_DEGREES = -45.0F;
    private static final float SUN_RENDER_SCALE = 10.0F;
    private static final float MOON_RENDER_SCALE = 10.0F;

    private CustomCelestials() {}

    public static float orbitYawDegrees() {
        return CELESTIAL_YAW_DEGREES;
    }

    public static float sunRenderScale() {
        return SUN_RENDER_SCALE;
    }

    public static float moonRenderScale() {
        return MOON_RENDER_SCALE;
    }

    public static void setCelestialDirection(float angleRadians, Vector3f output) {
        float horizontal = (float)Math.sin(angleRadians);
        float cosYaw = (float)Math.cos(CELESTIAL_YAW_RADIANS);
        float sinYaw = (float)Math.sin(CELESTIAL_YAW_RADIANS);
        // Angle 0 gives (0, 1, 0), straight up; angle π/2 gives about (-0.707, 0, 0.707) on the
        // horizon.
        output.set(horizontal * sinYaw, (float)Math.cos(angleRadians), horizontal * cosYaw).normalize();
    }
}
