// Stand-in for Minecraft's PackRepository: the folder packs file/<name> in <gameDir>/resourcepacks, and which of
// them are selected, highest first. The game's and the mods' own resources lie beneath every selection.
package net.minecraft.server.packs.repository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final Path folder;
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    // Ids of packs it does not know are left out, as the game does.
    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(id -> id.startsWith("file/") && Files.isDirectory(folder.resolve(id.substring(5)))).forEach(selected::add);
    }

    public List<Path> getSelectedFolders() {
        return selected.stream().map(id -> folder.resolve(id.substring(5))).toList();
    }
}
