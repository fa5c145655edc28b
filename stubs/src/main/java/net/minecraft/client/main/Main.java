// Stand-in for Minecraft's main class: does Fabric Loader's start (FabricLoader, the `client` entrypoints),
// starts the client, then runs the console: one command a line from standard input, standing for the window,
// keyboard and mouse, until `quit` or end of input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {
    }

    /** {@code --gameDir <dir>}, default {@code run} under the working directory. */
    public static void main(String[] args) throws Exception {
        // Only --gameDir given as the first two arguments is read; Minecraft's own Main parses
        // many more options.
        Path gameDir = Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "run").toAbsolutePath();
        for (ClientModInitializer entrypoint
                : FabricLoader.start(gameDir).getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        Minecraft minecraft = new Minecraft(gameDir);
        minecraft.start();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Frames run only when a frames command asks for them, unlike the real client, which
        // renders in a continuous loop until its window closes.
        for (String line = in.readLine(); line != null && !line.strip().equals("quit"); line = in.readLine()) {
            try {
                run(minecraft, line.strip());
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                System.out.println("Bad command: " + line);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        minecraft.stop();
    }

    private static void run(Minecraft minecraft, String line) {
        List<String> words = List.of(line.split("\\s+"));
        switch (line.equals("open video") ? line : words.get(0)) {
            case "" -> { }
            case "frames" -> minecraft.runFrames(Integer.parseInt(words.get(1)));
            case "open video" -> minecraft.openVideoSettings();
            case "click" -> minecraft.click(line.substring(5).strip());
            case "key" -> minecraft.pressKey(Integer.parseInt(words.get(1)), words.contains("ctrl"), words.contains("shift"));
            case "scroll" -> minecraft.scroll(Double.parseDouble(words.get(1)));
            case "show" -> System.out.println(minecraft.show());
            case "f3" -> System.out.println(minecraft.f3());
            case "passes" -> System.out.println(minecraft.passes());
            case "time" -> minecraft.setTimeOfDay(Long.parseLong(words.get(1)));
            default -> System.out.println("Unknown command: " + line);
        }
    }
}
