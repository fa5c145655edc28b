/*
 * Defines the quality tiers shared by several shader features. Each tier carries a shadow-map
 * scale, a coverage scale, a terrain cascade limit and ambient-occlusion settings alongside its
 * config name. Names resolve case-insensitively, and the same name builds the display and
 * description translation keys.
 */
package com.selvilin.client.config;

import net.minecraft.network.chat.Component;

public enum ShaderQualityPreset {
  /**
   * OFF still carries shadow and coverage scales, but has zero cascades and zero occlusion
   * samples, radius and intensity.
   */
  OFF("off", 0.25F, 0.68F, 0, 0, 0.0F, 0.0F, true),
  LOW("low", 0.25F, 0.55F, 1, 4, 0.42F, 0.70F, true),
  /**
   * MEDIUM is stored as "normal", so its translation keys end in .normal.
   */
  MEDIUM("normal", 0.5F, 0.68F, 2, 6, 0.44F, 0.72F, false),
  HIGH("high", 1.0F, 0.85F, 3, 10, 0.50F, 0.84F, false),
  ULTRA("ultra", 1.5F, 1.0F, 3, 16, 0.58F, 0.96F, false);

  private final String serializedName;
  private final float shadowResolutionScale;
  private final float coverageScale;
  private final int maxTerrainCascades;
  private final int aoSampleCount;
  private final float aoRadius;
  private final float aoIntensity;
  private final boolean aoHalfRes;

  ShaderQualityPreset(
      String serializedName,
      float shadowResolutionScale,
      float coverageScale,
      int maxTerrainCascades,
      int aoSampleCount,
      float aoRadius,
      float aoIntensity,
      boolean aoHalfRes) {
    this.serializedName = serializedName;
    this.shadowResolutionScale = shadowResolutionScale;
    this.coverageScale = coverageScale;
    this.maxTerrainCascades = maxTerrainCascades;
    this.aoSampleCount = aoSampleCount;
    this.aoRadius = aoRadius;
    this.aoIntensity = aoIntensity;
    this.aoHalfRes = aoHalfRes;
  }

  public String serializedName() {
    return this.serializedName;
  }

  public boolean isEnabled() {
    return this != OFF;
  }

  public float shadowResolutionScale() {
    return this.shadowResolutionScale;
  }

  public float coverageScale() {
    return this.coverageScale;
  }

  public int maxTerrainCascades() {
    return this.maxTerrainCascades;
  }

  public int aoSampleCount() {
    return this.aoSampleCount;
  }

  public float aoRadius() {
    return this.aoRadius;
  }

  public float aoIntensity() {
    return this.aoIntensity;
  }

  public boolean aoHalfRes() {
    return this.aoHalfRes;
  }

  public Component displayName() {
    return Component.translatable("selvilin.shaders.quality." + this.serializedName);
  }

  /**
   * Builds on serializedName, so HIGH gives selvilin.shaders.quality.high.description.
   */
  public Component description() {
    return Component.translatable("selvilin.shaders.quality." + this.serializedName + ".description");
  }

  /**
   * Null or unknown names resolve to HIGH, not OFF as in AntiAliasingMode. "medium" is accepted as
   * an alias before the loop, which only matches "normal".
   */
  public static ShaderQualityPreset fromSerializedName(String value) {
    if (value == null) {
      return HIGH;
    }

    if ("medium".equalsIgnoreCase(value) || "normal".equalsIgnoreCase(value)) {
      return MEDIUM;
    }

    for (ShaderQualityPreset preset : values()) {
      if (preset.serializedName.equalsIgnoreCase(value)) {
        return preset;
      }
    }

    return HIGH;
  }
}
