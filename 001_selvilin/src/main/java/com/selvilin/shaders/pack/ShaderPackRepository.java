/*
 * Keeps a generated resource pack folder under resourcepacks in step with the chosen shader pack,
 * and keeps the game's option lists and the pack repository's selection in step with that folder.
 * sync either deletes the folder and strips its id from both lists, or rebuilds the folder from a
 * source folder or zip and appends the id to the selection. Lists and selection are written only
 * when they differ from the wanted state. The returned flag reports whether anything changed, and
 * I/O errors are logged and reported as false.
 */
package com.selvilin.shaders.pack;

import com.mojang.logging.LogUtils;
import com.selvilin.shaders.config.ShaderConfig;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;

public final class ShaderPackRepository {
   private static final Logger LOGGER = LogUtils.getLogger();
   private static final String ACTIVE_PACK_DIRECTORY_NAME = "selvilin_shaderpack_active";
   /**
    * Must equal the folder name with a file/ prefix; withoutPackId removes it from both option
    * lists only by exact match.
    */
   private static final String ACTIVE_PACK_ID = "file/selvilin_shaderpack_active";

   private ShaderPackRepository() {
   }

   public static Path activePackDirectory(Path gameDirectory) {
      return gameDirectory.resolve("resourcepacks").resolve(ACTIVE_PACK_DIRECTORY_NAME);
   }

   /**
    * The generated id is removed from both lists first, so the wanted lists are built from the
    * user's packs alone and the id never appears twice; forceRebuild rebuilds even when the folder
    * looks complete.
    */
   public static boolean sync(Minecraft minecraft, ShaderConfig config, ShaderPackScanner.AvailableShaderPack selectedPack, boolean forceRebuild) {
      Path activePackDirectory = activePackDirectory(minecraft.gameDirectory.toPath());
      List<String> selectedWithoutGenerated = withoutPackId(minecraft.options.resourcePacks, ACTIVE_PACK_ID);
      List<String> incompatibleWithoutGenerated = withoutPackId(minecraft.options.incompatibleResourcePacks, ACTIVE_PACK_ID);
      // For example, a disabled config or the "__builtin__" id takes the removal branch even when
      // a pack is given.
      boolean useExternalPack = config.enabled()
            && !"__builtin__".equals(config.selectedPackId())
            && selectedPack != null;

      boolean changed = false;
      try {
         if (!useExternalPack) {
            if (Files.exists(activePackDirectory)) {
               deleteDirectory(activePackDirectory);
               changed = true;
            }
            // The |= form evaluates both calls, so the options and the repository are both updated
            // even when the folder was already deleted.
            changed |= applyPackLists(minecraft.options, selectedWithoutGenerated, incompatibleWithoutGenerated);
            changed |= setRepositorySelection(minecraft, selectedWithoutGenerated);
            return changed;
         }

         // pack.mcmeta is written last, so its presence marks a finished build; a half-built
         // folder without it is rebuilt.
         if (forceRebuild || !Files.isDirectory(activePackDirectory) || !isPackMetadataCurrent(activePackDirectory)) {
            rebuildGeneratedPack(selectedPack, activePackDirectory);
            changed = true;
         }

         // The generated pack goes at the end of the list, on top of the user's own packs.
         List<String> desiredSelection = new ArrayList<>(selectedWithoutGenerated);
         desiredSelection.add(ACTIVE_PACK_ID);

         changed |= applyPackLists(minecraft.options, desiredSelection, incompatibleWithoutGenerated);
         changed |= setRepositorySelection(minecraft, desiredSelection);
         return changed;
      } catch (IOException exception) {
         LOGGER.error("Failed to sync Selvilin generated shader pack at {}", activePackDirectory, exception);
         return false;
      }
   }

   private static void rebuildGeneratedPack(ShaderPackScanner.AvailableShaderPack selectedPack, Path activePackDirectory) throws IOException {
      deleteDirectory(activePackDirectory);
      Files.createDirectories(activePackDirectory);
      boolean extractedShaders = selectedPack.directory()
            ? extractDirectory(selectedPack.path(), activePackDirectory)
            : extractArchive(selectedPack.path(), activePackDirectory);
      // If nothing was mapped under assets/selvilin/shaders the pack is rejected; pack.mcmeta is not
      // written, so the next sync rebuilds it.
      if (!extractedShaders) {
         throw new IOException("Shader pack does not contain assets/selvilin/shaders: " + selectedPack.path());
      }
      writePackMeta(activePackDirectory, selectedPack.displayName());
   }

   private static boolean extractDirectory(Path sourceDirectory, Path targetDirectory) throws IOException {
      boolean extractedShaders = false;
      try (Stream<Path> stream = Files.walk(sourceDirectory)) {
         for (Path sourceFile : stream.filter(Files::isRegularFile).toList()) {
            // mapEntry returning null means the entry is not copied; the relative path string uses
            // the platform's separator.
            Path mappedTarget = ShaderPackScanner.mapEntry(sourceDirectory.relativize(sourceFile).toString());
            if (mappedTarget == null) {
               continue;
            }
            Path targetPath = targetDirectory.resolve(mappedTarget).normalize();
            // After normalizing, a mapped path that leaves the target folder, such as one with
            // "..", is skipped.
            if (!targetPath.startsWith(targetDirectory)) {
               continue;
            }
            Files.createDirectories(targetPath.getParent());
            Files.copy(sourceFile, targetPath, StandardCopyOption.REPLACE_EXISTING);
            // Path.startsWith compares whole name elements, so only files really under
            // assets/selvilin/shaders set the flag.
            extractedShaders |= mappedTarget.startsWith(Path.of("assets", "selvilin", "shaders"));
         }
      }
      return extractedShaders;
   }

   private static boolean extractArchive(Path sourceArchive, Path targetDirectory) throws IOException {
      boolean extractedShaders = false;
      try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(sourceArchive))) {
         ZipEntry entry;
         while ((entry = zipInputStream.getNextEntry()) != null) {
            // Directory entries are skipped because parents are created for each copied file.
            if (entry.isDirectory()) {
               continue;
            }
            Path mappedTarget = ShaderPackScanner.mapEntry(entry.getName());
            if (mappedTarget == null) {
               continue;
            }
            Path targetPath = targetDirectory.resolve(mappedTarget).normalize();
            if (!targetPath.startsWith(targetDirectory)) {
               continue;
            }
            Files.createDirectories(targetPath.getParent());
            // The copy reads only the current entry's bytes and leaves the zip stream open for the
            // next entry; a repeated entry name overwrites the earlier file.
            Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
            extractedShaders |= mappedTarget.startsWith(Path.of("assets", "selvilin", "shaders"));
         }
      }
      return extractedShaders;
   }

   /**
    * Only checks that the file exists; its pack_format is not read.
    */
   private static boolean isPackMetadataCurrent(Path packDirectory) {
      return Files.isRegularFile(packDirectory.resolve("pack.mcmeta"));
   }

   private static void writePackMeta(Path packDirectory, String packName) throws IOException {
      Files.createDirectories(packDirectory);
      try (Writer writer = Files.newBufferedWriter(packDirectory.resolve("pack.mcmeta"))) {
         int packVersion = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major();
         // Double quotes in the name become single quotes, so a name like My "Cool" Pack is
         // written as My 'Cool' Pack and the JSON string stays closed.
         writer.write("""
            {
              "pack": {
                "pack_format": %d,
                "description": "Selvilin shader pack: %s"
              }
            }
            """.formatted(packVersion, packName.replace("\"", "'")));
      }
   }

   /**
    * Order matters for the equality check; the lists are refilled in place, so the same list
    * objects stay held by the options.
    */
   private static boolean applyPackLists(Options options, List<String> selected, List<String> incompatible) {
      boolean changed = false;
      if (!options.resourcePacks.equals(selected)) {
         options.resourcePacks.clear();
         options.resourcePacks.addAll(selected);
         changed = true;
      }
      if (!options.incompatibleResourcePacks.equals(incompatible)) {
         options.incompatibleResourcePacks.clear();
         options.incompatibleResourcePacks.addAll(incompatible);
         changed = true;
      }
      return changed;
   }

   private static boolean setRepositorySelection(Minecraft minecraft, List<String> selectedPackIds) {
      // Copied into a list so the check is order-sensitive, as selection order is pack order.
      List<String> currentSelectedIds = List.copyOf(minecraft.getResourcePackRepository().getSelectedIds());
      if (currentSelectedIds.equals(selectedPackIds)) {
         return false;
      }
      // The repository looks for packs again first, so a generated pack folder made since the last
      // look is not dropped as unknown.
      minecraft.getResourcePackRepository().reload();
      minecraft.getResourcePackRepository().setSelected(selectedPackIds);
      return true;
   }

   /**
    * Returns a new list with every occurrence removed, leaving the input list untouched.
    */
   private static List<String> withoutPackId(List<String> packIds, String packId) {
      List<String> result = new ArrayList<>();
      for (String currentId : packIds) {
         if (!packId.equals(currentId)) {
            result.add(currentId);
         }
      }
      return result;
   }

   private static void deleteDirectory(Path directory) throws IOException {
      if (!Files.exists(directory)) {
         return;
      }
      try (Stream<Path> stream = Files.walk(directory)) {
         // A child path sorts after its parent, so reverse order deletes files and subfolders
         // before the folders holding them.
         for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
            Files.deleteIfExists(path);
         }
      }
   }
}
