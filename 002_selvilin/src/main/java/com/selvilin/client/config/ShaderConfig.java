/*
 * Holds shader settings and moves them to and from a pretty-printed JSON file in the game's config
 * folder. load returns defaults when the file is missing, empty or unreadable. Otherwise it
 * normalises each stored name through the preset and anti-aliasing enums and fills blanks with
 * fallbacks, including a legacy single quality value. save writes the current fields back
 * unchanged. Presets and the anti-aliasing mode are kept as serialized names rather than enum
 * values, so reading them as enums needs the enums' lookups.
 */
package com.selvilin.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Shader settings stored as JSON in config/selvilin-shaders.json under the game directory. Gson
 * reads and writes the package-private fields directly.
 */
public final class ShaderConfig {
  /**
   * Default pack id, also substituted on load when the stored id is null.
   */
  public static final String BUILTIN_PACK_ID = "__builtin__";
  private static final Logger LOGGER = LogUtils.getLogger();
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final String CONFIG_FILE_NAME = "selvilin-shaders.json";

  boolean enabled;
  String selectedPackId;
  String shadowQualityPreset;
  /**
   * Gson accepts either key when reading but writes only aoQualityPreset, so a config read from
   * the older key is saved under the new one.
   */
  @SerializedName(value = "aoQualityPreset", alternate = "ssaoQualityPreset")
  String aoQualityPreset;
  String waterQualityPreset;
  String cloudQualityPreset;
  String atmosphericQualityPreset;
  /**
   * Boxed so that a missing or null JSON value stays distinguishable; isBloomEnabled and load both
   * treat null as true.
   */
  Boolean bloomEnabled;
  String antiAliasingMode;
  // Legacy field retained only for migrating older configs.
  String qualityPreset;

  /**
   * Defaults used for a missing or unreadable file. Gson also starts from this no-argument
   * constructor, so keys absent from the JSON keep these values.
   */
  ShaderConfig() {
    this(
        true,
        BUILTIN_PACK_ID,
        ShaderQualityPreset.MEDIUM.serializedName(),
        ShaderQualityPreset.OFF.serializedName(),
        ShaderQualityPreset.MEDIUM.serializedName(),
        ShaderQualityPreset.OFF.serializedName(),
        ShaderQualityPreset.MEDIUM.serializedName(),
        true,
        AntiAliasingMode.OFF.serializedName());
  }

  /**
   * Shorter signature: through the chained constructors, cloud quality defaults to off and
   * atmospheric quality to normal.
   */
  public ShaderConfig(
      boolean enabled,
      String selectedPackId,
      String shadowQualityPreset,
      String aoQualityPreset,
      String waterQualityPreset,
      boolean bloomEnabled,
      String antiAliasingMode) {
    this(
        enabled,
        selectedPackId,
        shadowQualityPreset,
        aoQualityPreset,
        waterQualityPreset,
        ShaderQualityPreset.OFF.serializedName(),
        bloomEnabled,
        antiAliasingMode);
  }

  public ShaderConfig(
      boolean enabled,
      String selectedPackId,
      String shadowQualityPreset,
      String aoQualityPreset,
      String waterQualityPreset,
      String cloudQualityPreset,
      boolean bloomEnabled,
      String antiAliasingMode) {
    this(
        enabled,
        selectedPackId,
        shadowQualityPreset,
        aoQualityPreset,
        waterQualityPreset,
        cloudQualityPreset,
        ShaderQualityPreset.MEDIUM.serializedName(),
        bloomEnabled,
        antiAliasingMode);
  }

  public ShaderConfig(
      boolean enabled,
      String selectedPackId,
      String shadowQualityPreset,
      String aoQualityPreset,
      String waterQualityPreset,
      String cloudQualityPreset,
      String atmosphericQualityPreset,
      boolean bloomEnabled,
      String antiAliasingMode) {
    this.enabled = enabled;
    this.selectedPackId = selectedPackId;
    this.shadowQualityPreset = shadowQualityPreset;
    this.aoQualityPreset = aoQualityPreset;
    this.waterQualityPreset = waterQualityPreset;
    this.cloudQualityPreset = cloudQualityPreset;
    this.atmosphericQualityPreset = atmosphericQualityPreset;
    this.bloomEnabled = bloomEnabled;
    this.antiAliasingMode = antiAliasingMode;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public String getSelectedPackId() {
    return this.selectedPackId;
  }

  public String getShadowQualityPreset() {
    return this.shadowQualityPreset;
  }

  public String getAoQualityPreset() {
    return this.aoQualityPreset;
  }

  public String getWaterQualityPreset() {
    return this.waterQualityPreset;
  }

  public String getCloudQualityPreset() {
    return this.cloudQualityPreset;
  }

  public String getAtmosphericQualityPreset() {
    return this.atmosphericQualityPreset;
  }

  public boolean isBloomEnabled() {
    return this.bloomEnabled == null || this.bloomEnabled;
  }

  public String getAntiAliasingMode() {
    return this.antiAliasingMode;
  }

  public static ShaderConfig load() {
    Path configPath = getConfigPath();
    if (!Files.isRegularFile(configPath)) {
      return new ShaderConfig();
    }

    try (Reader reader = Files.newBufferedReader(configPath)) {
      ShaderConfig loaded = GSON.fromJson(reader, ShaderConfig.class);
      // fromJson gives null for an empty file, which is then treated like a missing one.
      if (loaded == null) {
        return new ShaderConfig();
      }

      // The legacy single preset only feeds the shadow and water fallbacks. A blank value gives
      // "normal"; otherwise the value is normalised, so "LOW" becomes "low" and an unknown word
      // becomes "high".
      String legacyQualityPreset = loaded.qualityPreset == null || loaded.qualityPreset.isBlank()
          ? ShaderQualityPreset.MEDIUM.serializedName()
          : ShaderQualityPreset.fromSerializedName(loaded.qualityPreset).serializedName();

      // Rebuilding through the constructor normalises every name and leaves qualityPreset null.
      // Null or blank per-feature presets fall back: ao and cloud to off, atmospheric to normal.
      return new ShaderConfig(
          loaded.enabled,
          loaded.selectedPackId == null ? BUILTIN_PACK_ID : loaded.selectedPackId,
          resolveQualityPresetName(loaded.shadowQualityPreset, legacyQualityPreset),
          resolveQualityPresetName(loaded.aoQualityPreset, ShaderQualityPreset.OFF.serializedName()),
          resolveQualityPresetName(loaded.waterQualityPreset, legacyQualityPreset),
          resolveQualityPresetName(loaded.cloudQualityPreset, ShaderQualityPreset.OFF.serializedName()),
          resolveQualityPresetName(loaded.atmosphericQualityPreset, ShaderQualityPreset.MEDIUM.serializedName()),
          resolveBloomEnabled(loaded.bloomEnabled),
          resolveAntiAliasingModeName(loaded.antiAliasingMode));
    } catch (Exception exception) {
      // Any failure, including malformed JSON, is logged and yields defaults instead of
      // propagating.
      LOGGER.error("Failed to load Selvilin shader settings from {}", configPath, exception);
      return new ShaderConfig();
    }
  }

  public void save() {
    Path configPath = getConfigPath();

    try {
      // Creates the config folder first. Only IOException is caught, and the fields are written as
      // they are, without the normalisation load applies.
      Files.createDirectories(configPath.getParent());
      try (Writer writer = Files.newBufferedWriter(configPath)) {
        GSON.toJson(this, writer);
      }
    } catch (IOException exception) {
      LOGGER.error("Failed to save Selvilin shader settings to {}", configPath, exception);
    }
  }

  /**
   * A name that is present but unknown skips the fallback: it goes through fromSerializedName and
   * becomes "high".
   */
  private static String resolveQualityPresetName(String requestedPreset, String fallbackPreset) {
    if (requestedPreset == null || requestedPreset.isBlank()) {
      return fallbackPreset;
    }

    return ShaderQualityPreset.fromSerializedName(requestedPreset).serializedName();
  }

  private static String resolveAntiAliasingModeName(String requestedMode) {
    return AntiAliasingMode.fromSerializedName(requestedMode).serializedName();
  }

  private static boolean resolveBloomEnabled(Boolean requestedBloomEnabled) {
    return requestedBloomEnabled == null || requestedBloomEnabled;
  }

  private static Path getConfigPath() {
    return FabricLoader.getInstance().getGameDir().resolve("config").resolve(CONFIG_FILE_NAME);
  }
}
