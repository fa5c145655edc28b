/*
 * Holds the fixed sun and moon settings and turns an orbit angle into a unit direction whose arc
 * lies in a vertical plane turned by the fixed yaw, so the sky path runs diagonally rather than
 * along an axis.
 */
package com.selvilin.client;

import org.joml.Vector3f;

public final class CustomCelestials {
    private static final float ORBIT_YAW_DEGREES = -45.0f;
    private static final float ORBIT_YAW_RADIANS = (float)Math.toRadians(ORBIT_YAW_DEGREES);
    private static final float ORBIT_YAW_SIN = (float)Math.sin(ORBIT_YAW_RADIANS);
    private static final float ORBIT_YAW_COS = (float)Math.cos(ORBIT_YAW_RADIANS);
    private static final float SUN_RENDER_SCALE = 10.0f;
    private static final float MOON_RENDER_SCALE = 10.0f;

    private CustomCelestials() {
    }

    public static float getOrbitYawDegrees() {
        return ORBIT_YAW_DEGREES;
    }

    public static float getSunRenderScale() {
        return SUN_RENDER_SCALE;
    }

    public static float getMoonRenderScale() {
        return MOON_RENDER_SCALE;
    }

    /**
     * The angle is in radians from straight up: 0 gives (0, 1, 0), and π/2 gives about (-0.707, 0,
     * 0.707), because sin and cos of -45° are -0.707 and 0.707; the result always has unit length.
     */
    public static void setCelestialDirection(float angle, Vector3f out) {
        float horizontal = (float)Math.sin(angle);
        out.set(horizontal * ORBIT_YAW_SIN, (float)Math.cos(angle), horizontal * ORBIT_YAW_COS);
    }
}
