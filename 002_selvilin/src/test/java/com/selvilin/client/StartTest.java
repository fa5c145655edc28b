/*
 * Checks client start and stop. With a config naming a missing pack, the start falls back to the
 * built-in pack and confirms the Vulkan backend. Every client mixin is applied, and quit shuts the
 * render worker down. With OpenGL preferred, the start throws but still leaves Vulkan preferred in
 * options.txt.
 */
package com.selvilin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startLoadsTheModChecksVulkanThenBootstrapsAndQuitStopsTheWorker() throws Throwable {
        Path config = gameDir.resolve("config/selvilin-shaders.json");
        Files.createDirectories(config.getParent());
        // The selected pack names a zip that does not exist, and bloom is off, a non-default value
        // that must survive the rewrite.
        Files.writeString(config, "{\"selectedPackId\": \"file/missing.zip\", \"bloomEnabled\": false}");

        HostRun run = HostRun.start(gameDir, "frames 2", "quit");

        // The entrypoint's ShaderPackManager.init made the shaders folder and read the config: the missing pack
        // fell back to the built-in one, saved with the rest of what was read.
        assertTrue(Files.isDirectory(gameDir.resolve("shaders")));
        JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals("__builtin__", saved.get("selectedPackId").getAsString());
        assertFalse(saved.get("bloomEnabled").getAsBoolean());
        // CLIENT_STARTED: the Vulkan check, then the pack bootstrap, which saved the options.
        assertTrue(run.output.contains("Selvilin confirmed Vulkan backend"), run.output);
        assertTrue(Files.readString(gameDir.resolve("options.txt")).contains("preferredGraphicsBackend:vulkan"));
        // Every mixin of selvilin.mixins.json applied.
        JsonObject mixins;
        // Reads the mixin list from the test classpath, so a mixin added to that file is added to
        // this check.
        try (InputStreamReader reader = new InputStreamReader(
                getClass().getResourceAsStream("/selvilin.mixins.json"), StandardCharsets.UTF_8)) {
            mixins = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement mixin : mixins.getAsJsonArray("client")) {
            // The trailing space stops one name from matching as the prefix of a longer one.
            assertTrue(run.output.contains("Applied mixin selvilin.mixins.json:" + mixin.getAsString() + " "),
                    mixin.getAsString());
        }
        // quit fired CLIENT_STOPPING, which shut the render worker down.
        ExecutorService worker = (ExecutorService) run.staticField(
                "com.selvilin.client.render.SelvilinRenderWorker", "EXECUTOR");
        assertTrue(worker.isShutdown());
    }

    @Test
    void anotherBackendIsRefusedAndVulkanStaysPreferred() throws Throwable {
        Files.writeString(gameDir.resolve("options.txt"), "preferredGraphicsBackend:opengl\n");

        // The start throws when a backend other than Vulkan is active.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> HostRun.start(gameDir, "quit"));

        assertTrue(refused.getMessage().startsWith("Selvilin requires the Vulkan graphics backend. Active backend: OpenGL."),
                refused.getMessage());
        // Although the start was refused, options.txt now prefers Vulkan.
        assertTrue(Files.readString(gameDir.resolve("options.txt")).contains("preferredGraphicsBackend:vulkan"));
    }
}
