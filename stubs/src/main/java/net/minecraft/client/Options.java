// Stand-in for Minecraft's Options: the options the mod touches, read from and written to <gameDir>/options.txt
// as key:value lines (pack lists as JSON arrays, highest pack first).
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Options {
    private static final Gson GSON = new Gson();
    private static final Type STRING_LIST = new TypeToken<List<String>>() { }.getType();
    public final List<String> resourcePacks = new ArrayList<>();
    public final List<String> incompatibleResourcePacks = new ArrayList<>();
    private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend = new OptionInstance<>(PreferredGraphicsApi.DEFAULT);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final Path file;

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                String value = line.substring(line.indexOf(':') + 1);
                // A bad value throws out of the constructor here, while Minecraft logs the failure
                // instead; renderClouds must be an enum name, though Minecraft writes true, false
                // or fast.
                switch (line.substring(0, Math.max(0, line.indexOf(':')))) {
                    case "preferredGraphicsBackend" -> preferredGraphicsBackend.set(PreferredGraphicsApi.valueOf(value.toUpperCase(Locale.ROOT)));
                    case "bobView" -> bobView.set(Boolean.parseBoolean(value));
                    case "renderClouds" -> cloudStatus.set(CloudStatus.valueOf(value.toUpperCase(Locale.ROOT)));
                    case "renderDistance" -> renderDistance.set(Integer.parseInt(value));
                    case "resourcePacks" -> resourcePacks.addAll(GSON.fromJson(value, STRING_LIST));
                    case "incompatibleResourcePacks" -> incompatibleResourcePacks.addAll(GSON.fromJson(value, STRING_LIST));
                    default -> { }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() {
        return preferredGraphicsBackend;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public int getEffectiveRenderDistance() {
        // Minecraft also caps this by the server's view distance when one is set; here it is the
        // option alone.
        return renderDistance.get();
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, List.of(
                    "preferredGraphicsBackend:" + preferredGraphicsBackend.get().name().toLowerCase(Locale.ROOT),
                    "bobView:" + bobView.get(),
                    "renderClouds:" + cloudStatus.get().name().toLowerCase(Locale.ROOT),
                    "renderDistance:" + renderDistance.get(),
                    "resourcePacks:" + GSON.toJson(resourcePacks),
                    "incompatibleResourcePacks:" + GSON.toJson(incompatibleResourcePacks)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
