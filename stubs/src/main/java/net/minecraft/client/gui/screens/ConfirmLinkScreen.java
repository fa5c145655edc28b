// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a link. Confirming prints the address instead
// of opening a browser; either button goes back to the last screen.
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final URI uri;

    private ConfirmLinkScreen(Screen lastScreen, URI uri) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.uri = uri;
    }

    public static Button.OnPress confirmLink(Screen lastScreen, URI uri) {
        return button -> Minecraft.getInstance().setScreenAndShow(new ConfirmLinkScreen(lastScreen, uri));
    }

    @Override
    protected void init() {
        // Only open and cancel are offered; the game's screen also has a button to copy the link.
        clearWidgets();
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), button -> {
            System.out.println("Opening link " + uri);
            onClose();
        }).build()).setPosition(width / 2 - 154, height / 2 + 20);
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).build())
                .setPosition(width / 2 + 4, height / 2 + 20);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, (width - font.width(title)) / 2, height / 2 - 30, 0xFFFFFFFF);
        graphics.text(font, uri.toString(), (width - font.width(uri.toString())) / 2, height / 2 - 10, 0xFFA0A0A0);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
