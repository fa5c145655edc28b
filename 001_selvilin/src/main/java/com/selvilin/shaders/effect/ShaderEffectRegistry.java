/*
 * Holds seven effects, each registered once by id in a static block, in a fixed insertion order.
 * applyState copies each flag of a ShaderPipelineState onto the effect with the same id.
 * reloadResources then reaches only effects whose flag is set, so it acts on whatever state was
 * applied last. close reaches every effect, whatever its flag.
 */
package com.selvilin.shaders.effect;

import com.selvilin.shaders.runtime.ShaderPipelineState;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShaderEffectRegistry {
    /**
     * LinkedHashMap keeps registration order, so effects, reloadResources and close all visit
     * shadows first and fxaa last.
     */
    private static final Map<String, ShaderEffect> EFFECTS = new LinkedHashMap<>();

    static {
        register(new BasicShaderEffect("shadows"));
        register(new BasicShaderEffect("ao"));
        register(new BasicShaderEffect("water"));
        register(new BasicShaderEffect("clouds"));
        register(new BasicShaderEffect("atmosphere"));
        register(new BasicShaderEffect("bloom"));
        register(new BasicShaderEffect("fxaa"));
    }

    private ShaderEffectRegistry() {
    }

    public static Collection<ShaderEffect> effects() {
        // Returns the map's live values view rather than a copy.
        return EFFECTS.values();
    }

    public static void applyState(ShaderPipelineState state) {
        set("shadows", state.shadowsEnabled());
        set("ao", state.aoEnabled());
        set("water", state.waterEnabled());
        set("clouds", state.cloudsEnabled());
        set("atmosphere", state.atmosphereEnabled());
        set("bloom", state.bloomEnabled());
        set("fxaa", state.fxaaEnabled());
    }

    public static void reloadResources() {
        for (ShaderEffect effect : EFFECTS.values()) {
            if (effect.enabled()) {
                effect.reloadResources();
            }
        }
    }

    public static void close() {
        for (ShaderEffect effect : EFFECTS.values()) {
            effect.close();
        }
    }

    private static void register(ShaderEffect effect) {
        // A second effect with the same id would replace the first but keep the first one's
        // position.
        EFFECTS.put(effect.id(), effect);
    }

    private static void set(String id, boolean enabled) {
        // An id with no registered effect is ignored without error.
        ShaderEffect effect = EFFECTS.get(id);
        if (effect != null) {
            effect.setEnabled(enabled);
        }
    }
}
