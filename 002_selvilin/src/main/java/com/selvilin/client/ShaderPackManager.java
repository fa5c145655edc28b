/*
 * Turns a pack chosen from the game's shaders folder into a generated resource pack under
 * resourcepacks, and keeps the game's resource pack selection in step with that choice. init loads
 * the saved JSON settings and brings the generated folder up to date on disk. bootstrap,
 * applySelection and reloadSelection then sync the option lists and the pack repository, and
 * reload resources when anything changed. A pack counts as usable only if at least one of its
 * entries maps under assets/selvilin/shaders; extraction copies the mapped entries and writes a
 * pack.mcmeta stamped with the current resource pack format. All methods share the static config,
 * which is replaced by a new instance on each change rather than edited in place.
 */
package com.selvilin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
     * Sentinel id meaning "no external pack". While it is selected, or while shaders are disabled,
     * the generated folder is deleted and its id is removed from the selection lists.
     */
    public static final String BUILTIN_PACK_ID = "__builtin__";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE_NAME = "selvilin-shaders.json";
    private static final String SHADERS_DIRECTORY_NAME = "shaders";
    private static final String ACTIVE_PACK_DIRECTORY_NAME = "selvilin_shaderpack_active";
    /**
     * The id under which the option lists and the pack repository refer to the generated folder
     * under resourcepacks.
     */
    private static final String ACTIVE_PACK_ID = "file/" + ACTIVE_PACK_DIRECTORY_NAME;

    /**
     * Defaults (enabled, built-in pack, HIGH) hold until loadConfig replaces them.
     */
    private static ShaderConfig config = new ShaderConfig(true, BUILTIN_PACK_ID, ShaderQualityPreset.HIGH.serializedName());

    private ShaderPackManager() {
    }

    /**
     * loadConfig must run first because prepareGeneratedPackDirectory decides from config whether
     * to keep, rebuild or delete the generated folder. A failure there is only logged, so startup
     * continues with whatever is on disk.
     */
    public static void init() {
        loadConfig();
        ensureShaderPackDirectory();
        try {
            prepareGeneratedPackDirectory();
        } catch (IOException exception) {
            LOGGER.error("Failed to prepare Selvilin generated shader pack", exception);
        }
    }

    /**
     * forceRebuild is false here, so a generated folder whose metadata still matches the current
     * format is reused as is. The game options are saved whether or not anything changed.
     */
    public static void bootstrap(Minecraft minecraft) {
        try {
            boolean reloadRequired = syncSelectedShaderPack(minecraft, false);
            minecraft.options.save();
            if (reloadRequired) {
                minecraft.reloadResourcePacks().whenComplete((ignored, throwable) -> {
                    if (throwable != null) {
                        LOGGER.error("Failed to reload shader resources during client bootstrap", throwable);
                        return;
                    }

                    // The follow-up is posted back through minecraft.execute because the reload
                    // callback may finish off the client thread, and the renderer work must run on
                    // it.
                    minecraft.execute(() -> onShaderResourcesReloaded(minecraft));
                });
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to bootstrap Selvilin shader packs", exception);
        }
    }

    public static boolean areShadersEnabled() {
        return config.enabled;
    }

    public static String getSelectedPackId() {
        return config.selectedPackId;
    }

    public static ShaderQualityPreset getQualityPreset() {
        return ShaderQualityPreset.fromSerializedName(config.qualityPreset);
    }

    /**
     * A null preset is treated as HIGH. An unchanged preset returns before saving. A changed
     * preset only notifies the shadow renderer and triggers no resource reload.
     */
    public static void setQualityPreset(ShaderQualityPreset qualityPreset) {
        ShaderQualityPreset resolvedPreset = qualityPreset == null ? ShaderQualityPreset.HIGH : qualityPreset;
        if (resolvedPreset == getQualityPreset()) {
            return;
        }

        config = new ShaderConfig(config.enabled, config.selectedPackId, resolvedPreset.serializedName());
        saveConfig();

        ShadowRenderer shadowRenderer = ShadowRenderer.getInstance();
        if (shadowRenderer != null) {
            shadowRenderer.onSettingsChanged();
        }
    }

    public static String getBuiltinPackLabel() {
        return "Basic";
    }

    public static Path getShaderPackDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(SHADERS_DIRECTORY_NAME);
    }

    /**
     * Each call rescans the folder and opens every archive again; findPackById goes through this
     * path too.
     */
    public static List<AvailableShaderPack> listAvailablePacks() {
        return scanShaderFolder().supportedPacks();
    }

    /**
     * Entries are classified in case-insensitive file name order, so "b.zip" comes before "C".
     * Both lists are returned as unmodifiable copies. If the folder cannot be listed, the result
     * holds one unsupported entry naming the folder itself.
     */
    public static ShaderFolderScan scanShaderFolder() {
        Path shaderDirectory = ensureShaderPackDirectory();
        List<AvailableShaderPack> supportedPacks = new ArrayList<>();
        List<UnsupportedShaderEntry> unsupportedEntries = new ArrayList<>();
        try (Stream<Path> paths = Files.list(shaderDirectory)) {
            paths
                .sorted(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                .forEach(path -> classifyShaderFolderEntry(path, supportedPacks, unsupportedEntries));
        } catch (IOException exception) {
            LOGGER.error("Failed to list shader packs in {}", shaderDirectory, exception);
            unsupportedEntries.add(new UnsupportedShaderEntry(
                shaderDirectory.getFileName().toString(),
                "selvilin.shaders.unsupported.unreadable_folder",
                shaderDirectory
            ));
        }

        return new ShaderFolderScan(List.copyOf(supportedPacks), List.copyOf(unsupportedEntries));
    }

    public static CompletableFuture<Void> applySelection(Minecraft minecraft, boolean enabled, String requestedPackId) {
        return applySelection(minecraft, enabled, requestedPackId, false);
    }

    /**
     * Unlike applySelection, this always re-extracts the chosen pack and reloads resources, even
     * when the selection is unchanged.
     */
    public static CompletableFuture<Void> reloadSelection(Minecraft minecraft, boolean enabled, String requestedPackId) {
        return applySelection(minecraft, enabled, requestedPackId, true);
    }

    /**
     * Before the change, the current settings are copied into previous because config is replaced
     * on the next line. A blank, unknown or missing id becomes the built-in pack. The quality
     * preset always carries over from the current settings.
     */
    private static CompletableFuture<Void> applySelection(Minecraft minecraft, boolean enabled, String requestedPackId, boolean forceReload) {
        List<AvailableShaderPack> availablePacks = listAvailablePacks();
        ShaderConfig previous = new ShaderConfig(config.enabled, config.selectedPackId, config.qualityPreset);
        config = new ShaderConfig(enabled, normalizeSelectedPackId(requestedPackId, availablePacks), config.qualityPreset);

        // A reload is needed when it is forced, or when the enabled flag or the pack id differs
        // from the previous settings.
        boolean reloadRequired = forceReload
            || previous.enabled != config.enabled
            || !Objects.equals(previous.selectedPackId, config.selectedPackId);

        try {
            // forceRebuild is also true whenever the selection changed. The metadata check records
            // only the pack format, not which pack was extracted, so without this a switch from
            // pack A to pack B would keep A's files.
            reloadRequired |= syncSelectedShaderPack(minecraft, forceReload || reloadRequired);
        } catch (IOException exception) {
            LOGGER.error("Failed to prepare selected shader pack {}", config.selectedPackId, exception);
            // On failure, such as a pack with no shader resources or a disk error, the selection
            // falls back to the built-in pack and keeps the requested enabled flag. The resync is
            // forced so the half-built folder is deleted and its id is stripped.
            config = new ShaderConfig(enabled, BUILTIN_PACK_ID, config.qualityPreset);
            try {
                // Set before the fallback sync so that a reload still happens even if that sync
                // reports no change.
                reloadRequired = true;
                reloadRequired |= syncSelectedShaderPack(minecraft, true);
            } catch (IOException fallbackException) {
                LOGGER.error("Failed to recover to the built-in shader pack", fallbackException);
            }
        }

        // Both the settings file and the game options are written on every call, including after a
        // fallback.
        saveConfig();
        minecraft.options.save();

        if (!reloadRequired) {
            return CompletableFuture.completedFuture(null);
        }

        // The returned stage completes with the reload's outcome, and exceptionally if the reload
        // fails. onShaderResourcesReloaded is only queued on the client thread, so it may run
        // after callers see completion.
        return minecraft.reloadResourcePacks().whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                LOGGER.error("Failed to reload shader resources", throwable);
                return;
            }

            minecraft.execute(() -> onShaderResourcesReloaded(minecraft));
        });
    }

    /**
     * Level render data is reset only while a world is loaded; on the title screen there is
     * nothing to reset.
     */
    private static void onShaderResourcesReloaded(Minecraft minecraft) {
        ShadowRenderer shadowRenderer = ShadowRenderer.getInstance();
        if (shadowRenderer != null) {
            shadowRenderer.onShaderResourcesReloaded();
        }

        if (minecraft.level != null) {
            minecraft.levelRenderer.resetLevelRenderData();
        }
    }

    /**
     * Brings the generated folder, both option lists and the repository selection in line with
     * config. Returns true if any of them changed, which tells callers whether a resource reload
     * is needed.
     */
    private static boolean syncSelectedShaderPack(Minecraft minecraft, boolean forceRebuild) throws IOException {
        boolean useExternalPack = config.enabled && !BUILTIN_PACK_ID.equals(config.selectedPackId);
        Options options = minecraft.options;
        Path activePackDirectory = getActivePackDirectory();
        boolean changed = false;
        // The generated pack id is stripped from both option lists first. It can then be re-added
        // exactly once at the end, or left out entirely when shaders are off.
        List<String> sanitizedSelectedPacks = withoutPackId(options.resourcePacks, ACTIVE_PACK_ID);
        List<String> sanitizedIncompatiblePacks = withoutPackId(options.incompatibleResourcePacks, ACTIVE_PACK_ID);

        // The disabled or built-in branch deletes the generated folder and writes back the
        // stripped lists, but only when they differ, so an already clean state reports no change.
        if (!useExternalPack) {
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

        // The saved id can point to a pack that has since been removed or become unsupported.
        // Config then falls back to the built-in pack, and the recursive call ends in the branch
        // above. This method does not write the changed config to disk.
        AvailableShaderPack selectedPack = findPackById(config.selectedPackId);
        if (selectedPack == null) {
            config = new ShaderConfig(config.enabled, BUILTIN_PACK_ID, config.qualityPreset);
            return syncSelectedShaderPack(minecraft, forceRebuild);
        }

        // Rebuilds when forced, when the folder is missing, or when its pack.mcmeta is missing,
        // unreadable or was written for a different pack format.
        if (forceRebuild || !Files.isDirectory(activePackDirectory) || !isGeneratedPackMetadataCurrent(activePackDirectory)) {
            rebuildActivePack(selectedPack, activePackDirectory);
            changed = true;
        }

        // The generated pack goes last in the selection list, on top of the other packs
        List<String> desiredSelectedPacks = new ArrayList<>(sanitizedSelectedPacks);
        desiredSelectedPacks.add(ACTIVE_PACK_ID);

        if (!options.resourcePacks.equals(desiredSelectedPacks)) {
            options.resourcePacks.clear();
            options.resourcePacks.addAll(desiredSelectedPacks);
            changed = true;
        }

        // Only the generated id is removed from the incompatible list; it is never added there.
        if (!options.incompatibleResourcePacks.equals(sanitizedIncompatiblePacks)) {
            options.incompatibleResourcePacks.clear();
            options.incompatibleResourcePacks.addAll(sanitizedIncompatiblePacks);
            changed = true;
        }

        changed |= syncResourcePackRepository(minecraft, desiredSelectedPacks);

        return changed;
    }

    /**
     * List.equals compares order as well, so the same packs in a different order also count as a
     * change and are written back.
     */
    private static boolean syncResourcePackRepository(Minecraft minecraft, List<String> selectedPackIds) {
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

    /**
     * Linear search over a fresh scan. Returns null when no supported pack has that file name.
     */
    private static AvailableShaderPack findPackById(String packId) {
        for (AvailableShaderPack pack : listAvailablePacks()) {
            if (pack.id().equals(packId)) {
                return pack;
            }
        }
        return null;
    }

    /**
     * The whole folder is deleted first so files from the previous pack cannot linger. pack.mcmeta
     * is written last, so an extraction that throws leaves no metadata, and the next check
     * rebuilds the folder.
     */
    private static void rebuildActivePack(AvailableShaderPack shaderPack, Path activePackDirectory) throws IOException {
        deleteDirectory(activePackDirectory);
        Files.createDirectories(activePackDirectory);
        boolean extractedShaders = extractShaderPack(shaderPack.path(), activePackDirectory);

        if (!extractedShaders) {
            throw new IOException("Shader pack does not contain any Selvilin shader resources: " + shaderPack.path());
        }

        writeGeneratedPackMetadata(activePackDirectory, shaderPack.displayName());
    }

    /**
     * Anything that is not a directory is read as a zip archive.
     */
    private static boolean extractShaderPack(Path shaderPackSource, Path activePackDirectory) throws IOException {
        if (Files.isDirectory(shaderPackSource)) {
            return extractShaderPackDirectory(shaderPackSource, activePackDirectory);
        }

        return extractShaderPackArchive(shaderPackSource, activePackDirectory);
    }

    /**
     * Reads entries in stream order. Files.copy reads only the current entry's bytes from the
     * ZipInputStream. A later entry that maps to the same target overwrites an earlier one.
     */
    private static boolean extractShaderPackArchive(Path shaderPackZip, Path activePackDirectory) throws IOException {
        boolean extractedShaders = false;
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(shaderPackZip))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                Path mappedTarget = mapShaderPackEntry(entry.getName());
                if (mappedTarget == null) {
                    continue;
                }

                // After resolving and normalizing, the target must still lie inside the generated
                // folder; entries that would land elsewhere are skipped.
                Path targetPath = activePackDirectory.resolve(mappedTarget).normalize();
                if (!targetPath.startsWith(activePackDirectory)) {
                    continue;
                }

                Files.createDirectories(targetPath.getParent());
                Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                // Only files under assets/selvilin/shaders count. A pack holding just pack.png or
                // other assets is rejected.
                if (mappedTarget.startsWith(Path.of("assets", "selvilin", SHADERS_DIRECTORY_NAME))) {
                    extractedShaders = true;
                }
            }
        }

        return extractedShaders;
    }

    /**
     * Collects all regular files before copying anything. The relative names use the platform
     * separator, which normalizeEntryName turns into '/' so the same mapping rules apply as for
     * zip entries.
     */
    private static boolean extractShaderPackDirectory(Path shaderPackDirectory, Path activePackDirectory) throws IOException {
        boolean extractedShaders = false;
        try (Stream<Path> paths = Files.walk(shaderPackDirectory)) {
            List<Path> sourceFiles = paths.filter(Files::isRegularFile).toList();
            for (Path sourceFile : sourceFiles) {
                String relativeEntryName = shaderPackDirectory.relativize(sourceFile).toString();
                Path mappedTarget = mapShaderPackEntry(relativeEntryName);
                if (mappedTarget == null) {
                    continue;
                }

                Path targetPath = activePackDirectory.resolve(mappedTarget).normalize();
                if (!targetPath.startsWith(activePackDirectory)) {
                    continue;
                }

                Files.createDirectories(targetPath.getParent());
                Files.copy(sourceFile, targetPath, StandardCopyOption.REPLACE_EXISTING);
                if (mappedTarget.startsWith(Path.of("assets", "selvilin", SHADERS_DIRECTORY_NAME))) {
                    extractedShaders = true;
                }
            }
        }

        return extractedShaders;
    }

    /**
     * The id is the raw file name, so a folder "Foo" and an archive "Foo.zip" are separate packs
     * that both display as "Foo". Directories are inspected directly, other non-regular entries
     * are rejected, and regular files must end in .zip in any letter case.
     */
    private static void classifyShaderFolderEntry(
        Path path,
        List<AvailableShaderPack> supportedPacks,
        List<UnsupportedShaderEntry> unsupportedEntries
    ) {
        String fileName = path.getFileName().toString();

        if (Files.isDirectory(path)) {
            ShaderPackInspection inspection = inspectShaderPack(path);
            if (inspection.supported()) {
                supportedPacks.add(new AvailableShaderPack(fileName, displayNameForPackId(fileName), path));
            } else {
                unsupportedEntries.add(new UnsupportedShaderEntry(fileName, inspection.reasonKey(), path));
            }
            return;
        }

        if (!Files.isRegularFile(path)) {
            unsupportedEntries.add(new UnsupportedShaderEntry(fileName, "selvilin.shaders.unsupported.entry_type", path));
            return;
        }

        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            unsupportedEntries.add(new UnsupportedShaderEntry(fileName, "selvilin.shaders.unsupported.non_zip", path));
            return;
        }

        ShaderPackInspection inspection = inspectShaderPack(path);
        if (inspection.supported()) {
            supportedPacks.add(new AvailableShaderPack(fileName, displayNameForPackId(fileName), path));
        } else {
            unsupportedEntries.add(new UnsupportedShaderEntry(fileName, inspection.reasonKey(), path));
        }
    }

    /**
     * Mirrors extractShaderPack: anything that is not a directory is inspected as a zip.
     */
    private static ShaderPackInspection inspectShaderPack(Path shaderPackPath) {
        if (Files.isDirectory(shaderPackPath)) {
            return inspectShaderPackDirectory(shaderPackPath);
        }

        return inspectShaderPackArchive(shaderPackPath);
    }

    /**
     * Stops at the first entry that maps under assets/selvilin/shaders without copying anything.
     * An archive with only pack.png or other assets gets the layout reason.
     */
    private static ShaderPackInspection inspectShaderPackArchive(Path shaderPackZip) {
        boolean hasSupportedShaders = false;
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(shaderPackZip))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                Path mappedTarget = mapShaderPackEntry(entry.getName());
                if (mappedTarget != null && mappedTarget.startsWith(Path.of("assets", "selvilin", SHADERS_DIRECTORY_NAME))) {
                    hasSupportedShaders = true;
                    break;
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            // Entry names that are not UTF-8, or that no path can hold, also make the archive
            // unreadable.
            LOGGER.warn("Failed to inspect shader pack archive {}", shaderPackZip, exception);
            return new ShaderPackInspection(false, "selvilin.shaders.unsupported.invalid_zip");
        }

        // Supported results carry an empty reason key.
        return hasSupportedShaders
            ? new ShaderPackInspection(true, "")
            : new ShaderPackInspection(false, "selvilin.shaders.unsupported.layout");
    }

    /**
     * Uses the same mapping rule as the archive check, applied to each file's path relative to the
     * pack folder.
     */
    private static ShaderPackInspection inspectShaderPackDirectory(Path shaderPackDirectory) {
        try (Stream<Path> paths = Files.walk(shaderPackDirectory)) {
            boolean hasSupportedShaders = paths.filter(Files::isRegularFile)
                .map(shaderPackDirectory::relativize)
                .map(Path::toString)
                .map(ShaderPackManager::mapShaderPackEntry)
                .anyMatch(mappedTarget -> mappedTarget != null
                    && mappedTarget.startsWith(Path.of("assets", "selvilin", SHADERS_DIRECTORY_NAME)));

            return hasSupportedShaders
                ? new ShaderPackInspection(true, "")
                : new ShaderPackInspection(false, "selvilin.shaders.unsupported.layout");
        } catch (IOException | UncheckedIOException exception) {
            // A subfolder that cannot be read fails the walk with an UncheckedIOException.
            LOGGER.warn("Failed to inspect shader pack directory {}", shaderPackDirectory, exception);
            return new ShaderPackInspection(false, "selvilin.shaders.unsupported.unreadable_pack");
        }
    }

    // Maps a pack entry to its location in the generated resource pack, or null if it is not used
    private static Path mapShaderPackEntry(String rawEntryName) {
        // Any name containing ".." is dropped, including a harmless one such as "a..b.fsh". An
        // empty name, for example one made only of slashes, is dropped too.
        String entryName = normalizeEntryName(rawEntryName);
        if (entryName.isEmpty() || entryName.contains("..")) {
            return null;
        }

        // Examples: "MyPack/shaders/x.fsh" becomes "shaders/x.fsh", which maps to
        // "assets/selvilin/shaders/x.fsh". "MyPack/extra/shaders/x.fsh" keeps its prefix and maps to
        // null, because only one wrapping level is removed.
        String trimmedEntry = trimLeadingContainerDirectory(entryName);
        // Entries already under assets/ keep their path, in any namespace.
        if (trimmedEntry.startsWith("assets/")) {
            return Path.of(trimmedEntry);
        }

        // Bare shaders/ entries are placed in the selvilin namespace.
        if (trimmedEntry.startsWith(SHADERS_DIRECTORY_NAME + "/")) {
            return Path.of("assets", "selvilin").resolve(trimmedEntry);
        }

        // Only a top-level pack.png is kept, at the root of the generated folder where it serves
        // as the pack icon.
        if (trimmedEntry.equals("pack.png")) {
            return Path.of("pack.png");
        }

        return null;
    }

    /**
     * Example: "\\shaders\\a.vsh" becomes "/shaders/a.vsh" and then "shaders/a.vsh". Every leading
     * slash is removed, not just the first.
     */
    private static String normalizeEntryName(String entryName) {
        String normalized = entryName.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    // Strips a single wrapping top-level folder when the pack content sits inside it
    private static String trimLeadingContainerDirectory(String entryName) {
        int slashIndex = entryName.indexOf('/');
        if (slashIndex < 0) {
            return entryName;
        }

        String nestedEntry = entryName.substring(slashIndex + 1);
        if (nestedEntry.startsWith("assets/")
            || nestedEntry.startsWith(SHADERS_DIRECTORY_NAME + "/")
            || nestedEntry.equals("pack.png")) {
            return nestedEntry;
        }

        return entryName;
    }

    /**
     * pack_format, min_format and max_format are all set to the running game's client resource
     * major version. isGeneratedPackMetadataCurrent checks exactly these three fields, so a game
     * version with another format marks the folder stale and makes it rebuild.
     */
    private static void writeGeneratedPackMetadata(Path activePackDirectory, String packDisplayName) throws IOException {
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

    /**
     * Removes every occurrence, not just the first, keeps the order of the rest, and returns a new
     * mutable list without touching the input.
     */
    private static List<String> withoutPackId(List<String> packIds, String packId) {
        List<String> sanitizedIds = new ArrayList<>();
        for (String currentId : packIds) {
            if (!packId.equals(currentId)) {
                sanitizedIds.add(currentId);
            }
        }
        return sanitizedIds;
    }

    /**
     * A missing file keeps the current settings, and so does a file that Gson reads as null, such
     * as an empty one. A null pack id becomes the built-in pack. The quality name is round-tripped
     * through fromSerializedName so that it is stored in its canonical form. Malformed JSON, or
     * any other failure, resets all settings to the defaults.
     */
    private static void loadConfig() {
        Path configPath = getConfigPath();
        if (!Files.isRegularFile(configPath)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(configPath)) {
            ShaderConfig loadedConfig = GSON.fromJson(reader, ShaderConfig.class);
            if (loadedConfig != null) {
                config = new ShaderConfig(
                    loadedConfig.enabled,
                    loadedConfig.selectedPackId == null ? BUILTIN_PACK_ID : loadedConfig.selectedPackId,
                    ShaderQualityPreset.fromSerializedName(loadedConfig.qualityPreset).serializedName()
                );
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to load Selvilin shader settings from {}", configPath, exception);
            config = new ShaderConfig(true, BUILTIN_PACK_ID, ShaderQualityPreset.HIGH.serializedName());
        }
    }

    /**
     * Creates the config folder if needed. Write failures are only logged, so the in-memory config
     * can differ from the file.
     */
    private static void saveConfig() {
        Path configPath = getConfigPath();
        try {
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to save Selvilin shader settings to {}", configPath, exception);
        }
    }

    /**
     * Returns the requested id only when it names a currently supported pack; anything else
     * becomes the built-in id.
     */
    private static String normalizeSelectedPackId(String requestedPackId, List<AvailableShaderPack> availablePacks) {
        if (requestedPackId == null || requestedPackId.isBlank() || BUILTIN_PACK_ID.equals(requestedPackId)) {
            return BUILTIN_PACK_ID;
        }

        Set<String> availableIds = new HashSet<>();
        for (AvailableShaderPack pack : availablePacks) {
            availableIds.add(pack.id());
        }

        return availableIds.contains(requestedPackId) ? requestedPackId : BUILTIN_PACK_ID;
    }

    /**
     * Strips only a lowercase ".zip", so "Pack.ZIP" is displayed as "Pack.ZIP" although it was
     * accepted as an archive.
     */
    private static String displayNameForPackId(String packId) {
        if (packId.endsWith(".zip")) {
            return packId.substring(0, packId.length() - 4);
        }
        return packId;
    }

    /**
     * Returns the path even if creating it failed. A later scan then fails to list it and reports
     * the folder itself as unreadable.
     */
    private static Path ensureShaderPackDirectory() {
        Path shaderPackDirectory = getShaderPackDirectory();
        try {
            Files.createDirectories(shaderPackDirectory);
        } catch (IOException exception) {
            LOGGER.error("Failed to create Selvilin shader pack directory {}", shaderPackDirectory, exception);
        }
        return shaderPackDirectory;
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getGameDir().resolve("config").resolve(CONFIG_FILE_NAME);
    }

    private static Path getActivePackDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("resourcepacks").resolve(ACTIVE_PACK_DIRECTORY_NAME);
    }

    /**
     * Runs from init and handles only the files on disk, never the option lists or the repository.
     * A saved pack that can no longer be found switches the selection to the built-in pack and
     * saves that choice at once.
     */
    private static void prepareGeneratedPackDirectory() throws IOException {
        Path activePackDirectory = getActivePackDirectory();
        if (!config.enabled || BUILTIN_PACK_ID.equals(config.selectedPackId)) {
            deleteDirectory(activePackDirectory);
            return;
        }

        AvailableShaderPack selectedPack = findPackById(config.selectedPackId);
        if (selectedPack == null) {
            deleteDirectory(activePackDirectory);
            config = new ShaderConfig(config.enabled, BUILTIN_PACK_ID, config.qualityPreset);
            saveConfig();
            return;
        }

        if (!Files.isDirectory(activePackDirectory) || !isGeneratedPackMetadataCurrent(activePackDirectory)) {
            rebuildActivePack(selectedPack, activePackDirectory);
        }
    }

    /**
     * Any parse or type error counts as stale and forces a rebuild. A supported_formats key also
     * marks the folder stale, because the metadata writer never adds one.
     */
    private static boolean isGeneratedPackMetadataCurrent(Path activePackDirectory) {
        Path packMetadataPath = activePackDirectory.resolve("pack.mcmeta");
        if (!Files.isRegularFile(packMetadataPath)) {
            return false;
        }

        int packFormat = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major();
        try (Reader reader = Files.newBufferedReader(packMetadataPath)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null || !root.has("pack") || !root.get("pack").isJsonObject()) {
                return false;
            }

            JsonObject pack = root.getAsJsonObject("pack");
            return matchesPackFormat(pack.get("pack_format"), packFormat)
                && matchesPackFormat(pack.get("min_format"), packFormat)
                && matchesPackFormat(pack.get("max_format"), packFormat)
                && !pack.has("supported_formats");
        } catch (Exception exception) {
            LOGGER.debug("Generated Selvilin shader pack metadata is stale or unreadable: {}", packMetadataPath, exception);
            return false;
        }
    }

    /**
     * getAsInt on a non-numeric string primitive throws; the catch in the caller turns that into
     * false.
     */
    private static boolean matchesPackFormat(JsonElement element, int expectedPackFormat) {
        return element != null
            && element.isJsonPrimitive()
            && element.getAsInt() == expectedPackFormat;
    }

    /**
     * Sorting in reverse puts each path before its parent, for example "a/b/c", then "a/b", then
     * "a", so every folder is empty by the time it is deleted. A missing path is a no-op.
     */
    private static void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(directory)) {
            List<Path> deletionOrder = paths.sorted(Comparator.reverseOrder()).toList();
            for (Path path : deletionOrder) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * id is the entry's file name in the shaders folder and is the value saved as the selected
     * pack id.
     */
    public record AvailableShaderPack(String id, String displayName, Path path) {
    }

    /**
     * reasonKey is a translation key that explains why the entry at path was rejected.
     */
    public record UnsupportedShaderEntry(String displayName, String reasonKey, Path path) {
    }

    public record ShaderFolderScan(List<AvailableShaderPack> supportedPacks, List<UnsupportedShaderEntry> unsupportedEntries) {
    }

    /**
     * reasonKey is empty when supported is true.
     */
    private record ShaderPackInspection(boolean supported, String reasonKey) {
    }

    /**
     * Also serves as the JSON shape of the settings file: the field names are its keys. The
     * no-argument constructor supplies the same defaults as the static field.
     */
    private static final class ShaderConfig {
        boolean enabled;
        String selectedPackId;
        String qualityPreset;

        ShaderConfig() {
            this(true, BUILTIN_PACK_ID, ShaderQualityPreset.HIGH.serializedName());
        }

        ShaderConfig(boolean enabled, String selectedPackId, String qualityPreset) {
            this.enabled = enabled;
            this.selectedPackId = selectedPackId;
            this.qualityPreset = qualityPreset;
        }
    }
}
