// Stand-in for Minecraft's PackRepository: the folder packs file/<name> in <gameDir>/resourcepacks that it found when
// made or at the last reload(), and which of them are selected, lowest first (a later pack wins). The game's and the
// mods' own resources lie beneath every selection.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PackRepository {
    private final Path folder;
    private final List<String> selected = new ArrayList<>();
    private Set<String> available = Set.of();

    public PackRepository(Path folder) {
        this.folder = folder;
        reload();
    }

    // Finds the folder packs again; selected packs that are gone are dropped.
    public void reload() {
        try (Stream<Path> packs = Files.isDirectory(folder) ? Files.list(folder) : Stream.empty()) {
            available = packs.filter(Files::isDirectory).map(pack -> "file/" + pack.getFileName()).collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        selected.retainAll(available);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    // Ids of packs it has not found are left out, as the game does.
    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(available::contains).forEach(selected::add);
    }

    public List<Path> getSelectedFolders() {
        return selected.stream().map(id -> folder.resolve(id.substring(5))).toList();
    }
}
