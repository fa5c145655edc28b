/*
 * Adds Selvilin lines to the right-hand column of the debug overlay each time that column's lines
 * are built. The draw counters are read straight from DrawStats on every call. The per-pass
 * timings pass through selvilin$updateProfileDisplayValues, which samples DrawStats, gates each
 * value on its ShaderPackManager pipeline flag and keeps the smoothed results in static fields.
 * Those fields are shared by every overlay instance, so all of them show the same numbers. The
 * formatting helpers turn the stored nanosecond values into "label 1.23ms" text.
 */
package com.selvilin.client.mixin;

import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.bloom.BloomRenderer;

import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends Selvilin draw counters and per-pass CPU and GPU timings to the right-hand debug column.
 * The timings refresh at most every 250 ms and are exponentially smoothed, so they stay readable
 * from frame to frame.
 */
@Mixin(DebugScreenOverlay.class)
public class DebugScreenOverlayMixin {

    /**
     * Resolved once at class load. It shows "?" when no mod container with id "selvilin" is found.
     */
    @Unique
    private static final String SELVILIN_VERSION = FabricLoader.getInstance().getModContainer("selvilin")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("?");

    /**
     * The interval is in nanoseconds because it is compared with differences of System.nanoTime()
     * readings, which are not wall-clock times.
     */
    @Unique
    private static final long SELVILIN_PROFILE_UPDATE_NANOS = 250_000_000L;

    /**
     * Each update moves the shown value 35% of the way toward the new sample. For example, with
     * 2.00 ms shown and a 4.00 ms sample, the display becomes 2.70 ms, and it keeps closing in on
     * 4.00 ms over later updates.
     */
    @Unique
    private static final double SELVILIN_PROFILE_SMOOTHING = 0.35;

    /**
     * The starting value is never used in the throttle subtraction. The initialized flag is false
     * on the first call, so the && stops before now - Long.MIN_VALUE could overflow.
     */
    @Unique
    private static long selvilin$lastProfileUpdateNanos = Long.MIN_VALUE;

    /**
     * Stays false until the first update copies the raw samples into the display fields. After
     * that it is never reset.
     */
    @Unique
    private static boolean selvilin$profileInitialized;

    /**
     * The display fields hold smoothed nanosecond values, not raw samples. A field whose pipeline
     * is disabled is set to 0 on every update.
     */
    @Unique
    private static long selvilin$displayShadowNanos;

    @Unique
    private static long selvilin$displayAoNanos;

    @Unique
    private static long selvilin$displayWaterNanos;

    @Unique
    private static long selvilin$displayCloudNanos;

    @Unique
    private static long selvilin$displayAtmosphereNanos;

    @Unique
    private static long selvilin$displayBloomNanos;

    @Unique
    private static long selvilin$displayFxaaNanos;

    @Unique
    private static long selvilin$displayMiscNanos;

    @Unique
    private static long selvilin$displayFrameNanos;

    /**
     * The GPU fields follow the same rules as the CPU fields. The post value has no pipeline flag,
     * so it is always smoothed.
     */
    @Unique
    private static long selvilin$displayGpuAoNanos;

    @Unique
    private static long selvilin$displayGpuWaterNanos;

    @Unique
    private static long selvilin$displayGpuCloudNanos;

    @Unique
    private static long selvilin$displayGpuAtmosphereNanos;

    @Unique
    private static long selvilin$displayGpuBloomNanos;

    @Unique
    private static long selvilin$displayGpuFxaaNanos;

    @Unique
    private static long selvilin$displayGpuPostNanos;

    /**
     * Converts nanoseconds to milliseconds with two decimals, so 1_234_567 becomes "1.23".
     * Locale.ROOT keeps the decimal separator a dot in every user locale.
     */
    @Unique
    private static String selvilin$formatMillis(long nanos) {
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0);
    }

    /**
     * For example, ("cpu ao", 1_234_567) gives "cpu ao 1.23ms".
     */
    @Unique
    private static String selvilin$formatPipeline(String label, long nanos) {
        return label + " " + selvilin$formatMillis(nanos) + "ms";
    }

    /**
     * Math.round brings the blend back to whole nanoseconds. For example, previous 1_000_000 and
     * current 2_000_000 give 1_350_000.
     */
    @Unique
    private static long selvilin$smoothNanos(long previous, long current) {
        return Math.round(previous + (current - previous) * SELVILIN_PROFILE_SMOOTHING);
    }

    /**
     * Called on every overlay build while shaders are on, but it does work only when no update has
     * happened yet or when at least the update interval has passed since the last one.
     */
    @Unique
    private static void selvilin$updateProfileDisplayValues() {
        long now = System.nanoTime();
        // A throttled call returns without touching any field, so the overlay keeps showing the
        // previous values.
        if (selvilin$profileInitialized && now - selvilin$lastProfileUpdateNanos < SELVILIN_PROFILE_UPDATE_NANOS) {
            return;
        }

        // Each flag is read once here, so the sampling below and the smoothing further down use
        // the same on/off decision.
        boolean shadowEnabled = ShaderPackManager.isShadowPipelineEnabled();
        boolean aoEnabled = ShaderPackManager.isAoPipelineEnabled();
        boolean waterEnabled = ShaderPackManager.isWaterPipelineEnabled();
        boolean cloudEnabled = ShaderPackManager.isVolumetricCloudsEnabled();
        boolean atmosphereEnabled = ShaderPackManager.isAtmosphericPipelineEnabled();
        boolean bloomEnabled = ShaderPackManager.isBloomPipelineEnabled();
        boolean fxaaEnabled = ShaderPackManager.isFxaaEnabled();

        // A disabled pass reads as 0 here instead of returning whatever DrawStats last recorded
        // for it.
        long shadowNanos = shadowEnabled ? DrawStats.getLastShadowTotalNanos() : 0L;
        long aoNanos = aoEnabled ? DrawStats.getLastAoExecuteNanos() : 0L;
        long waterNanos = waterEnabled ? DrawStats.getLastWaterTotalNanos() : 0L;
        long cloudNanos = cloudEnabled ? DrawStats.getLastCloudExecuteNanos() : 0L;
        long atmosphereNanos = atmosphereEnabled ? DrawStats.getLastAtmosphereExecuteNanos() : 0L;
        long bloomNanos = bloomEnabled ? DrawStats.getLastBloomExecuteNanos() : 0L;
        long fxaaNanos = fxaaEnabled ? DrawStats.getLastFxaaExecuteNanos() : 0L;
        // The misc, frame and GPU post timings have no pipeline flag, so they are always sampled.
        long miscNanos = DrawStats.getLastShaderMiscNanos();
        long frameNanos = DrawStats.getLastLevelRenderNanos();
        long gpuAoNanos = aoEnabled ? DrawStats.getLastGpuAoNanos() : 0L;
        long gpuWaterNanos = waterEnabled ? DrawStats.getLastGpuWaterNanos() : 0L;
        long gpuCloudNanos = cloudEnabled ? DrawStats.getLastGpuCloudNanos() : 0L;
        long gpuAtmosphereNanos = atmosphereEnabled ? DrawStats.getLastGpuAtmosphereNanos() : 0L;
        long gpuBloomNanos = bloomEnabled ? DrawStats.getLastGpuBloomNanos() : 0L;
        long gpuFxaaNanos = fxaaEnabled ? DrawStats.getLastGpuFxaaNanos() : 0L;
        long gpuPostNanos = DrawStats.getLastGpuPostNanos();

        // The first update takes the raw samples as they are. Without this, every value would
        // creep up from 0 over several updates.
        if (!selvilin$profileInitialized) {
            selvilin$displayShadowNanos = shadowNanos;
            selvilin$displayAoNanos = aoNanos;
            selvilin$displayWaterNanos = waterNanos;
            selvilin$displayCloudNanos = cloudNanos;
            selvilin$displayAtmosphereNanos = atmosphereNanos;
            selvilin$displayBloomNanos = bloomNanos;
            selvilin$displayFxaaNanos = fxaaNanos;
            selvilin$displayMiscNanos = miscNanos;
            selvilin$displayFrameNanos = frameNanos;
            selvilin$displayGpuAoNanos = gpuAoNanos;
            selvilin$displayGpuWaterNanos = gpuWaterNanos;
            selvilin$displayGpuCloudNanos = gpuCloudNanos;
            selvilin$displayGpuAtmosphereNanos = gpuAtmosphereNanos;
            selvilin$displayGpuBloomNanos = gpuBloomNanos;
            selvilin$displayGpuFxaaNanos = gpuFxaaNanos;
            selvilin$displayGpuPostNanos = gpuPostNanos;
            selvilin$profileInitialized = true;
        } else {
            // A disabled pass drops to 0 at once instead of fading out. When it is turned back on,
            // its smoothing starts from that 0.
            selvilin$displayShadowNanos = shadowEnabled ? selvilin$smoothNanos(selvilin$displayShadowNanos, shadowNanos) : 0L;
            selvilin$displayAoNanos = aoEnabled ? selvilin$smoothNanos(selvilin$displayAoNanos, aoNanos) : 0L;
            selvilin$displayWaterNanos = waterEnabled ? selvilin$smoothNanos(selvilin$displayWaterNanos, waterNanos) : 0L;
            selvilin$displayCloudNanos = cloudEnabled ? selvilin$smoothNanos(selvilin$displayCloudNanos, cloudNanos) : 0L;
            selvilin$displayAtmosphereNanos = atmosphereEnabled ? selvilin$smoothNanos(selvilin$displayAtmosphereNanos, atmosphereNanos) : 0L;
            selvilin$displayBloomNanos = bloomEnabled ? selvilin$smoothNanos(selvilin$displayBloomNanos, bloomNanos) : 0L;
            selvilin$displayFxaaNanos = fxaaEnabled ? selvilin$smoothNanos(selvilin$displayFxaaNanos, fxaaNanos) : 0L;
            selvilin$displayMiscNanos = selvilin$smoothNanos(selvilin$displayMiscNanos, miscNanos);
            selvilin$displayFrameNanos = selvilin$smoothNanos(selvilin$displayFrameNanos, frameNanos);
            selvilin$displayGpuAoNanos = aoEnabled ? selvilin$smoothNanos(selvilin$displayGpuAoNanos, gpuAoNanos) : 0L;
            selvilin$displayGpuWaterNanos = waterEnabled ? selvilin$smoothNanos(selvilin$displayGpuWaterNanos, gpuWaterNanos) : 0L;
            selvilin$displayGpuCloudNanos = cloudEnabled ? selvilin$smoothNanos(selvilin$displayGpuCloudNanos, gpuCloudNanos) : 0L;
            selvilin$displayGpuAtmosphereNanos = atmosphereEnabled ? selvilin$smoothNanos(selvilin$displayGpuAtmosphereNanos, gpuAtmosphereNanos) : 0L;
            selvilin$displayGpuBloomNanos = bloomEnabled ? selvilin$smoothNanos(selvilin$displayGpuBloomNanos, gpuBloomNanos) : 0L;
            selvilin$displayGpuFxaaNanos = fxaaEnabled ? selvilin$smoothNanos(selvilin$displayGpuFxaaNanos, gpuFxaaNanos) : 0L;
            selvilin$displayGpuPostNanos = selvilin$smoothNanos(selvilin$displayGpuPostNanos, gpuPostNanos);
        }

        // The timestamp is stored only after a real update, so the throttle counts from the last
        // update and not from the last call.
        selvilin$lastProfileUpdateNanos = now;
    }

    /**
     * Runs at the start of extractLines, so these entries go into the list before anything that
     * method adds itself afterwards.
     */
    @Inject(method = "extractLines", at = @At("HEAD"))
    private void selvilin$appendDebugLines(GuiGraphicsExtractor guiGraphicsExtractor, List<String> lines, boolean leftColumn, CallbackInfo ci) {
        // Selvilin lines go only into the right column.
        if (leftColumn) return;

        // The empty entry separates the Selvilin block from the lines before it.
        lines.add("");
        lines.add("Selvilin " + SELVILIN_VERSION);
        // The draw counters come before the shader check, so they are shown even when shaders are
        // off.
        lines.add(String.format(
                Locale.ROOT,
                "core draws total %d | vanilla %d | opt %d | desc pushes %d",
                DrawStats.getLastTotalDraws(),
                DrawStats.getLastVanillaDraws(),
                DrawStats.getLastOptimizedDraws(),
                DrawStats.getLastDescriptorPushes()
        ));

        // Returning here skips the profile update, so the smoothed values stay frozen while
        // shaders are off. Once shaders return, smoothing resumes from those stale values.
        if (!ShaderPackManager.areShadersEnabled()) {
            lines.add("Shaders off");
            return;
        }

        // The update has to run before the lines below, because they read the display fields it
        // writes.
        selvilin$updateProfileDisplayValues();

        lines.add(String.join(" | ",
                selvilin$formatPipeline("cpu shadow", selvilin$displayShadowNanos),
                selvilin$formatPipeline("cpu ao", selvilin$displayAoNanos),
                selvilin$formatPipeline("cpu water", selvilin$displayWaterNanos)
        ));
        lines.add(String.join(" | ",
                selvilin$formatPipeline("cpu cloud", selvilin$displayCloudNanos),
                selvilin$formatPipeline("cpu atmos", selvilin$displayAtmosphereNanos),
                selvilin$formatPipeline("cpu bloom", selvilin$displayBloomNanos),
                selvilin$formatPipeline("cpu fxaa", selvilin$displayFxaaNanos)
        ));
        // The cloud trace sizes come straight from DrawStats and are not smoothed. The line
        // appears only while volumetric clouds are on.
        if (ShaderPackManager.isVolumetricCloudsEnabled()) {
            lines.add(String.format(
                    Locale.ROOT,
                    "cloud trace %dx%d | steps %d | bands %d",
                    DrawStats.getLastCloudTraceWidth(),
                    DrawStats.getLastCloudTraceHeight(),
                    DrawStats.getLastCloudMaxSteps(),
                    DrawStats.getLastCloudBandCount()
            ));
        }
        // BloomRenderer adds its own lines here. The null check skips this when the pipeline is on
        // but no instance exists.
        if (ShaderPackManager.isBloomPipelineEnabled() && BloomRenderer.getInstance() != null) {
            BloomRenderer.getInstance().appendDebugText(lines);
        }
        lines.add(String.join(" | ",
                selvilin$formatPipeline("cpu misc", selvilin$displayMiscNanos),
                selvilin$formatPipeline("cpu frame", selvilin$displayFrameNanos)
        ));
        // The GPU timings go on separate lines after the CPU misc and frame line. They use display
        // fields that were smoothed the same way.
        lines.add(String.join(" | ",
                selvilin$formatPipeline("gpu ao", selvilin$displayGpuAoNanos),
                selvilin$formatPipeline("gpu water", selvilin$displayGpuWaterNanos),
                selvilin$formatPipeline("gpu cloud", selvilin$displayGpuCloudNanos)
        ));
        lines.add(String.join(" | ",
                selvilin$formatPipeline("gpu atmos", selvilin$displayGpuAtmosphereNanos),
                selvilin$formatPipeline("gpu bloom", selvilin$displayGpuBloomNanos),
                selvilin$formatPipeline("gpu fxaa", selvilin$displayGpuFxaaNanos),
                selvilin$formatPipeline("gpu post", selvilin$displayGpuPostNanos)
        ));
    }
}
