// Stand-in for Minecraft's OptionsScreen: buttons to two of the options pages, and "Done".
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    public OptionsScreen() {
        super(Component.translatable("options.title"));
    }

    @Override
    protected void init() {
        // Buttons sit at fixed coordinates here, while Minecraft's options screen places them
        // through a header-and-footer layout and a grid.
        clearWidgets();
        addRenderableWidget(Button.builder(Component.translatable("options.video"),
                button -> minecraft.setScreenAndShow(new VideoSettingsScreen(this))).build()).setPosition(width / 2 - 155, 60);
        addRenderableWidget(Button.builder(Component.translatable("options.sounds"),
                button -> minecraft.setScreenAndShow(new SoundOptionsScreen(this))).build()).setPosition(width / 2 + 5, 60);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build())
                .setPosition(width / 2 - 100, height - 27);
    }
}
