/*
 * Defines four shadow quality levels, each with a resolution scale, a coverage scale and a terrain
 * cascade cap. A level is stored by its lowercase name and turned back into a preset by a
 * case-insensitive lookup that falls back to HIGH.
 */
package com.selvilin.client;

import net.minecraft.network.chat.Component;

public enum ShaderQualityPreset {
    /**
     * HIGH is the 1.0 baseline: LOW uses a quarter of the shadow resolution and ULTRA uses 1.5
     * times it, while both top levels allow 4 terrain cascades.
     */
    LOW("low", 0.25f, 0.68f, 2),
    NORMAL("normal", 0.75f, 0.85f, 3),
    HIGH("high", 1.0f, 1.0f, 4),
    ULTRA("ultra", 1.5f, 1.12f, 4);

    private final String serializedName;
    private final float shadowResolutionScale;
    private final float coverageScale;
    private final int maxTerrainCascades;

    ShaderQualityPreset(String serializedName, float shadowResolutionScale, float coverageScale, int maxTerrainCascades) {
        this.serializedName = serializedName;
        this.shadowResolutionScale = shadowResolutionScale;
        this.coverageScale = coverageScale;
        this.maxTerrainCascades = maxTerrainCascades;
    }

    public String serializedName() {
        return serializedName;
    }

    public float shadowResolutionScale() {
        return shadowResolutionScale;
    }

    public float coverageScale() {
        return coverageScale;
    }

    public int maxTerrainCascades() {
        return maxTerrainCascades;
    }

    /**
     * The serialized name also forms the translation key, e.g. "selvilin.shaders.quality.low".
     */
    public Component displayName() {
        return Component.translatable("selvilin.shaders.quality." + serializedName);
    }

    /**
     * Appends ".description" to the display key, for example
     * "selvilin.shaders.quality.ultra.description".
     */
    public Component description() {
        return Component.translatable("selvilin.shaders.quality." + serializedName + ".description");
    }

    /**
     * Null, empty or unknown names return HIGH instead of failing. Case is ignored, so "Ultra"
     * resolves to ULTRA.
     */
    public static ShaderQualityPreset fromSerializedName(String serializedName) {
        if (serializedName != null) {
            for (ShaderQualityPreset preset : values()) {
                if (preset.serializedName.equalsIgnoreCase(serializedName)) {
                    return preset;
                }
            }
        }
        return HIGH;
    }
}
