// Stand-in for Minecraft's VideoSettingsScreen: the Video Settings page of the options.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends OptionsSubScreen {
    public VideoSettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.translatable("options.videoTitle"));
    }
}
