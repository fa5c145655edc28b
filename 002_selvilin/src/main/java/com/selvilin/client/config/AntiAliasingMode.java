/*
 * Lists the anti-aliasing choices with the lowercase names used in the config file and in
 * translation keys.
 */
package com.selvilin.client.config;

import net.minecraft.network.chat.Component;

public enum AntiAliasingMode {
  OFF("off"),
  FXAA("fxaa");

  private final String serializedName;

  AntiAliasingMode(String serializedName) {
    this.serializedName = serializedName;
  }

  public String serializedName() {
    return this.serializedName;
  }

  public boolean isEnabled() {
    return this != OFF;
  }

  public Component displayName() {
    return Component.translatable("selvilin.shaders.antialiasing." + this.serializedName);
  }

  /**
   * Case-insensitive lookup; a null or unrecognised name resolves to OFF, so a bad config value
   * disables anti-aliasing.
   */
  public static AntiAliasingMode fromSerializedName(String value) {
    if (value == null) {
      return OFF;
    }

    for (AntiAliasingMode mode : values()) {
      if (mode.serializedName.equalsIgnoreCase(value)) {
        return mode;
      }
    }

    return OFF;
  }
}
