/*
 * Snapshot of which render effects are active, derived from the config. Each effect flag is ANDed
 * with the master enabled switch, so disabling shaders turns every effect off. hasAnyEffect is
 * then false, which ShaderPipelines.ensureInitialized uses to drop all pipelines.
 */
package com.selvilin.shaders.runtime;

import com.selvilin.shaders.config.ShaderConfig;

public record ShaderPipelineState(
        boolean shadersEnabled,
        boolean shadowsEnabled,
        boolean aoEnabled,
        boolean waterEnabled,
        boolean cloudsEnabled,
        boolean atmosphereEnabled,
        boolean bloomEnabled,
        boolean fxaaEnabled
) {
    public static ShaderPipelineState fromConfig(ShaderConfig config) {
        boolean enabled = config.enabled();
        return new ShaderPipelineState(
                enabled,
                enabled && config.shadowQualityPreset().enabled(),
                enabled && config.aoQualityPreset().enabled(),
                enabled && config.waterQualityPreset().enabled(),
                enabled && config.cloudQualityPreset().enabled(),
                enabled && config.atmosphereQualityPreset().enabled(),
                enabled && config.bloomEnabled(),
                enabled && config.antiAliasingMode().enabled()
        );
    }

    /**
     * shadersEnabled is left out, so this is false when shaders are on but every preset and toggle
     * is off.
     */
    public boolean hasAnyEffect() {
        return shadowsEnabled
                || aoEnabled
                || waterEnabled
                || cloudsEnabled
                || atmosphereEnabled
                || bloomEnabled
                || fxaaEnabled;
    }
}
