/*
 * Scans the "shaders" folder under the game directory, sorts its entries by name with case
 * ignored, and sorts each entry into supported packs or unsupported entries with a reason key.
 * Folders and .zip files are inspected by passing the name of each file inside them through
 * mapShaderPackEntry. A pack qualifies as soon as any mapped path lies under
 * assets/selvilin/shaders. The results come back as immutable lists, and listAvailablePacks and
 * findPackById run a fresh scan of the disk on every call.
 */
package com.selvilin.client.pack;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Scans the game directory's "shaders" folder; a folder or .zip counts as a pack when at least one
 * file maps under assets/selvilin/shaders.
 */
public final class ShaderPackScanner {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SHADERS_DIRECTORY_NAME = "shaders";

    private ShaderPackScanner() {
    }

    /**
     * The id is the folder or file name exactly as it appears on disk, and the display name is
     * that name with a trailing lowercase ".zip" removed.
     */
    public record AvailableShaderPack(String id, String displayName, Path path) {
    }

    public record UnsupportedShaderEntry(String displayName, String reasonKey, Path path) {
    }

    public record ShaderFolderScan(List<AvailableShaderPack> supportedPacks, List<UnsupportedShaderEntry> unsupportedEntries) {
    }

    /**
     * The reason key is meaningful only when supported is false.
     */
    record ShaderPackInspection(boolean supported, String reasonKey) {
    }

    public static Path getShaderPackDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(SHADERS_DIRECTORY_NAME);
    }

    /**
     * An existing directory is not an error. If creation fails it is only logged and the path is
     * still returned, so a following listing fails and reports the folder as unreadable.
     */
    public static Path ensureShaderPackDirectory() {
        Path shaderPackDirectory = getShaderPackDirectory();

        try {
            Files.createDirectories(shaderPackDirectory);
        } catch (IOException exception) {
            LOGGER.error("Failed to create Selvilin shader pack directory {}", shaderPackDirectory, exception);
        }

        return shaderPackDirectory;
    }

    public static List<AvailableShaderPack> listAvailablePacks() {
        return scanShaderFolder().supportedPacks();
    }

    public static ShaderFolderScan scanShaderFolder() {
        Path shaderDirectory = ensureShaderPackDirectory();
        List<AvailableShaderPack> supportedPacks = new ArrayList<>();
        List<UnsupportedShaderEntry> unsupportedEntries = new ArrayList<>();

        // Files.list looks at the top level only and is closed by the try block; the contents of
        // each pack are inspected separately.
        try (Stream<Path> paths = Files.list(shaderDirectory)) {
            // Sorts case-insensitively, so "b.zip" and "A" come out as A, b.zip.
            paths.sorted(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .forEach(path -> classifyShaderFolderEntry(path, supportedPacks, unsupportedEntries));
        } catch (IOException exception) {
            LOGGER.error("Failed to list shader packs in {}", shaderDirectory, exception);
            // A listing failure yields one unsupported entry that names the shaders directory
            // itself.
            unsupportedEntries.add(new UnsupportedShaderEntry(
                    shaderDirectory.getFileName().toString(),
                    "selvilin.shaders.unsupported.unreadable_folder",
                    shaderDirectory
            ));
        }

        return new ShaderFolderScan(List.copyOf(supportedPacks), List.copyOf(unsupportedEntries));
    }

    /**
     * Matches the id exactly and case-sensitively against a fresh scan, and returns null when no
     * pack matches.
     */
    public static AvailableShaderPack findPackById(String packId) {
        for (AvailableShaderPack pack : listAvailablePacks()) {
            if (pack.id().equals(packId)) {
                return pack;
            }
        }

        return null;
    }

    public static String displayNameForPackId(String packId) {
        // Only the exact lowercase suffix is removed: "Pack.zip" becomes "Pack", while "Pack.ZIP"
        // stays unchanged.
        if (packId.endsWith(".zip")) {
            return packId.substring(0, packId.length() - 4);
        }

        return packId;
    }

    private static void classifyShaderFolderEntry(
            Path path,
            List<AvailableShaderPack> supportedPacks,
            List<UnsupportedShaderEntry> unsupportedEntries
    ) {
        String fileName = path.getFileName().toString();
        // Directories are checked first, and any folder can be a pack no matter what it is named.
        if (Files.isDirectory(path)) {
            ShaderPackInspection inspection = inspectShaderPack(path);
            if (inspection.supported()) {
                supportedPacks.add(new AvailableShaderPack(fileName, displayNameForPackId(fileName), path));
            } else {
                unsupportedEntries.add(new UnsupportedShaderEntry(fileName, inspection.reasonKey(), path));
            }
            return;
        }

        // Any path that is neither a directory nor a regular file is rejected as entry_type.
        if (!Files.isRegularFile(path)) {
            unsupportedEntries.add(new UnsupportedShaderEntry(fileName, "selvilin.shaders.unsupported.entry_type", path));
            return;
        }

        // The extension check ignores case, so "Pack.ZIP" is inspected as an archive.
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

    private static ShaderPackInspection inspectShaderPack(Path shaderPackPath) {
        if (Files.isDirectory(shaderPackPath)) {
            return inspectShaderPackDirectory(shaderPackPath);
        }

        return inspectShaderPackArchive(shaderPackPath);
    }

    private static ShaderPackInspection inspectShaderPackArchive(Path shaderPackZip) {
        boolean hasSupportedShaders = false;

        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(shaderPackZip))) {
            ZipEntry entry;
            // Directory entries are skipped because only file names can map to a shader path, and
            // the loop stops at the first match.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                Path mappedTarget = mapShaderPackEntry(entry.getName());
                // Path.startsWith compares whole name elements, so a path like
                // assets/selvilin/shadersX does not match.
                if (mappedTarget != null && mappedTarget.startsWith(Path.of("assets", "selvilin", "shaders"))) {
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

        return hasSupportedShaders
                ? new ShaderPackInspection(true, "")
                : new ShaderPackInspection(false, "selvilin.shaders.unsupported.layout");
    }

    private static ShaderPackInspection inspectShaderPackDirectory(Path shaderPackDirectory) {
        try (Stream<Path> paths = Files.walk(shaderPackDirectory)) {
            // Paths are made relative so they look like archive entry names; backslash separators
            // from Path.toString are converted later in normalizeEntryName.
            boolean hasSupportedShaders = paths
                    .filter(Files::isRegularFile)
                    .map(shaderPackDirectory::relativize)
                    .map(Path::toString)
                    .map(ShaderPackScanner::mapShaderPackEntry)
                    .anyMatch(mappedTarget -> mappedTarget != null && mappedTarget.startsWith(Path.of("assets", "selvilin", "shaders")));

            return hasSupportedShaders
                    ? new ShaderPackInspection(true, "")
                    : new ShaderPackInspection(false, "selvilin.shaders.unsupported.layout");
        } catch (IOException | UncheckedIOException exception) {
            // A subfolder that cannot be read fails the walk with an UncheckedIOException.
            LOGGER.warn("Failed to inspect shader pack directory {}", shaderPackDirectory, exception);
            return new ShaderPackInspection(false, "selvilin.shaders.unsupported.unreadable_pack");
        }
    }

    /**
     * Returns null for empty names and for any name containing "..", including harmless ones like
     * "a..b". Example: "MyPack/shaders/x.fsh" maps to assets/selvilin/shaders/x.fsh.
     */
    static Path mapShaderPackEntry(String rawEntryName) {
        String entryName = normalizeEntryName(rawEntryName);
        // For example, "MyPack/assets/minecraft/x.json" trims to assets/minecraft/x.json, which is
        // returned but doesn't make a pack supported.
        if (entryName.isEmpty() || entryName.contains("..")) {
            return null;
        }

        String trimmedEntry = trimLeadingContainerDirectory(entryName);
        if (trimmedEntry.startsWith("assets/")) {
            return Path.of(trimmedEntry);
        }

        if (trimmedEntry.startsWith("shaders/")) {
            // For example, "shaders/a.vsh" resolves to assets/selvilin/shaders/a.vsh.
            return Path.of("assets", "selvilin").resolve(trimmedEntry);
        }

        // pack.png is mapped to the root, but it never counts toward making a pack supported.
        if (trimmedEntry.equals("pack.png")) {
            return Path.of("pack.png");
        }

        return null;
    }

    private static String normalizeEntryName(String entryName) {
        String normalized = entryName.replace('\\', '/');
        // All leading slashes are removed, so "//shaders/x" becomes "shaders/x".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    // Strips a single wrapping folder when the pack content sits one level deep.
    private static String trimLeadingContainerDirectory(String entryName) {
        // Only the first path segment is ever stripped, so "A/B/shaders/x" is kept whole and later
        // maps to null.
        int slashIndex = entryName.indexOf('/');
        if (slashIndex < 0) {
            return entryName;
        }

        String nestedEntry = entryName.substring(slashIndex + 1);
        // For example, "Pack/pack.png" becomes "pack.png", while "Pack/readme.txt" keeps its
        // folder and maps to null.
        if (nestedEntry.startsWith("assets/") || nestedEntry.startsWith("shaders/") || nestedEntry.equals("pack.png")) {
            return nestedEntry;
        }

        return entryName;
    }
}
