/*
 * Keeps the client's shader settings, the chosen external shader pack and the running render
 * features in step with each other. All of this is shared through two static fields: a
 * ShaderConfig and an ActiveShaderPipelines snapshot derived from it. init loads the config and
 * prepares the generated pack folder on disk. bootstrap and applySelection then align the options'
 * resource pack lists and the pack repository, and start a resource reload when something changed.
 * An external pack, whether a folder or a zip, is copied into one generated resource pack with its
 * own pack.mcmeta, and that pack is placed last in the selected list. A settings change writes and
 * saves a new config, then either re-syncs the render subsystems in place or, when a pipeline
 * turns on or off, reloads resources and re-syncs on the client thread once the reload ends.
 */
package com.selvilin.client.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.selvilin.client.config.AntiAliasingMode;
import com.selvilin.client.config.ShaderConfig;
import com.selvilin.client.config.ShaderQualityPreset;
import com.selvilin.client.render.GpuPassProfiler;
import com.selvilin.client.render.SceneLightUniforms;
import com.selvilin.client.render.ao.AOPipelines;
import com.selvilin.client.render.ao.AORenderer;
import com.selvilin.client.render.atmosphere.AtmospherePipelines;
import com.selvilin.client.render.atmosphere.AtmosphereRenderer;
import com.selvilin.client.render.bloom.BloomPipelines;
import com.selvilin.client.render.bloom.BloomRenderer;
import com.selvilin.client.render.cloud.VolumetricCloudPipelines;
import com.selvilin.client.render.cloud.VolumetricCloudRenderer;
import com.selvilin.client.render.fxaa.FXAAPipelines;
import com.selvilin.client.render.fxaa.FXAARenderer;
import com.selvilin.client.render.post.SelvilinPostChain;
import com.selvilin.client.render.shadow.EntityShadowPipelines;
import com.selvilin.client.render.shadow.ShadowPipelines;
import com.selvilin.client.render.shadow.ShadowRenderer;
import com.selvilin.client.render.terrain.TerrainWindPipelines;
import com.selvilin.client.render.water.WaterPipelines;
import com.selvilin.client.render.water.WaterSceneCapture;
import com.selvilin.client.render.water.WaterUniforms;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;

public final class ShaderPackManager {
	/**
	 * Sentinel selected-pack id meaning no external pack is used. Blank, unknown and failing
	 * selections are all turned into this value by normalizeSelectedPackId and by the fallback
	 * paths below.
	 */
	public static final String BUILTIN_PACK_ID = "__builtin__";

	/**
	 * Snapshot of which render features are on. computeActivePipelines ANDs each feature flag with
	 * shadersEnabled, so turning shaders off makes every flag false whatever the presets say.
	 */
	public record ActiveShaderPipelines(
		boolean shadersEnabled,
		boolean shadowPipelineEnabled,
		boolean aoPipelineEnabled,
		boolean waterPipelineEnabled,
		boolean volumetricCloudsEnabled,
		boolean atmosphericPipelineEnabled,
		boolean bloomEnabled,
		boolean fxaaEnabled
	) {
		/**
		 * shadersEnabled alone does not count. With shaders on but every preset OFF, bloom off and
		 * anti-aliasing off, this returns false.
		 */
		public boolean hasActivePipelines() {
			return this.shadowPipelineEnabled
				|| this.aoPipelineEnabled
				|| this.waterPipelineEnabled
				|| this.volumetricCloudsEnabled
				|| this.atmosphericPipelineEnabled
				|| this.bloomEnabled
				|| this.fxaaEnabled;
		}

		/**
		 * Only the shadow and water pipelines need scene light uniforms. syncRuntimeState closes
		 * SceneLightUniforms whenever this is false.
		 */
		public boolean usesSceneLightUniforms() {
			return this.shadowPipelineEnabled || this.waterPipelineEnabled;
		}
	}

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * The same pretty-printing instance both reads and writes the generated pack.mcmeta.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String ACTIVE_PACK_DIRECTORY_NAME = "selvilin_shaderpack_active";
	/**
	 * Resource pack lists name folder packs with the file/ prefix, so this id refers to the
	 * directory returned by getActivePackDirectory. It must be kept in sync with
	 * ACTIVE_PACK_DIRECTORY_NAME.
	 */
	private static final String ACTIVE_PACK_ID = "file/" + ACTIVE_PACK_DIRECTORY_NAME;

	/**
	 * Starts all false and is only recomputed by syncRuntimeState, first from init.
	 */
	private static ActiveShaderPipelines activePipelines = new ActiveShaderPipelines(false, false, false, false, false, false, false, false);
	/**
	 * Used until init replaces it with ShaderConfig.load(). Arguments run: enabled, pack id, then
	 * the shadow, AO, water, cloud and atmospheric presets, bloom, anti-aliasing mode. This
	 * matches the per-category null defaults used throughout.
	 */
	private static ShaderConfig config = new ShaderConfig(
		true,
		BUILTIN_PACK_ID,
		ShaderQualityPreset.MEDIUM.serializedName(),
		ShaderQualityPreset.OFF.serializedName(),
		ShaderQualityPreset.MEDIUM.serializedName(),
		ShaderQualityPreset.OFF.serializedName(),
		ShaderQualityPreset.MEDIUM.serializedName(),
		true,
		AntiAliasingMode.OFF.serializedName()
	);

	private ShaderPackManager() {
	}

	public static void init() {
		// The config is loaded first because prepareGeneratedPackDirectory reads it and may reset
		// it to the built-in pack. A failure there is only logged, and syncRuntimeState still runs
		// so the render features match whatever config remains.
		config = ShaderConfig.load();
		ShaderPackScanner.ensureShaderPackDirectory();
		try {
			prepareGeneratedPackDirectory();
		} catch (IOException exception) {
			LOGGER.error("Failed to prepare Selvilin generated shader pack", exception);
		}
		syncRuntimeState();
	}

	public static void bootstrap(Minecraft minecraft) {
		try {
			// With forceRebuild false, the generated pack is rebuilt only when its folder or
			// current metadata is missing. Options are saved even when nothing changed.
			boolean reloadRequired = syncSelectedShaderPack(minecraft, false);
			minecraft.options.save();
			if (reloadRequired) {
				// The reload is asynchronous. Its completion hops to the client thread through
				// minecraft.execute before touching render state. On failure that step is skipped
				// and only a log entry remains.
				minecraft.reloadResourcePacks().whenComplete((ignored, throwable) -> {
					if (throwable != null) {
						LOGGER.error("Failed to reload shader resources during client bootstrap", throwable);
						return;
					}

					minecraft.execute(() -> onShaderResourcesReloaded(minecraft));
				});
			}
		} catch (IOException exception) {
			LOGGER.error("Failed to bootstrap Selvilin shader packs", exception);
		}
	}

	public static boolean areShadersEnabled() {
		return config.isEnabled();
	}

	public static ActiveShaderPipelines getActivePipelines() {
		return activePipelines;
	}

	public static boolean usesSceneLightUniforms() {
		return activePipelines.usesSceneLightUniforms();
	}

	public static String getSelectedPackId() {
		return config.getSelectedPackId();
	}

	public static ShaderQualityPreset getQualityPreset() {
		// The single-preset view reports only the shadow preset, even when the other categories
		// differ.
		return getShadowQualityPreset();
	}

	/**
	 * A missing or blank preset defaults to MEDIUM for shadow, water and atmosphere, and to OFF
	 * for AO and clouds. These defaults match the initial config above.
	 */
	public static ShaderQualityPreset getShadowQualityPreset() {
		String shadowPreset = config.getShadowQualityPreset();
		if (shadowPreset == null || shadowPreset.isBlank()) {
			return ShaderQualityPreset.MEDIUM;
		}

		return ShaderQualityPreset.fromSerializedName(shadowPreset);
	}

	public static ShaderQualityPreset getAoQualityPreset() {
		String aoPreset = config.getAoQualityPreset();
		if (aoPreset == null || aoPreset.isBlank()) {
			return ShaderQualityPreset.OFF;
		}

		return ShaderQualityPreset.fromSerializedName(aoPreset);
	}

	public static ShaderQualityPreset getWaterQualityPreset() {
		String waterPreset = config.getWaterQualityPreset();
		if (waterPreset == null || waterPreset.isBlank()) {
			return ShaderQualityPreset.MEDIUM;
		}

		return ShaderQualityPreset.fromSerializedName(waterPreset);
	}

	public static ShaderQualityPreset getCloudQualityPreset() {
		String cloudPreset = config.getCloudQualityPreset();
		if (cloudPreset == null || cloudPreset.isBlank()) {
			return ShaderQualityPreset.OFF;
		}

		return ShaderQualityPreset.fromSerializedName(cloudPreset);
	}

	public static ShaderQualityPreset getAtmosphericQualityPreset() {
		String atmosphericPreset = config.getAtmosphericQualityPreset();
		if (atmosphericPreset == null || atmosphericPreset.isBlank()) {
			return ShaderQualityPreset.MEDIUM;
		}

		return ShaderQualityPreset.fromSerializedName(atmosphericPreset);
	}

	public static AntiAliasingMode getAntiAliasingMode() {
		// Unlike the preset getters, the stored string goes straight to fromSerializedName with no
		// blank check here.
		return AntiAliasingMode.fromSerializedName(config.getAntiAliasingMode());
	}

	public static boolean isBloomEnabled() {
		// Reads the stored flag, which stays true while shaders are off. isBloomPipelineEnabled
		// reads the snapshot and is false in that case.
		return config.isBloomEnabled();
	}

	public static boolean isShadowPipelineEnabled() {
		// These pipeline getters read the snapshot, not the config. After a change that needs a
		// clean reload, they keep returning the old values until the reload finishes and
		// syncRuntimeState runs.
		return activePipelines.shadowPipelineEnabled();
	}

	public static boolean isAoPipelineEnabled() {
		return activePipelines.aoPipelineEnabled();
	}

	public static boolean isWaterPipelineEnabled() {
		return activePipelines.waterPipelineEnabled();
	}

	public static boolean isVolumetricCloudsEnabled() {
		return activePipelines.volumetricCloudsEnabled();
	}

	public static boolean isAtmosphericPipelineEnabled() {
		return activePipelines.atmosphericPipelineEnabled();
	}

	public static boolean isBloomPipelineEnabled() {
		return activePipelines.bloomEnabled();
	}

	public static boolean isFxaaEnabled() {
		return activePipelines.fxaaEnabled();
	}

	public static void setQualityPreset(ShaderQualityPreset qualityPreset) {
		// A null argument becomes MEDIUM for all five categories, including AO and clouds, whose
		// own default is OFF. Example: passing HIGH while shadow is already HIGH but AO is OFF
		// still rewrites every category.
		ShaderQualityPreset resolvedPreset = qualityPreset == null ? ShaderQualityPreset.MEDIUM : qualityPreset;
		if (resolvedPreset == getShadowQualityPreset()
			&& resolvedPreset == getAoQualityPreset()
			&& resolvedPreset == getWaterQualityPreset()
			&& resolvedPreset == getCloudQualityPreset()
			&& resolvedPreset == getAtmosphericQualityPreset()) {
			return;
		}

		updateQualityPresets(resolvedPreset, resolvedPreset, resolvedPreset, resolvedPreset, resolvedPreset);
	}

	public static void setShadowQualityPreset(ShaderQualityPreset qualityPreset) {
		// The other four categories keep their current resolved values. A null argument reaches
		// updateQualityPresets, which turns it into this category's default.
		updateQualityPresets(qualityPreset, getAoQualityPreset(), getWaterQualityPreset(), getCloudQualityPreset(), getAtmosphericQualityPreset());
	}

	public static void setAoQualityPreset(ShaderQualityPreset qualityPreset) {
		updateQualityPresets(getShadowQualityPreset(), qualityPreset, getWaterQualityPreset(), getCloudQualityPreset(), getAtmosphericQualityPreset());
	}

	public static void setWaterQualityPreset(ShaderQualityPreset qualityPreset) {
		updateQualityPresets(getShadowQualityPreset(), getAoQualityPreset(), qualityPreset, getCloudQualityPreset(), getAtmosphericQualityPreset());
	}

	public static void setCloudQualityPreset(ShaderQualityPreset qualityPreset) {
		updateQualityPresets(getShadowQualityPreset(), getAoQualityPreset(), getWaterQualityPreset(), qualityPreset, getAtmosphericQualityPreset());
	}

	public static void setAtmosphericQualityPreset(ShaderQualityPreset qualityPreset) {
		updateQualityPresets(getShadowQualityPreset(), getAoQualityPreset(), getWaterQualityPreset(), getCloudQualityPreset(), qualityPreset);
	}

	public static void setBloomEnabled(boolean bloomEnabled) {
		// Bloom is not compared by requiresCleanShaderReload, so toggling it never reloads
		// resources. syncRuntimeState just initializes or closes the bloom pipelines and renderer.
		if (bloomEnabled == isBloomEnabled()) {
			return;
		}

		config = new ShaderConfig(
			config.isEnabled(),
			config.getSelectedPackId(),
			config.getShadowQualityPreset(),
			config.getAoQualityPreset(),
			config.getWaterQualityPreset(),
			config.getCloudQualityPreset(),
			config.getAtmosphericQualityPreset(),
			bloomEnabled,
			config.getAntiAliasingMode()
		);
		config.save();
		syncRuntimeState();
	}

	public static void setAntiAliasingMode(AntiAliasingMode antiAliasingMode) {
		AntiAliasingMode resolvedMode = antiAliasingMode == null ? AntiAliasingMode.OFF : antiAliasingMode;
		if (resolvedMode == getAntiAliasingMode()) {
			return;
		}

		// The old snapshot is taken before the config is replaced, because computeActivePipelines
		// reads the new config.
		ActiveShaderPipelines previousPipelines = activePipelines;
		config = new ShaderConfig(
			config.isEnabled(),
			config.getSelectedPackId(),
			config.getShadowQualityPreset(),
			config.getAoQualityPreset(),
			config.getWaterQualityPreset(),
			config.getCloudQualityPreset(),
			config.getAtmosphericQualityPreset(),
			config.isBloomEnabled(),
			resolvedMode.serializedName()
		);
		config.save();

		ActiveShaderPipelines nextPipelines = computeActivePipelines();
		// FXAA turning on or off is one of the flags that forces a reload. The return skips
		// syncRuntimeState because the reload's completion handler runs it.
		if (requiresCleanShaderReload(previousPipelines, nextPipelines)) {
			requestCleanShaderReload();
			return;
		}

		syncRuntimeState();
	}

	public static CompletableFuture<Void> applyPipelineSettings(
		Minecraft minecraft,
		ShaderQualityPreset shadowPreset,
		ShaderQualityPreset aoPreset,
		ShaderQualityPreset waterPreset,
		ShaderQualityPreset cloudPreset,
		ShaderQualityPreset atmosphericPreset,
		boolean bloomEnabled,
		AntiAliasingMode antiAliasingMode
	) {
		// Null arguments get the same per-category defaults as the getters, so a null shadow
		// preset matches a stored blank one and counts as unchanged.
		ShaderQualityPreset resolvedShadow = shadowPreset == null ? ShaderQualityPreset.MEDIUM : shadowPreset;
		ShaderQualityPreset resolvedAo = aoPreset == null ? ShaderQualityPreset.OFF : aoPreset;
		ShaderQualityPreset resolvedWater = waterPreset == null ? ShaderQualityPreset.MEDIUM : waterPreset;
		ShaderQualityPreset resolvedCloud = cloudPreset == null ? ShaderQualityPreset.OFF : cloudPreset;
		ShaderQualityPreset resolvedAtmospheric = atmosphericPreset == null ? ShaderQualityPreset.MEDIUM : atmosphericPreset;
		AntiAliasingMode resolvedAntiAliasing = antiAliasingMode == null ? AntiAliasingMode.OFF : antiAliasingMode;

		ShaderQualityPreset previousShadow = getShadowQualityPreset();
		ShaderQualityPreset previousAo = getAoQualityPreset();
		ShaderQualityPreset previousWater = getWaterQualityPreset();
		ShaderQualityPreset previousCloud = getCloudQualityPreset();
		ShaderQualityPreset previousAtmospheric = getAtmosphericQualityPreset();
		boolean previousBloom = isBloomEnabled();
		AntiAliasingMode previousAntiAliasing = getAntiAliasingMode();

		// Nothing changed: no save and no sync, and the returned future is already complete.
		if (resolvedShadow == previousShadow
			&& resolvedAo == previousAo
			&& resolvedWater == previousWater
			&& resolvedCloud == previousCloud
			&& resolvedAtmospheric == previousAtmospheric
			&& bloomEnabled == previousBloom
			&& resolvedAntiAliasing == previousAntiAliasing) {
			return CompletableFuture.completedFuture(null);
		}

		ActiveShaderPipelines previousPipelines = activePipelines;
		// Every setting is written in one config and saved once, instead of once per category as
		// with the single setters.
		config = new ShaderConfig(
			config.isEnabled(),
			config.getSelectedPackId(),
			resolvedShadow.serializedName(),
			resolvedAo.serializedName(),
			resolvedWater.serializedName(),
			resolvedCloud.serializedName(),
			resolvedAtmospheric.serializedName(),
			bloomEnabled,
			resolvedAntiAliasing.serializedName()
		);
		config.save();

		ActiveShaderPipelines nextPipelines = computeActivePipelines();
		if (requiresCleanShaderReload(previousPipelines, nextPipelines)) {
			// The returned future comes from whenComplete, so it completes when the reload does,
			// and completes exceptionally if the reload fails.
			return reloadShaderResourcesForSettings(minecraft);
		}

		syncRuntimeState();
		// The shadow renderer is told only when its preset changed without a reload. After a
		// reload, onShaderResourcesReloaded notifies it instead.
		if (resolvedShadow != previousShadow) {
			ShadowRenderer shadowRenderer = ShadowRenderer.getInstance();
			if (shadowRenderer != null) {
				shadowRenderer.onSettingsChanged();
			}
		}

		return CompletableFuture.completedFuture(null);
	}

	private static void updateQualityPresets(
		ShaderQualityPreset shadowPreset,
		ShaderQualityPreset aoPreset,
		ShaderQualityPreset waterPreset,
		ShaderQualityPreset cloudPreset,
		ShaderQualityPreset atmosphericPreset
	) {
		// Same flow as applyPipelineSettings but keeps the stored bloom and anti-aliasing values.
		// The reload future is discarded by requestCleanShaderReload.
		ShaderQualityPreset resolvedShadow = shadowPreset == null ? ShaderQualityPreset.MEDIUM : shadowPreset;
		ShaderQualityPreset resolvedAo = aoPreset == null ? ShaderQualityPreset.OFF : aoPreset;
		ShaderQualityPreset resolvedWater = waterPreset == null ? ShaderQualityPreset.MEDIUM : waterPreset;
		ShaderQualityPreset resolvedCloud = cloudPreset == null ? ShaderQualityPreset.OFF : cloudPreset;
		ShaderQualityPreset resolvedAtmospheric = atmosphericPreset == null ? ShaderQualityPreset.MEDIUM : atmosphericPreset;

		ShaderQualityPreset previousShadow = getShadowQualityPreset();
		ShaderQualityPreset previousAo = getAoQualityPreset();
		ShaderQualityPreset previousWater = getWaterQualityPreset();
		ShaderQualityPreset previousCloud = getCloudQualityPreset();
		ShaderQualityPreset previousAtmospheric = getAtmosphericQualityPreset();
		if (resolvedShadow == previousShadow
			&& resolvedAo == previousAo
			&& resolvedWater == previousWater
			&& resolvedCloud == previousCloud
			&& resolvedAtmospheric == previousAtmospheric) {
			return;
		}

		ActiveShaderPipelines previousPipelines = activePipelines;
		config = new ShaderConfig(
			config.isEnabled(),
			config.getSelectedPackId(),
			resolvedShadow.serializedName(),
			resolvedAo.serializedName(),
			resolvedWater.serializedName(),
			resolvedCloud.serializedName(),
			resolvedAtmospheric.serializedName(),
			config.isBloomEnabled(),
			config.getAntiAliasingMode()
		);
		config.save();

		ActiveShaderPipelines nextPipelines = computeActivePipelines();
		// Example: moving shadow from OFF to an enabled preset flips shadowPipelineEnabled, so a
		// reload is requested. Moving between two enabled presets keeps the flag, so the state is
		// re-synced in place.
		boolean cleanReloadRequired = requiresCleanShaderReload(previousPipelines, nextPipelines);
		if (cleanReloadRequired) {
			requestCleanShaderReload();
		} else {
			syncRuntimeState();
		}

		// Skipped while a reload is pending, because the reload hook reaches the shadow renderer
		// later.
		if (resolvedShadow != previousShadow && !cleanReloadRequired) {
			ShadowRenderer shadowRenderer = ShadowRenderer.getInstance();
			if (shadowRenderer != null) {
				shadowRenderer.onSettingsChanged();
			}
		}
	}

	public static String getBuiltinPackLabel() {
		// Fixed display label for the built-in choice, not read from any pack.
		return "Basic";
	}

	public static Path getShaderPackDirectory() {
		return ShaderPackScanner.getShaderPackDirectory();
	}

	public static List<ShaderPackScanner.AvailableShaderPack> listAvailablePacks() {
		return ShaderPackScanner.listAvailablePacks();
	}

	public static ShaderPackScanner.ShaderFolderScan scanShaderFolder() {
		return ShaderPackScanner.scanShaderFolder();
	}

	public static CompletableFuture<Void> applySelection(Minecraft minecraft, boolean enabled, String requestedPackId) {
		// reloadSelection differs only by forcing the generated pack to be rebuilt and resources
		// reloaded even when the selection is unchanged.
		return applySelection(minecraft, enabled, requestedPackId, false);
	}

	public static CompletableFuture<Void> reloadSelection(Minecraft minecraft, boolean enabled, String requestedPackId) {
		return applySelection(minecraft, enabled, requestedPackId, true);
	}

	private static CompletableFuture<Void> applySelection(Minecraft minecraft, boolean enabled, String requestedPackId, boolean forceReload) {
		List<ShaderPackScanner.AvailableShaderPack> availablePacks = ShaderPackScanner.listAvailablePacks();
		ShaderConfig previous = config;
		// The config is replaced before the sync because syncSelectedShaderPack reads the
		// selection from it. A requested id missing from the scanned list becomes the built-in
		// pack.
		config = new ShaderConfig(
			enabled,
			normalizeSelectedPackId(requestedPackId, availablePacks),
			config.getShadowQualityPreset(),
			config.getAoQualityPreset(),
			config.getWaterQualityPreset(),
			config.getCloudQualityPreset(),
			config.getAtmosphericQualityPreset(),
			config.isBloomEnabled(),
			config.getAntiAliasingMode()
		);

		boolean reloadRequired = forceReload || previous.isEnabled() != config.isEnabled() || !Objects.equals(previous.getSelectedPackId(), config.getSelectedPackId());
		try {
			// A changed selection forces a rebuild. isGeneratedPackMetadataCurrent checks only the
			// format numbers, not which pack was extracted. Example: switching from pack A to pack
			// B sets reloadRequired, and this forced rebuild is what replaces A's files with B's.
			reloadRequired |= syncSelectedShaderPack(minecraft, forceReload || reloadRequired);
		} catch (IOException exception) {
			LOGGER.error("Failed to prepare selected shader pack {}", config.getSelectedPackId(), exception);
			// Recovery keeps the enabled flag but selects the built-in pack, and always reloads.
			// The built-in path deletes the generated folder and strips its id from the lists. If
			// that also fails, the error is logged and the state is left as it is.
			config = new ShaderConfig(
				enabled,
				BUILTIN_PACK_ID,
				config.getShadowQualityPreset(),
				config.getAoQualityPreset(),
				config.getWaterQualityPreset(),
				config.getCloudQualityPreset(),
				config.getAtmosphericQualityPreset(),
				config.isBloomEnabled(),
				config.getAntiAliasingMode()
			);
			try {
				reloadRequired = true;
				reloadRequired |= syncSelectedShaderPack(minecraft, true);
			} catch (IOException fallbackException) {
				LOGGER.error("Failed to recover to the built-in shader pack", fallbackException);
			}
		}

		// The runtime state, config and options are all updated before the reload starts. The
		// reload's completion then syncs a second time, against the new resources.
		syncRuntimeState();
		config.save();
		minecraft.options.save();

		if (!reloadRequired) {
			return CompletableFuture.completedFuture(null);
		}

		// Same handling as in bootstrap: on failure only a log entry, otherwise the post-reload
		// hook runs on the client thread.
		return minecraft.reloadResourcePacks().whenComplete((ignored, throwable) -> {
			if (throwable != null) {
				LOGGER.error("Failed to reload shader resources", throwable);
				return;
			}

			minecraft.execute(() -> onShaderResourcesReloaded(minecraft));
		});
	}

	private static ActiveShaderPipelines computeActivePipelines() {
		// Derived only from the config. FXAA follows the anti-aliasing mode's isEnabled, and bloom
		// follows the stored flag.
		boolean shadersEnabled = config.isEnabled();
		return new ActiveShaderPipelines(
			shadersEnabled,
			shadersEnabled && getShadowQualityPreset().isEnabled(),
			shadersEnabled && getAoQualityPreset().isEnabled(),
			shadersEnabled && getWaterQualityPreset().isEnabled(),
			shadersEnabled && getCloudQualityPreset().isEnabled(),
			shadersEnabled && getAtmosphericQualityPreset().isEnabled(),
			shadersEnabled && config.isBloomEnabled(),
			shadersEnabled && getAntiAliasingMode().isEnabled()
		);
	}

	private static boolean requiresCleanShaderReload(ActiveShaderPipelines previousPipelines, ActiveShaderPipelines nextPipelines) {
		// Atmosphere and bloom are not compared, so their changes never reload resources. Shadow,
		// AO, water, clouds and FXAA are compared.
		return previousPipelines.shadowPipelineEnabled() != nextPipelines.shadowPipelineEnabled()
			|| previousPipelines.aoPipelineEnabled() != nextPipelines.aoPipelineEnabled()
			|| previousPipelines.waterPipelineEnabled() != nextPipelines.waterPipelineEnabled()
			|| previousPipelines.volumetricCloudsEnabled() != nextPipelines.volumetricCloudsEnabled()
			|| previousPipelines.fxaaEnabled() != nextPipelines.fxaaEnabled();
	}

	private static void requestCleanShaderReload() {
		Minecraft minecraft = Minecraft.getInstance();
		// Without a client instance there is nothing to reload, so the state is just synced in
		// place.
		if (minecraft == null) {
			syncRuntimeState();
			return;
		}

		reloadShaderResourcesForSettings(minecraft);
	}

	private static CompletableFuture<Void> reloadShaderResourcesForSettings(Minecraft minecraft) {
		if (minecraft == null) {
			syncRuntimeState();
			return CompletableFuture.completedFuture(null);
		}

		// Even when the reload fails, the state is synced and level render data reset on the
		// client thread, so the features match the config. The shadow renderer's reload hook is
		// not called in that case.
		return minecraft.reloadResourcePacks().whenComplete((ignored, throwable) -> {
			if (throwable != null) {
				LOGGER.error("Failed to reload shader resources after settings change", throwable);
				minecraft.execute(() -> {
					syncRuntimeState();
					if (minecraft.level != null) {
						minecraft.levelRenderer.resetLevelRenderData();
					}
				});
				return;
			}

			minecraft.execute(() -> onShaderResourcesReloaded(minecraft));
		});
	}

	private static void syncRuntimeState() {
		// Runs after every setting change, so each feature's ensureInitialized or close is called
		// even when its state did not change. Within a feature, pipelines are set up before their
		// renderer and closed after it.
		activePipelines = computeActivePipelines();

		if (activePipelines.bloomEnabled()) {
			BloomPipelines.ensureInitialized();
			BloomRenderer.ensureInitialized();
		} else {
			BloomRenderer.close();
			BloomPipelines.close();
		}

		if (activePipelines.shadowPipelineEnabled()) {
			ShadowPipelines.ensureInitialized();
			EntityShadowPipelines.ensureInitialized();
			ShadowRenderer.ensureInitialized();
		} else {
			ShadowRenderer.close();
			EntityShadowPipelines.close();
			ShadowPipelines.close();
		}

		// Terrain wind follows only the master switch, not any preset.
		if (activePipelines.shadersEnabled()) {
			TerrainWindPipelines.ensureInitialized();
		} else {
			TerrainWindPipelines.close();
		}

		if (activePipelines.aoPipelineEnabled()) {
			AOPipelines.ensureInitialized();
			AORenderer.ensureInitialized();
		} else {
			AORenderer.close();
			AOPipelines.close();
		}

		// Enabling water sets up only its pipelines. WaterSceneCapture is closed here when water
		// is off but never initialized here.
		if (activePipelines.waterPipelineEnabled()) {
			WaterPipelines.ensureInitialized();
		} else {
			WaterPipelines.close();
			WaterSceneCapture.close();
		}

		if (activePipelines.volumetricCloudsEnabled()) {
			VolumetricCloudPipelines.ensureInitialized();
			VolumetricCloudRenderer.ensureInitialized();
		} else {
			VolumetricCloudRenderer.close();
			VolumetricCloudPipelines.close();
		}

		if (activePipelines.atmosphericPipelineEnabled()) {
			AtmospherePipelines.ensureInitialized();
			AtmosphereRenderer.ensureInitialized();
		} else {
			AtmosphereRenderer.close();
			AtmospherePipelines.close();
		}

		// WaterUniforms and GpuPassProfiler are closed only when shaders are off entirely. They
		// stay open while shaders are on, even with water off.
		if (!activePipelines.shadersEnabled()) {
			WaterUniforms.close();
			GpuPassProfiler.close();
		}

		if (activePipelines.fxaaEnabled()) {
			FXAAPipelines.ensureInitialized();
			FXAARenderer.ensureInitialized();
		} else {
			FXAARenderer.close();
			FXAAPipelines.close();
		}

		// Close the post chain when none of the post-processing features needs it.
		if (!activePipelines.bloomEnabled()
			&& !activePipelines.atmosphericPipelineEnabled()
			&& !activePipelines.aoPipelineEnabled()
			&& !activePipelines.fxaaEnabled()) {
			SelvilinPostChain.close();
		}

		if (!activePipelines.usesSceneLightUniforms()) {
			SceneLightUniforms.close();
		}
	}

	private static void onShaderResourcesReloaded(Minecraft minecraft) {
		// State is synced first so the renderers exist before the shadow renderer is notified.
		// Level render data is reset only when a level is loaded.
		syncRuntimeState();
		ShadowRenderer shadowRenderer = ShadowRenderer.getInstance();
		if (shadowRenderer != null) {
			shadowRenderer.onShaderResourcesReloaded();
		}

		if (minecraft.level != null) {
			minecraft.levelRenderer.resetLevelRenderData();
		}
	}

	/**
	 * Returns true when the pack folder, the options lists or the repository selection changed,
	 * which means resources must be reloaded. The generated pack id is first stripped from both
	 * option lists, so it never appears twice. It is then put last (on top) in the selected list
	 * only when an external pack is in use.
	 */
	private static boolean syncSelectedShaderPack(Minecraft minecraft, boolean forceRebuild) throws IOException {
		// Shaders turned off with an external pack still selected takes the built-in path, which
		// removes the generated pack.
		boolean useExternalPack = config.isEnabled() && !BUILTIN_PACK_ID.equals(config.getSelectedPackId());
		Options options = minecraft.options;
		Path activePackDirectory = getActivePackDirectory();
		boolean changed = false;

		// Stripping first guarantees the generated id appears at most once in the lists built
		// below.
		List<String> sanitizedSelectedPacks = withoutPackId(options.resourcePacks, ACTIVE_PACK_ID);
		List<String> sanitizedIncompatiblePacks = withoutPackId(options.incompatibleResourcePacks, ACTIVE_PACK_ID);

		if (!useExternalPack) {
			// The generated folder is deleted so the repository cannot pick it up on its next
			// scan.
			if (Files.exists(activePackDirectory)) {
				deleteDirectory(activePackDirectory);
				changed = true;
			}

			if (!options.resourcePacks.equals(sanitizedSelectedPacks)) {
				options.resourcePacks.clear();
				options.resourcePacks.addAll(sanitizedSelectedPacks);
				changed = true;
			}

			if (!options.incompatibleResourcePacks.equals(sanitizedIncompatiblePacks)) {
				options.incompatibleResourcePacks.clear();
				options.incompatibleResourcePacks.addAll(sanitizedIncompatiblePacks);
				changed = true;
			}

			changed |= syncResourcePackRepository(minecraft, sanitizedSelectedPacks);
			return changed;
		}

		ShaderPackScanner.AvailableShaderPack selectedPack = ShaderPackScanner.findPackById(config.getSelectedPackId());
		// The selected pack is no longer on disk. The config is reset only in memory, and
		// applySelection saves it later. The recursive call takes the built-in branch, so it
		// recurses at most once.
		if (selectedPack == null) {
			config = new ShaderConfig(
				config.isEnabled(),
				BUILTIN_PACK_ID,
				config.getShadowQualityPreset(),
				config.getAoQualityPreset(),
				config.getWaterQualityPreset(),
				config.getCloudQualityPreset(),
				config.getAtmosphericQualityPreset(),
				config.isBloomEnabled(),
				config.getAntiAliasingMode()
			);
			return syncSelectedShaderPack(minecraft, forceRebuild);
		}

		// A rebuild also happens when the folder exists but its pack.mcmeta is missing, unreadable
		// or written for another pack format.
		if (forceRebuild || !Files.isDirectory(activePackDirectory) || !isGeneratedPackMetadataCurrent(activePackDirectory)) {
			rebuildActivePack(selectedPack, activePackDirectory);
			changed = true;
		}

		// The generated pack goes last, on top of the other packs, so its shaders win.
		List<String> desiredSelectedPacks = new ArrayList<>(sanitizedSelectedPacks);
		desiredSelectedPacks.add(ACTIVE_PACK_ID);

		if (!options.resourcePacks.equals(desiredSelectedPacks)) {
			options.resourcePacks.clear();
			options.resourcePacks.addAll(desiredSelectedPacks);
			changed = true;
		}

		// The incompatible list never keeps the generated id, on either path.
		if (!options.incompatibleResourcePacks.equals(sanitizedIncompatiblePacks)) {
			options.incompatibleResourcePacks.clear();
			options.incompatibleResourcePacks.addAll(sanitizedIncompatiblePacks);
			changed = true;
		}

		changed |= syncResourcePackRepository(minecraft, desiredSelectedPacks);
		return changed;
	}

	private static boolean syncResourcePackRepository(Minecraft minecraft, List<String> selectedPackIds) {
		// The comparison is order-sensitive, because the order of selected packs decides which one
		// wins.
		List<String> currentSelectedIds = List.copyOf(minecraft.getResourcePackRepository().getSelectedIds());
		if (currentSelectedIds.equals(selectedPackIds)) {
			return false;
		}

		// The repository looks for packs again first, so a generated pack folder made since the
		// last look is not dropped as unknown.
		minecraft.getResourcePackRepository().reload();
		minecraft.getResourcePackRepository().setSelected(selectedPackIds);
		return true;
	}

	private static void rebuildActivePack(ShaderPackScanner.AvailableShaderPack shaderPack, Path activePackDirectory) throws IOException {
		// Rebuilding starts from an empty folder, so files left by a previously extracted pack
		// cannot linger. Metadata is written last, so a failed extraction leaves no pack.mcmeta
		// and is treated as stale next time.
		deleteDirectory(activePackDirectory);
		Files.createDirectories(activePackDirectory);
		boolean extractedShaders = extractShaderPack(shaderPack.path(), activePackDirectory);

		if (!extractedShaders) {
			throw new IOException("Shader pack does not contain any Selvilin shader resources: " + shaderPack.path());
		}

		writeGeneratedPackMetadata(activePackDirectory, shaderPack.displayName());
	}

	private static boolean extractShaderPack(Path shaderPackSource, Path activePackDirectory) throws IOException {
		// Any path that is not a directory is read as a zip archive.
		if (Files.isDirectory(shaderPackSource)) {
			return extractShaderPackDirectory(shaderPackSource, activePackDirectory);
		}

		return extractShaderPackArchive(shaderPackSource, activePackDirectory);
	}

	private static boolean extractShaderPackArchive(Path shaderPackZip, Path activePackDirectory) throws IOException {
		boolean extractedShaders = false;
		try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(shaderPackZip))) {
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}

				// Entries that mapShaderPackEntry maps to null are skipped and never written.
				Path mappedTarget = ShaderPackScanner.mapShaderPackEntry(entry.getName());
				if (mappedTarget == null) {
					continue;
				}

				// The target is normalized and must stay inside the generated folder. Example: a
				// mapping that resolves to ../x lands outside it and is skipped.
				Path targetPath = activePackDirectory.resolve(mappedTarget).normalize();
				if (!targetPath.startsWith(activePackDirectory)) {
					continue;
				}

				Files.createDirectories(targetPath.getParent());
				// ZipInputStream yields only the current entry's bytes, so each copy stops at the
				// end of that entry.
				Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
				// Only files under assets/selvilin/shaders count. A pack that yields other files but
				// no shaders makes rebuildActivePack throw.
				if (mappedTarget.startsWith(Path.of("assets", "selvilin", "shaders"))) {
					extractedShaders = true;
				}
			}
		}

		return extractedShaders;
	}

	private static boolean extractShaderPackDirectory(Path shaderPackDirectory, Path activePackDirectory) throws IOException {
		boolean extractedShaders = false;
		try (Stream<Path> paths = Files.walk(shaderPackDirectory)) {
			// The files are collected first and then copied. Their relative path strings pass
			// through the same mapping as zip entry names.
			List<Path> sourceFiles = paths.filter(Files::isRegularFile).toList();
			for (Path sourceFile : sourceFiles) {
				String relativeEntryName = shaderPackDirectory.relativize(sourceFile).toString();
				Path mappedTarget = ShaderPackScanner.mapShaderPackEntry(relativeEntryName);
				if (mappedTarget == null) {
					continue;
				}

				// Same containment rule as for archive entries.
				Path targetPath = activePackDirectory.resolve(mappedTarget).normalize();
				if (!targetPath.startsWith(activePackDirectory)) {
					continue;
				}

				Files.createDirectories(targetPath.getParent());
				Files.copy(sourceFile, targetPath, StandardCopyOption.REPLACE_EXISTING);
				if (mappedTarget.startsWith(Path.of("assets", "selvilin", "shaders"))) {
					extractedShaders = true;
				}
			}
		}

		return extractedShaders;
	}

	private static void prepareGeneratedPackDirectory() throws IOException {
		// Startup counterpart of syncSelectedShaderPack. It touches only disk and config, not
		// options or the repository, and rebuilds only when the folder or metadata is stale.
		Path activePackDirectory = getActivePackDirectory();
		if (!config.isEnabled() || BUILTIN_PACK_ID.equals(config.getSelectedPackId())) {
			deleteDirectory(activePackDirectory);
			return;
		}

		ShaderPackScanner.AvailableShaderPack selectedPack = ShaderPackScanner.findPackById(config.getSelectedPackId());
		// The selected pack is gone: the generated folder is removed and the reset config is saved
		// immediately.
		if (selectedPack == null) {
			deleteDirectory(activePackDirectory);
			config = new ShaderConfig(
				config.isEnabled(),
				BUILTIN_PACK_ID,
				config.getShadowQualityPreset(),
				config.getAoQualityPreset(),
				config.getWaterQualityPreset(),
				config.getCloudQualityPreset(),
				config.getAtmosphericQualityPreset(),
				config.isBloomEnabled(),
				config.getAntiAliasingMode()
			);
			config.save();
			return;
		}

		if (!Files.isDirectory(activePackDirectory) || !isGeneratedPackMetadataCurrent(activePackDirectory)) {
			rebuildActivePack(selectedPack, activePackDirectory);
		}
	}

	private static boolean isGeneratedPackMetadataCurrent(Path activePackDirectory) {
		Path packMetadataPath = activePackDirectory.resolve("pack.mcmeta");
		if (!Files.isRegularFile(packMetadataPath)) {
			return false;
		}

		// The current client resource pack format's major number is the only value compared.
		int packFormat = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major();
		try (Reader reader = Files.newBufferedReader(packMetadataPath)) {
			JsonObject root = GSON.fromJson(reader, JsonObject.class);
			if (root == null || !root.has("pack") || !root.get("pack").isJsonObject()) {
				return false;
			}

			JsonObject pack = root.getAsJsonObject("pack");
			// The metadata counts as current only when all three fields equal that number and no
			// supported_formats key exists, which is exactly what writeGeneratedPackMetadata
			// produces. Example: a game update that changes the major number makes every field
			// mismatch, so the pack is rebuilt.
			if (!matchesPackFormat(pack.get("pack_format"), packFormat)
				|| !matchesPackFormat(pack.get("min_format"), packFormat)
				|| !matchesPackFormat(pack.get("max_format"), packFormat)) {
				return false;
			}

			return !pack.has("supported_formats");
		} catch (Exception exception) {
			// Any read or parse error means stale, which leads to a rebuild.
			LOGGER.debug("Generated Selvilin shader pack metadata is stale or unreadable: {}", packMetadataPath, exception);
			return false;
		}
	}

	private static boolean matchesPackFormat(JsonElement element, int expectedPackFormat) {
		// A missing or non-primitive field gives false. A non-numeric primitive makes getAsInt
		// throw, which the caller's catch turns into false.
		return element != null
			&& element.isJsonPrimitive()
			&& element.getAsInt() == expectedPackFormat;
	}

	private static void writeGeneratedPackMetadata(Path activePackDirectory, String packDisplayName) throws IOException {
		// pack_format, min_format and max_format are all set to the same current major number, so
		// isGeneratedPackMetadataCurrent accepts the file on the next check.
		int packFormat = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major();
		JsonObject root = new JsonObject();
		JsonObject pack = new JsonObject();
		pack.addProperty("pack_format", packFormat);
		pack.addProperty("min_format", packFormat);
		pack.addProperty("max_format", packFormat);
		pack.addProperty("description", "Selvilin shader pack: " + packDisplayName);
		root.add("pack", pack);

		Path packMetadataPath = activePackDirectory.resolve("pack.mcmeta");
		try (Writer writer = Files.newBufferedWriter(packMetadataPath)) {
			GSON.toJson(root, writer);
		}
	}

	private static String normalizeSelectedPackId(String requestedPackId, List<ShaderPackScanner.AvailableShaderPack> availablePacks) {
		// Null, blank and the built-in id all map to the built-in pack. Any other id must match a
		// scanned pack id exactly, or it also falls back.
		if (requestedPackId == null || requestedPackId.isBlank() || BUILTIN_PACK_ID.equals(requestedPackId)) {
			return BUILTIN_PACK_ID;
		}

		Set<String> availableIds = new HashSet<>();
		for (ShaderPackScanner.AvailableShaderPack availablePack : availablePacks) {
			availableIds.add(availablePack.id());
		}

		return availableIds.contains(requestedPackId) ? requestedPackId : BUILTIN_PACK_ID;
	}

	private static List<String> withoutPackId(List<String> packIds, String packId) {
		// Returns a new list in the original order with every copy of packId removed. Example:
		// [vanilla, file/selvilin_shaderpack_active, x] becomes [vanilla, x].
		List<String> sanitizedIds = new ArrayList<>();
		for (String currentId : packIds) {
			if (!packId.equals(currentId)) {
				sanitizedIds.add(currentId);
			}
		}

		return sanitizedIds;
	}

	private static Path getActivePackDirectory() {
		// Resolves to <game dir>/resourcepacks/selvilin_shaderpack_active.
		return FabricLoader.getInstance().getGameDir().resolve("resourcepacks").resolve(ACTIVE_PACK_DIRECTORY_NAME);
	}

	private static void deleteDirectory(Path directory) throws IOException {
		// A missing path is a no-op, which lets callers delete without checking first.
		if (!Files.exists(directory)) {
			return;
		}

		try (Stream<Path> paths = Files.walk(directory)) {
			// In reverse order a path sorts before its parent, so files are deleted before the
			// directories that hold them.
			List<Path> deletionOrder = paths.sorted(Comparator.reverseOrder()).toList();
			for (Path path : deletionOrder) {
				Files.deleteIfExists(path);
			}
		}
	}
}
