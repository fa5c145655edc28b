// Stand-in for Minecraft's DebugScreenOverlay (F3): the left column tells where the player is and
// the world's time and weather, the right column the Java runtime and the graphics backend.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class DebugScreenOverlay {
    private final Minecraft minecraft;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public List<String> getLines(GuiGraphicsExtractor guiGraphicsExtractor, boolean leftColumn) {
        List<String> lines = new ArrayList<>();
        extractLines(guiGraphicsExtractor, lines, leftColumn);
        return lines;
    }

    private void extractLines(GuiGraphicsExtractor guiGraphicsExtractor, List<String> lines, boolean leftColumn) {
        if (!leftColumn) {
            // The right column holds only these two lines, where the game's overlay also lists
            // memory, CPU and display details.
            lines.add("Java: " + System.getProperty("java.version"));
            lines.add("Display backend: " + RenderSystem.getBackendDescription());
            return;
        }
        ClientLevel level = this.minecraft.level;
        LocalPlayer player = this.minecraft.player;
        if (level == null || player == null) {
            return;
        }
        lines.add(String.format(Locale.ROOT, "XYZ: %.3f / %.3f / %.3f", player.position.x, player.position.y, player.position.z));
        lines.add("Day time: " + level.getOverworldClockTime() + " (game time " + level.getGameTime() + ")");
        lines.add(String.format(Locale.ROOT, "Rain: %.2f", level.getRainLevel(1.0F)));
        lines.add("Entities: " + level.entities.size());
    }
}
