/*
 * Drives every control of the shader screens through console scripts, reusing the helpers of
 * ShaderPackTest and a fresh temporary game folder per test. Each test opens the screens with
 * SHADERS or ACTIONS, then clicks, scrolls, presses keys or advances frames. It then checks the
 * screen dumps split by shows and, where a choice is saved, config/selvilin-shaders.json or the
 * generated pack. Status text shown before a frame reports work in progress, and the text after
 * frames reports the result, because applying finishes on a later frame.
 */
package com.selvilin.client;

import static com.selvilin.client.ShaderPackTest.console;
import static com.selvilin.client.ShaderPackTest.folderPack;
import static com.selvilin.client.ShaderPackTest.lines;
import static com.selvilin.client.ShaderPackTest.shows;
import static com.selvilin.client.ShaderPackTest.writeConfig;
import static com.selvilin.client.ShaderPackTest.zipPack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Video Settings' footer and every control of the shader screens, from the console. */
class ShaderScreensTest {
    /**
     * Reaches the Shader Packs screen through the Shaders button of Video Settings.
     */
    static final String[] SHADERS = {"open video", "click Shaders"};
    /**
     * Also opens the Actions panel and scrolls it down. Help only appears after this scroll, as
     * actionsPanelShowsTheQualitiesAndBackendAndScrolls shows.
     */
    static final String[] ACTIONS = {"open video", "click Shaders", "click Actions", "scroll -5"};

    @TempDir
    Path gameDir;

    @Test
    void videoSettingsFooterOpensTheShaderScreenAndDoneCloses() throws Throwable {
        // Each Done goes back one screen: Shader Packs returns to Video Settings, then Video
        // Settings returns to Options.
        HostRun run = HostRun.start(gameDir, "open video", "show", "click Shaders", "show", "click Done", "show",
                "click Done", "show");

        List<String> shows = shows(run);
        // The footer holds Shaders before Done.
        assertTrue(shows.get(0).startsWith("screen Video Settings\nwidget [Shaders]\nwidget [Done]\ntext"), shows.get(0));
        assertTrue(shows.get(1).startsWith("screen Shader Packs"), shows.get(1));
        assertTrue(shows.get(2).startsWith("screen Video Settings"), shows.get(2));
        assertTrue(shows.get(3).startsWith("screen Options"), shows.get(3));
    }

    @Test
    void otherOptionsPagesKeepTheirDefaultFooter() throws Throwable {
        // The first Done leaves Video Settings for Options, from which Music & Sounds... is
        // opened. That page's footer has Done only and no Shaders button.
        HostRun run = HostRun.start(gameDir, "open video", "click Done", "click Music & Sounds...", "show");

        assertTrue(shows(run).get(0).startsWith("screen Music & Sound Options\nwidget [Done]\ntext"), run.output);
    }

    @Test
    void toggleTurnsShadersOffAndDropsTheGeneratedPack() throws Throwable {
        folderPack(gameDir, "Sunny", "// sunny");
        writeConfig(gameDir, "{\"selectedPackId\": \"Sunny\"}");

        // Disable Shaders turns shaders off even though Sunny stays selected, and the button then
        // reads Enable Shaders.
        HostRun run = HostRun.start(gameDir, lines(SHADERS, "click Disable Shaders", "frames 1", "show"));

        String show = shows(run).get(0);
        assertTrue(show.contains("widget [Enable Shaders]") && show.contains("Applied: Off"), show);
        // With shaders off, no row is marked Live.
        assertFalse(show.contains(" Live\n"), show);
        assertFalse(Files.exists(gameDir.resolve("resourcepacks/selvilin_shaderpack_active")));
        assertTrue(Files.readString(gameDir.resolve("config/selvilin-shaders.json")).contains("\"enabled\": false"));
    }

    @Test
    void ctrlShiftRReloadsTheSelection() throws Throwable {
        // 82 is GLFW's key code for R, pressed here with Ctrl and Shift. The first show comes
        // before the reload finishes and the second after one frame.
        HostRun run = HostRun.start(gameDir, lines(SHADERS, "key 82 ctrl shift", "show", "frames 1", "show"));

        assertTrue(shows(run).get(0).contains("Reloading Basic..."), run.output);
        assertTrue(shows(run).get(1).contains("Reloaded Basic."), run.output);
    }

    @Test
    void actionsPanelShowsTheQualitiesAndBackendAndScrolls() throws Throwable {
        // The first show is taken before Actions is clicked and already lists the qualities and
        // the backend.
        HostRun run = HostRun.start(gameDir, lines(SHADERS, "show", "click Actions", "scroll -5", "show", "scroll 5", "show"));

        List<String> shows = shows(run);
        assertTrue(shows.get(0).contains("Shadows: Medium\n") && shows.get(0).contains("Ambient occlusion: Off\n")
                && shows.get(0).contains("Water: Medium\n") && shows.get(0).contains("Clouds: Off\n")
                && shows.get(0).contains("Backend: Vulkan\n"), shows.get(0));
        assertFalse(shows.get(0).contains(" Help\n"), shows.get(0));
        // Scrolling down by 5 brings Help into view and moves Backend out; scrolling up by 5
        // restores the first view.
        assertTrue(shows.get(1).contains(" Help\n") && !shows.get(1).contains(" Backend: Vulkan\n"), shows.get(1));
        assertTrue(shows.get(2).contains(" Backend: Vulkan\n") && !shows.get(2).contains(" Help\n"), shows.get(2));
    }

    @Test
    void settingsHelpAndBackOpenAndCloseTheirScreens() throws Throwable {
        HostRun run = HostRun.start(gameDir, lines(ACTIONS, "click Help", "show", "click Back", "click Settings", "show",
                "click Back", "show"));

        List<String> shows = shows(run);
        // Help has Back as its first widget, and its text holds the Requirements, Workflow and
        // Shader Packs headings.
        assertTrue(shows.get(0).startsWith("screen Shader Help\nwidget [Back]"), shows.get(0));
        assertTrue(shows.get(0).contains("Selvilin needs the Vulkan graphics backend.")
                && shows.get(0).contains(" Requirements\n") && shows.get(0).contains(" Workflow\n")
                && shows.get(0).contains(" Shader Packs\n"), shows.get(0));
        assertTrue(shows.get(1).startsWith("screen Shader Settings"), shows.get(1));
        // Back from Shader Settings lands on Shader Packs.
        assertTrue(shows.get(2).startsWith("screen Shader Packs"), shows.get(2));
    }

    @Test
    void supportAsksThenPrintsTheAddress() throws Throwable {
        // Support opens a confirmation screen showing the address. The link is only opened by Open
        // in Browser, which then returns to Shader Packs.
        HostRun run = HostRun.start(gameDir, lines(SHADERS, "click Support", "show", "click Open in Browser", "show"));

        List<String> shows = shows(run);
        assertTrue(shows.get(0).contains("https://ko-fi.com/exampleuser"), shows.get(0));
        assertTrue(run.output.contains("Opening link https://ko-fi.com/exampleuser"), run.output);
        assertTrue(shows.get(1).startsWith("screen Shader Packs"), shows.get(1));
    }

    @Test
    void openFolderOpensTheShadersFolder() throws Throwable {
        HostRun run = HostRun.start(gameDir, lines(SHADERS, "click Open Folder", "show"));

        // The path opened is the shaders folder inside the game folder.
        assertTrue(run.output.contains("Opening " + gameDir.resolve("shaders")), run.output);
        assertTrue(shows(run).get(0).contains("Opened the shaders folder."), run.output);
    }

    @Test
    void refreshFolderListsAPackAddedMeanwhile() throws Throwable {
        // Late is made only after the SHADERS lines have been read, so the scan at start misses it
        // and only Refresh Folder can list it.
        HostRun run = HostRun.start(gameDir, console(SHADERS, () -> folderPack(gameDir, "Late", "// late"),
                "click Refresh Folder", "show"));

        String show = shows(run).get(0);
        assertTrue(show.contains("row Basic, Built-in (selected)\n  row Late, Shader pack\n"), show);
        assertTrue(show.contains("Scanned the shaders folder."), show);
    }

    @Test
    void theWheelScrollsThePackListToItsLastRow() throws Throwable {
        // With Basic, Amber, Dusk and Glow in the list, Glow is the last row and needs the wheel
        // to come into view.
        zipPack(gameDir, "Amber.zip", "shaders/core/amber.vsh");
        folderPack(gameDir, "Dusk", "// dusk");
        zipPack(gameDir, "Glow.zip", "shaders/core/glow.vsh");

        // A pick made while another is applying is dropped, so Amber is applied first.
        HostRun run = HostRun.start(gameDir, lines(SHADERS, "click Amber", "frames 1", "scroll -10", "click Glow",
                "frames 2", "show"));

        // frames 1 lets Amber finish applying before Glow is picked. scroll -10 moves the list to
        // its last row, and frames 2 lets Glow be applied.
        assertTrue(shows(run).get(0).contains("Applied: Glow"), run.output);
        Path pack = gameDir.resolve("resourcepacks/selvilin_shaderpack_active/assets/selvilin/shaders/core");
        // The generated pack holds Glow's file, whose content is its own entry path.
        assertEquals("shaders/core/glow.vsh", Files.readString(pack.resolve("glow.vsh")));
    }

    @Test
    void settingsScreenScrolls() throws Throwable {
        // This screen scrolls the same way: down by 10 moves the Shadows heading out and the
        // anti-aliasing control in.
        HostRun run = HostRun.start(gameDir, lines(ACTIONS, "click Settings", "show", "scroll -10", "show"));

        List<String> shows = shows(run);
        assertTrue(shows.get(0).contains(" Shadows\n") && !shows.get(0).contains(" Anti-aliasing: Off\n"), shows.get(0));
        assertTrue(!shows.get(1).contains(" Shadows\n") && shows.get(1).contains(" Anti-aliasing: Off\n"), shows.get(1));
    }

    @Test
    void settingsControlsApplyOnBackAndSurviveARestart() throws Throwable {
        // Each quality cycles one step (Medium to High, Off to Low); atmosphere, bloom and anti-aliasing are below.
        HostRun run = HostRun.start(gameDir, lines(ACTIONS, "click Settings", "click Quality: Medium #1",
                "click Quality: Off #1", "click Quality: Medium #1", "click Quality: Off #1", "scroll -10",
                "click Quality: Medium", "click Bloom: On", "click Anti-aliasing: Off", "click Back", "show", "frames 1", "show"));

        // Before the frame the parent shows Applying settings..., and after one frame it shows
        // Settings applied.
        assertTrue(shows(run).get(0).contains("Applying settings..."), run.output);
        assertTrue(shows(run).get(1).contains("Settings applied."), run.output);
        String config = Files.readString(gameDir.resolve("config/selvilin-shaders.json"));
        // The saved values trace the clicks, each of which hits the first matching widget. After
        // shadows turns High, the next Medium is water, and after ambient occlusion turns Low, the
        // next Off is clouds. After the scroll, the Medium clicked is atmosphere.
        for (String saved : new String[] {"\"shadowQualityPreset\": \"high\"", "\"aoQualityPreset\": \"low\"",
                "\"waterQualityPreset\": \"high\"", "\"cloudQualityPreset\": \"low\"", "\"atmosphericQualityPreset\": \"high\"",
                "\"bloomEnabled\": false", "\"antiAliasingMode\": \"fxaa\""}) {
            assertTrue(config.contains(saved), config);
        }

        // A second run in the same folder reads the saved file, so the widgets show the changed
        // values.
        HostRun again = HostRun.start(gameDir, lines(ACTIONS, "click Settings", "show"));

        assertTrue(again.output.contains(String.join("\n", "widget [Quality: High]", "widget [Quality: Low]",
                "widget [Quality: High]", "widget [Quality: Low]", "widget [Quality: High]", "widget [Bloom: Off]",
                "widget [Anti-aliasing: FXAA]")), again.output);
    }

    @Test
    void backWithNothingChangedOnlyRefreshesTheParent() throws Throwable {
        // Shadows go once round the cycle, Medium, High, Ultra, Off, Low and back to Medium, so
        // Back finds nothing changed.
        HostRun run = HostRun.start(gameDir, lines(ACTIONS, "click Settings", "click Quality: Medium #1",
                "click Quality: High", "click Quality: Ultra", "click Quality: Off", "click Quality: Low", "click Back",
                "frames 1", "show"));

        String show = shows(run).get(0);
        // The parent is only refreshed: it shows the active pack and no settings message.
        assertTrue(show.contains("Active pack: Basic") && !show.contains("Settings applied."), show);
        // Nothing is saved, so no config file is made.
        assertFalse(Files.exists(gameDir.resolve("config/selvilin-shaders.json")));
    }
}
