/*
 * Anti-aliasing choice, stored as a lowercase config name, shown as a UI label, and tested as an
 * on/off flag.
 */
package com.selvilin.shaders.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum AntiAliasingMode {
    OFF("off"),
    FXAA("fxaa");

    private final String serializedName;

    AntiAliasingMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    /**
     * Any mode other than OFF counts as enabled.
     */
    public boolean enabled() {
        return this != OFF;
    }

    public Component displayName() {
        return switch (this) {
            case OFF -> Component.literal("Anti-Aliasing: Off");
            case FXAA -> Component.literal("Anti-Aliasing: FXAA");
        };
    }

    /**
     * Parsing is lenient: null, blank or unknown names fall back to OFF. Input is lowercased with
     * Locale.ROOT, so "FXAA" or "Fxaa" both give FXAA.
     */
    public static AntiAliasingMode fromSerializedName(String serializedName) {
        if (serializedName == null || serializedName.isBlank()) {
            return OFF;
        }

        String normalized = serializedName.toLowerCase(Locale.ROOT);
        for (AntiAliasingMode mode : values()) {
            if (mode.serializedName.equals(normalized)) {
                return mode;
            }
        }
        return OFF;
    }
}
