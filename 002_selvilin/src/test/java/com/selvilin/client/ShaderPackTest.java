/*
 * Tests the shader pack flow end to end. Each test lays out files in a fresh temporary game
 * folder: packs under shaders/, config/selvilin-shaders.json or options.txt. It then hands a
 * console script to HostRun.start and checks the printed output and the files the run left behind.
 * The helpers build folder and zip packs, write raw settings text, join scripts and cut the output
 * into the text of each show. console() lets a test change files partway through a run by holding
 * back the later lines until the earlier ones have been read. ShaderScreensTest imports these
 * helpers, so both classes rely on how they behave.
 */
package com.selvilin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings, scan, selection and settings apply, from the console through the launcher. */
class ShaderPackTest {
    /**
     * Opens the Shader Settings screen. The scroll -5 comes before click Settings because the
     * Actions panel scrolls, and its lower buttons only come into view after scrolling down, as
     * the Help check in ShaderScreensTest shows. Tests append further lines with lines().
     */
    static final String[] SETTINGS = {"open video", "click Shaders", "click Actions", "scroll -5", "click Settings"};
    /**
     * The seven widgets of Shader Settings from top to bottom are shadows, ambient occlusion,
     * water, clouds, atmosphere, bloom and anti-aliasing. Their defaults are therefore Medium,
     * Off, Medium, Off, Medium, On and Off, in the same order as the saved keys checked in
     * ShaderScreensTest.
     */
    static final String DEFAULT_SETTINGS = String.join("\n", "widget [Quality: Medium]", "widget [Quality: Off]",
            "widget [Quality: Medium]", "widget [Quality: Off]", "widget [Quality: Medium]", "widget [Bloom: On]",
            "widget [Anti-aliasing: Off]");

    /**
     * JUnit makes a new empty folder for each test, so packs, config and options.txt never carry
     * over. A test starts with no config and no options.txt unless it writes them.
     */
    @TempDir
    Path gameDir;

    /**
     * Makes a folder pack whose only file is shaders/core/terrain.fsh, holding the given text. The
     * scan lists it under the folder name, as the Sunny row shows.
     */
    static void folderPack(Path gameDir, String name, String shader) throws IOException {
        Path file = gameDir.resolve("shaders/" + name + "/shaders/core/terrain.fsh");
        Files.createDirectories(file.getParent());
        Files.writeString(file, shader);
    }

    // A zip whose content sits in one wrapping folder, as users often pack it.
    static void zipPack(Path gameDir, String name, String... entries) throws IOException {
        Files.createDirectories(gameDir.resolve("shaders"));
        // The file name is used as given, extension included. The list drops .zip from the row, so
        // Zipped.zip appears as row Zipped.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(gameDir.resolve("shaders/" + name)))) {
            for (String entry : entries) {
                // Every entry sits under inner/, so a pack is only found when the scan looks one
                // folder down. Each entry's bytes are its own name, which lets tests compare an
                // extracted file with its path.
                zip.putNextEntry(new ZipEntry("inner/" + entry));
                zip.write(entry.getBytes());
            }
        }
    }

    /**
     * Writes the text as is without checking it, so a test can hand the loader broken JSON.
     */
    static void writeConfig(Path gameDir, String json) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/selvilin-shaders.json"), json);
    }

    static String[] lines(String[] first, String... more) {
        // Copies the first array and then the extra lines, in order, into a new array, so SETTINGS
        // and the other shared scripts are never changed.
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    /**
     * Works like Runnable but may throw IOException, so file writes and deletes fit in a lambda.
     */
    interface Change {
        void run() throws IOException;
    }

    /** Console input that makes the change once the lines before it have run, then goes on with the rest. */
    static InputStream console(String[] before, Change change, String... after) {
        // The second half of the input. It does nothing until something reads from it, and the
        // SequenceInputStream below only reads it after every byte of before has been read.
        InputStream rest = new InputStream() {
            private InputStream lines;

            @Override
            public int read() throws IOException {
                // Both read methods go through open(), so whichever one the reader calls first
                // triggers the change.
                return open().read();
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return open().read(bytes, offset, length);
            }

            // Runs the change once, because lines is null only before the first read and is set
            // right after. If change.run() throws, lines stays null and the next read tries again.
            // available() is not overridden, so it returns 0 and never triggers the change early.
            private InputStream open() throws IOException {
                if (lines == null) {
                    change.run();
                    // There is no newline after the last line; the stream simply ends there.
                    lines = new ByteArrayInputStream(String.join("\n", after).getBytes(StandardCharsets.UTF_8));
                }
                return lines;
            }
        };
        // The trailing newline ends the last earlier line. Without it, for example, scroll -5 and
        // click Reload would join into one line.
        byte[] first = (String.join("\n", before) + "\n").getBytes(StandardCharsets.UTF_8);
        return new SequenceInputStream(new ByteArrayInputStream(first), rest);
    }

    /** What each `show` printed, in order (log lines may sit in between). */
    static List<String> shows(HostRun run) {
        List<String> shows = new ArrayList<>();
        // The lookahead splits just before each line starting with screen or No screen and keeps
        // that text at the head of its part. Each part runs to the next such line, so log lines
        // printed after a show stay in it. For log\nscreen A\nx\nscreen B, the parts are log,
        // screen A\nx and screen B.
        for (String part : run.output.split("\n(?=screen |No screen)")) {
            // Drops a leading part holding output printed before the first show, which leaves
            // screen A\nx and screen B in the example above.
            if (part.startsWith("screen ") || part.startsWith("No screen")) {
                shows.add(part);
            }
        }
        return shows;
    }

    @Test
    void brokenSettingsFileLoadsTheDefaults() throws Throwable {
        // This is not valid JSON, so loading logs the failure and the screen shows every default.
        writeConfig(gameDir, "{ not json");

        HostRun run = HostRun.start(gameDir, lines(SETTINGS, "show"));

        assertTrue(run.output.contains("Failed to load Selvilin shader settings"), run.output);
        assertTrue(run.output.contains(DEFAULT_SETTINGS), run.output);
    }

    @Test
    void settingsNormaliseBlankUnknownAliasedAndNullValues() throws Throwable {
        // Going by the check below, the blank shadow value leaves shadows at Medium and ultra
        // under ssaoQualityPreset shows as ambient occlusion Ultra. shiny shows water as High,
        // null keeps bloom On and FXAA shows as FXAA. Clouds and atmosphere are absent and keep
        // Off and Medium.
        writeConfig(gameDir, "{\"shadowQualityPreset\": \" \", \"waterQualityPreset\": \"shiny\", "
                + "\"ssaoQualityPreset\": \"ultra\", \"bloomEnabled\": null, \"antiAliasingMode\": \"FXAA\"}");

        HostRun run = HostRun.start(gameDir, lines(SETTINGS, "show"));

        assertTrue(run.output.contains(String.join("\n", "widget [Quality: Medium]", "widget [Quality: Ultra]",
                "widget [Quality: High]", "widget [Quality: Off]", "widget [Quality: Medium]", "widget [Bloom: On]",
                "widget [Anti-aliasing: FXAA]")), run.output);
    }

    @Test
    void scanListsFolderAndZipPacksAndTheUnsupportedEntriesWithReasons() throws Throwable {
        folderPack(gameDir, "Sunny", "// sunny");
        // Its only entry is inner/shaders/core/terrain.vsh, yet it is listed, so the scan looks
        // past the wrapping folder.
        zipPack(gameDir, "Zipped.zip", "shaders/core/terrain.vsh");
        // It has no shaders folder at any level, which gives the no shaders/ or
        // assets/selvilin/shaders/ inside reason.
        zipPack(gameDir, "empty.zip", "readme.txt");
        // A plain file in the shaders folder is reported as not a .zip file.
        Files.writeString(gameDir.resolve("shaders/notes.txt"), "not a pack");
        // A zip cut short inside its first entry cannot be read to the end.
        zipPack(gameDir, "broken.zip", "readme.txt".repeat(50));
        // The entry name is inner/ plus 500 characters, so the local header alone takes 30 + 506
        // bytes. Keeping only the first 80 bytes cuts the file inside that name.
        byte[] zip = Files.readAllBytes(gameDir.resolve("shaders/broken.zip"));
        Files.write(gameDir.resolve("shaders/broken.zip"), Arrays.copyOf(zip, 80));
        // A zip whose entry names are not UTF-8, as some archivers write them.
        try (ZipOutputStream latin = new ZipOutputStream(Files.newOutputStream(gameDir.resolve("shaders/legacy.zip")),
                StandardCharsets.ISO_8859_1)) {
            // With ISO-8859-1 the é is written as one byte that is not valid UTF-8, and the
            // tooltip check below expects this zip to be reported as damaged.
            latin.putNextEntry(new ZipEntry("shaders/core/t\u00e9rrain.vsh"));
        }

        // The tooltip lines checked below appear in the show that follows click Unsupported.
        HostRun run = HostRun.start(gameDir, "open video", "click Shaders", "click Unsupported", "show");

        String show = shows(run).get(0);
        // Only readable packs get rows. Basic comes first and is selected because no config
        // exists, then Sunny and Zipped; the four unusable entries get no row.
        assertTrue(show.contains("row Basic, Built-in (selected)\n  row Sunny, Shader pack\n  row Zipped, Shader pack\n"), show);
        // The summary names two entries, broken.zip and empty.zip, and counts the other two as +2
        // more. The tooltip then lists all four with their reasons.
        assertTrue(show.contains("Unsupported: broken.zip (damaged .zip file); empty.zip (no shaders/ or "
                + "assets/selvilin/shaders/ inside) +2 more"), show);
        assertTrue(show.contains("tooltip Entries in the shaders folder that cannot be used:\n"
                + "tooltip broken.zip: damaged .zip file\n"
                + "tooltip empty.zip: no shaders/ or assets/selvilin/shaders/ inside\n"
                + "tooltip legacy.zip: damaged .zip file\n"
                + "tooltip notes.txt: not a .zip file"), show);
    }

    @Test
    void selectingAPackExtractsItPutsItOnTopInTheOptionsAndReloads() throws Throwable {
        // pack.png sits at the wrapper's top level and is copied to the generated pack's root,
        // while the shaders folder lands under assets/selvilin/.
        zipPack(gameDir, "Zipped.zip", "shaders/core/terrain.vsh", "pack.png");
        Files.createDirectories(gameDir.resolve("resourcepacks/Other"));
        // Other is already enabled and the generated pack is listed as incompatible. Selecting
        // must append the generated pack and empty that list.
        Files.writeString(gameDir.resolve("options.txt"), "resourcePacks:[\"file/Other\"]\n"
                + "incompatibleResourcePacks:[\"file/selvilin_shaderpack_active\"]\n");

        // frames 1 between the two shows lets the client thread finish the reload.
        HostRun run = HostRun.start(gameDir, "open video", "click Shaders", "click Zipped", "show", "frames 1", "show");

        Path pack = gameDir.resolve("resourcepacks/selvilin_shaderpack_active");
        assertEquals("shaders/core/terrain.vsh", Files.readString(pack.resolve("assets/selvilin/shaders/core/terrain.vsh")));
        assertTrue(Files.isRegularFile(pack.resolve("pack.png")));
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"pack_format\": 64"));
        String options = Files.readString(gameDir.resolve("options.txt"));
        // Packs are listed lowest first, so the generated one goes last, over the others.
        assertTrue(options.contains("resourcePacks:[\"file/Other\",\"file/selvilin_shaderpack_active\"]"), options);
        assertTrue(options.contains("incompatibleResourcePacks:[]"), options);
        assertTrue(run.output.contains("Reloading ResourceManager: [file/Other, file/selvilin_shaderpack_active]"), run.output);
        // The row shows "Applying" until the reload is done on the client thread, then "Live".
        List<String> shows = shows(run);
        assertTrue(shows.get(0).contains("Switching to Zipped...") && shows.get(0).contains(" Applying\n"), shows.get(0));
        assertTrue(shows.get(1).contains("Applied: Zipped") && shows.get(1).contains(" Live\n"), shows.get(1));
        // Once the pack is applied, the row's tooltip gives the source path of the zip.
        assertTrue(shows.get(1).contains("tooltip " + gameDir.resolve("shaders/Zipped.zip")), shows.get(1));
    }

    @Test
    void reloadRebuildsTheGeneratedPackFromTheSelectedPack() throws Throwable {
        // This is the pack's source, already edited; the generated copy below still holds the old
        // text.
        folderPack(gameDir, "Sunny", "// edited");
        writeConfig(gameDir, "{\"selectedPackId\": \"Sunny\"}");
        // Extracted before the edit, with current metadata, so the start keeps it.
        Path pack = gameDir.resolve("resourcepacks/selvilin_shaderpack_active");
        Files.createDirectories(pack.resolve("assets/selvilin/shaders/core"));
        Files.writeString(pack.resolve("assets/selvilin/shaders/core/terrain.fsh"), "// before");
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 64, \"min_format\": 64, \"max_format\": 64}}");

        HostRun run = HostRun.start(gameDir, "open video", "click Shaders", "click Actions", "scroll -5", "click Reload",
                "frames 1", "show");

        // Reload copied the source again, replacing // before with // edited.
        assertEquals("// edited", Files.readString(pack.resolve("assets/selvilin/shaders/core/terrain.fsh")));
        assertTrue(shows(run).get(0).contains("Reloaded Sunny."), run.output);
    }

    @Test
    void theBuiltInPackRemovesTheGeneratedOne() throws Throwable {
        folderPack(gameDir, "Sunny", "// sunny");
        writeConfig(gameDir, "{\"selectedPackId\": \"Sunny\"}");

        // Clicking Basic picks the built-in pack over the saved Sunny selection.
        HostRun run = HostRun.start(gameDir, "open video", "click Shaders", "click Basic", "frames 1", "show");

        // The generated folder is deleted, options.txt is left with no packs and the reload lists
        // none.
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/selvilin_shaderpack_active")));
        assertTrue(Files.readString(gameDir.resolve("options.txt")).contains("resourcePacks:[]"));
        assertTrue(run.output.contains("Reloading ResourceManager: []"), run.output);
        assertTrue(shows(run).get(0).contains("Applied: Basic"), run.output);
    }

    @Test
    void aSelectedPackThatIsGoneFallsBackToTheBuiltInOneOnReload() throws Throwable {
        folderPack(gameDir, "Sunny", "// sunny");
        writeConfig(gameDir, "{\"selectedPackId\": \"Sunny\"}");

        // The Sunny shader file is deleted only after the Actions panel is open, so the start
        // loads Sunny and only Reload finds it gone. The empty Sunny folder is left behind but no
        // longer gives a pack.
        HostRun run = HostRun.start(gameDir, console(new String[] {"open video", "click Shaders", "click Actions", "scroll -5"},
                () -> Files.delete(gameDir.resolve("shaders/Sunny/shaders/core/terrain.fsh")), "click Reload", "frames 1", "show"));

        assertTrue(shows(run).get(0).contains("Reloaded Basic."), run.output);
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/selvilin_shaderpack_active")));
        // The fallback is saved, with __builtin__ as the built-in pack's id.
        assertTrue(Files.readString(gameDir.resolve("config/selvilin-shaders.json")).contains("\"selectedPackId\": \"__builtin__\""));
    }

    @Test
    void settingsReloadResourcesOnlyWhenAPipelineTurnsOnOrOff() throws Throwable {
        // Shadows Medium to High keeps every pipeline as it was; ambient occlusion Off to Low turns one on.
        HostRun run = HostRun.start(gameDir, lines(SETTINGS, "click Quality: Medium", "click Back", "frames 1", "show",
                "click Settings", "click Quality: Off", "click Back", "frames 1"));

        // One load at start, none after the shadow change, one after the ambient occlusion change.
        String beforeShow = run.output.substring(0, run.output.indexOf("\nscreen Shader Packs"));
        // Splitting on the phrase and subtracting one counts its occurrences: one occurrence gives
        // two parts, and 2 - 1 = 1. The count is one short only if the output ends with the
        // phrase, because trailing empty parts are dropped.
        assertEquals(1, beforeShow.split("Reloading ResourceManager").length - 1, run.output);
        // There are two loads in the whole run: the one at start and the one after ambient
        // occlusion turned on.
        assertEquals(2, run.output.split("Reloading ResourceManager").length - 1, run.output);
        String config = Files.readString(gameDir.resolve("config/selvilin-shaders.json"));
        assertTrue(config.contains("\"shadowQualityPreset\": \"high\"") && config.contains("\"aoQualityPreset\": \"low\""), config);
    }
}
