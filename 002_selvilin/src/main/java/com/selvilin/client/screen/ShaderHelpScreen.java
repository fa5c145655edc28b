/*
 * Draws a static help page for the shader screens: a centered panel holding a title, a wrapped
 * subtitle and three headed sections of translated text, plus a back button. init creates the
 * button, then repositionElements sizes the panel from the screen dimensions and docks the button
 * inside it. extractRenderState reads those panel fields, so layout must happen before rendering.
 * Text is stacked downward with a running y that grows by each wrapped block's measured height.
 */
package com.selvilin.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ShaderHelpScreen extends ShaderScreenBase {

    private static final Component TITLE = Component.translatable("selvilin.shaders.help.title");
    private static final Component SUBTITLE = Component.translatable("selvilin.shaders.help.subtitle");

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    private Button backButton;

    public ShaderHelpScreen(ShadersScreen parent) {
        super(parent, TITLE);
    }

    @Override
    protected void init() {
        // Clearing first keeps a repeated init from adding a second back button.
        clearWidgets();

        backButton = addRenderableWidget(
                Button.builder(
                        Component.translatable("gui.back"),
                        button -> onClose()
                ).build()
        );

        // The button must already be assigned here because repositionElements dereferences it.
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        panelWidth = Math.min(500, width - 48);
        // Example: a 400x300 screen gives panelWidth min(500, 352) = 352, which is below 520, so
        // the height cap is 316 and panelHeight = min(272, 316) = 272.
        panelHeight = Math.min(height - 28, panelWidth < 520 ? 316 : 292);
        panelX = (width - panelWidth) / 2;
        // The top edge never goes above 26, even when centering would place it higher.
        panelY = Math.max(26, (height - panelHeight) / 2);

        // An 80x20 button whose right edge sits 24 px inside the panel and whose top sits 36 px
        // above the panel bottom.
        backButton.setRectangle(80, 20, panelX + panelWidth - 104, panelY + panelHeight - 36);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        int textX = panelX + 20;
        int wrapWidth = panelWidth - 40;
        int y = panelY + 14;
        // The subtitle is measured up front so the first section heading clears however many lines
        // it wraps to.
        int subtitleHeight = wrappedHeight(SUBTITLE, wrapWidth);

        fillPanel(guiGraphics, panelX, panelY, panelWidth, panelHeight);

        guiGraphics.text(font, title, textX, y, 0xFFF6F8FB, true);
        guiGraphics.textWithWordWrap(
                font,
                SUBTITLE,
                textX,
                y + 14,
                wrapWidth,
                0xFFB7C2CE
        );

        // The literal is passed as a format argument, so the translation decides where it appears.
        Component backendHelp = Component.translatable(
                "selvilin.shaders.help.backend",
                Component.literal("Vulkan")
        );
        Component reloadHelp = Component.translatable("selvilin.shaders.help.reload");
        Component packHelp = Component.translatable("selvilin.shaders.help.pack_folder");
        Component previewHelp = Component.translatable("selvilin.shaders.help.preview");

        // The subtitle starts at y + 14, so this leaves a 10 px gap below its last line.
        y += 24 + subtitleHeight;
        guiGraphics.text(
                font,
                Component.translatable("selvilin.shaders.help.section.requirements"),
                textX,
                y,
                0xFFF6F8FB
        );
        y += 14;
        guiGraphics.textWithWordWrap(font, backendHelp, textX, y, wrapWidth, 0xFFB7C2CE);
        y += font.wordWrapHeight(backendHelp, wrapWidth) + 12;

        guiGraphics.text(
                font,
                Component.translatable("selvilin.shaders.help.section.workflow"),
                textX,
                y,
                0xFFF6F8FB
        );
        y += 14;
        guiGraphics.textWithWordWrap(font, previewHelp, textX, y, wrapWidth, 0xFFB7C2CE);
        y += font.wordWrapHeight(previewHelp, wrapWidth) + 8;
        guiGraphics.textWithWordWrap(font, reloadHelp, textX, y, wrapWidth, 0xFFB7C2CE);
        y += font.wordWrapHeight(reloadHelp, wrapWidth) + 12;

        guiGraphics.text(
                font,
                Component.translatable("selvilin.shaders.help.section.packs"),
                textX,
                y,
                0xFFF6F8FB
        );
        y += 14;
        guiGraphics.textWithWordWrap(font, packHelp, textX, y, wrapWidth, 0xFFB7C2CE);

        // Called last so the back button draws over the panel background.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }
}
