package com.selvilin.client.render;

import org.joml.Vector3f;

/**
 * Shared orbit definition for the custom sun and moon.
 *
 * <p>The celestial path is the vanilla sun arc rotated about the Y axis by
 * {@code ORBIT_YAW_DEGREES}; see {@link #setCelestialDirection}.
 */
public final class CustomCelestials {
    private static final float ORBIT_YAW_DEGREES = -45.0f;
    private static final float ORBIT_YAW_RADIANS = (float) Math.toRadians(ORBIT_YAW_DEGREES);
    private static final float ORBIT_YAW_SIN = (float) Math.sin(ORBIT_YAW_RADIANS);
    private static final float ORBIT_YAW_COS = (float) Math.cos(ORBIT_YAW_RADIANS);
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
     * Writes the unit direction towards the celestial body for the given orbit angle:
     * height follows cos(angle), the horizontal part is spread along the yawed axis.
     */
    public static void setCelestialDirection(float angle, Vector3f out) {
        float x = (float) Math.sin(angle);
        float y = (float) Math.cos(angle);
        // Scaling both horizontal parts of one sin(angle) by the sine and cosine of the yaw keeps
        // the vector unit length. With the -45 degree yaw, angle 0 gives (0, 1, 0) and angle pi/2
        // gives about (-0.707, 0, 0.707).
        out.set(x * ORBIT_YAW_SIN, y, x * ORBIT_YAW_COS);
    }
}
