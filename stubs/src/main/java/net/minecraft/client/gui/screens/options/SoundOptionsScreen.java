// Stand-in for Minecraft's SoundOptionsScreen: an options page that keeps the default footer.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SoundOptionsScreen extends OptionsSubScreen {
    public SoundOptionsScreen(Screen lastScreen) {
        super(lastScreen, Component.translatable("options.sounds.title"));
    }
}
