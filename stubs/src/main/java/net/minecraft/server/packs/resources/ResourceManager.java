// Stand-in for Minecraft's ResourceManager: reads assets/<namespace>/<path> from the selected pack folders,
// the last (highest) first, else from the game's and the mods' resources on the class path; merges their en_us languages.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final List<Path> packs;

    public ResourceManager(List<Path> packs) {
        this.packs = packs;
    }

    /**
     * Reads loose files only; a pack that is a zip archive, which the game can read, is never
     * opened here.
     */
    public Optional<String> readString(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        try {
            for (int i = packs.size() - 1; i >= 0; i--) {
                if (Files.isRegularFile(packs.get(i).resolve(name))) {
                    return Optional.of(Files.readString(packs.get(i).resolve(name)));
                }
            }
            try (InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(name)) {
                return in == null ? Optional.empty() : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Every lang/en_us.json, class path first, then the packs from the lowest up, later keys winning.
    public Map<String, String> readLanguage() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier reload
                    }
                }
                roots.add(Path.of(uri));
            }
            for (Path pack : packs) {
                roots.add(pack.resolve("assets"));
            }
            Map<String, String> language = new HashMap<>();
            for (Path root : roots) {
                if (!Files.isDirectory(root)) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(root)) {
                    for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        // Only en_us files are merged here; the game also lays the selected
                        // language over en_us.
                        language.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(file), new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            }
            return language;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
