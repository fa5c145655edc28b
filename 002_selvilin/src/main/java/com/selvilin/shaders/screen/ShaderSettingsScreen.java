/*
 * Settings screen that edits a pending copy of seven shader options (five quality presets, a bloom
 * toggle and an anti-aliasing mode) held in fields and loaded from ShaderRuntime.config() whenever
 * the screen is built. Each setting button only changes its field and refreshes the labels;
 * nothing reaches the runtime until Apply builds a new config and passes it to
 * ShaderRuntime.applyConfig. While that asynchronous apply runs, busy disables Apply and Back, and
 * the result is reported to the parent ShadersScreen on the client thread. The layout switches
 * between a labelled panel and a compact button grid depending on panel size.
 */
package com.selvilin.shaders.screen;

import com.selvilin.shaders.config.AntiAliasingMode;
import com.selvilin.shaders.config.ShaderConfig;
import com.selvilin.shaders.config.ShaderQualityPreset;
import com.selvilin.shaders.runtime.ShaderRuntime;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ShaderSettingsScreen extends ShaderScreenBase {
    private static final Component TITLE = Component.literal("Shader Settings");
    private static final Component SUBTITLE = Component.literal(
            "Tune the rewritten Selvilin effects independently. Changes apply after pressing Apply."
    );
    private static final Component COMPACT_SUBTITLE = Component.literal("Choose quality, then apply.");
    private static final int MAX_CONTENT_WIDTH = 760;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step between setting buttons in the full layout, which also spaces the text rows
     * that drawRow places beside them.
     */
    private static final int ROW_HEIGHT = 34;

    private final ShadersScreen parent;
    private Button shadowsButton;
    private Button aoButton;
    private Button waterButton;
    private Button cloudsButton;
    private Button atmosphereButton;
    private Button bloomButton;
    private Button aaButton;
    private Button applyButton;
    private Button backButton;

    private ShaderQualityPreset shadows;
    private ShaderQualityPreset ao;
    private ShaderQualityPreset water;
    private ShaderQualityPreset clouds;
    private ShaderQualityPreset atmosphere;
    private boolean bloom;
    private AntiAliasingMode antiAliasing;
    /**
     * True from the start of apply until its completion callback runs; it blocks a second apply
     * and disables Apply and Back.
     */
    private boolean busy;

    public ShaderSettingsScreen(ShadersScreen parent) {
        super(parent, TITLE);
        this.parent = parent;
        loadFromConfig();
    }

    @Override
    protected void init() {
        clearWidgets();
        // Reloading on every init discards any changes not yet applied, so a rebuilt screen shows
        // the current runtime config.
        loadFromConfig();

        shadowsButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    this.shadows = next(this.shadows);
                    updateLabels();
                }
        ).build());

        aoButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    this.ao = next(this.ao);
                    updateLabels();
                }
        ).build());

        waterButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    this.water = next(this.water);
                    updateLabels();
                }
        ).build());

        cloudsButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    this.clouds = next(this.clouds);
                    updateLabels();
                }
        ).build());

        atmosphereButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    this.atmosphere = next(this.atmosphere);
                    updateLabels();
                }
        ).build());

        bloomButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    this.bloom = !this.bloom;
                    updateLabels();
                }
        ).build());

        aaButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> {
                    // Toggles between OFF and FXAA only; any mode other than OFF switches to OFF.
                    this.antiAliasing = this.antiAliasing == AntiAliasingMode.OFF
                            ? AntiAliasingMode.FXAA
                            : AntiAliasingMode.OFF;
                    updateLabels();
                }
        ).build());

        applyButton = addRenderableWidget(Button.builder(Component.literal("Apply"), button -> apply()).build());
        backButton = addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).build());

        // Buttons are created with default bounds and empty messages; repositionElements places
        // them and updateLabels fills in their text.
        repositionElements();
        updateLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphicsExtractor, int mouseX, int mouseY, float partialTick) {
        Layout layout = layout();
        fillPanel(guiGraphicsExtractor, layout.panelX, layout.panelY, layout.panelWidth, layout.panelHeight);

        guiGraphicsExtractor.text(font, TITLE, layout.panelX + 16, layout.panelY + 14, 0xFFF6F8FB, true);
        guiGraphicsExtractor.textWithWordWrap(
                font,
                layout.compact ? COMPACT_SUBTITLE : SUBTITLE,
                layout.panelX + 16,
                layout.panelY + 30,
                Math.max(1, layout.panelWidth - 32),
                0xFFB7C2CE
        );

        // Titles and descriptions are drawn only in the full layout, aligned to each button's
        // current Y so they follow repositionElements.
        if (!layout.compact) {
            drawRow(guiGraphicsExtractor, layout.panelX + 16, shadowsButton.getY(), layout.panelWidth - 32,
                    Component.literal("Shadows"),
                    Component.literal("Cascaded directional terrain and entity shadows from the current sun direction."));
            drawRow(guiGraphicsExtractor, layout.panelX + 16, aoButton.getY(), layout.panelWidth - 32,
                    Component.literal("Ambient Occlusion"),
                    Component.literal("Depth-aware screen-space ambient occlusion."));
            drawRow(guiGraphicsExtractor, layout.panelX + 16, waterButton.getY(), layout.panelWidth - 32,
                    Component.literal("Water"),
                    Component.literal("Depth-edge water tinting with reflection-style scene sampling."));
            drawRow(guiGraphicsExtractor, layout.panelX + 16, cloudsButton.getY(), layout.panelWidth - 32,
                    Component.literal("Clouds"),
                    Component.literal("Sky-only cloud composite driven by the scene depth buffer."));
            drawRow(guiGraphicsExtractor, layout.panelX + 16, atmosphereButton.getY(), layout.panelWidth - 32,
                    Component.literal("Atmosphere"),
                    Component.literal("Depth-based fog, sun glow, and sky color grading."));
            drawRow(guiGraphicsExtractor, layout.panelX + 16, bloomButton.getY(), layout.panelWidth - 32,
                    Component.literal("Bloom"),
                    Component.literal("Light highlight bloom composite."));
            drawRow(guiGraphicsExtractor, layout.panelX + 16, aaButton.getY(), layout.panelWidth - 32,
                    Component.literal("Anti-Aliasing"),
                    Component.literal("Late full-scene FXAA smoothing."));
        }

        // Called after the panel and text so the widgets are extracted on top of them.
        super.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
    }

    @Override
    protected void repositionElements() {
        // applyButton is null until init creates the buttons, so nothing is placed before then.
        if (applyButton == null) {
            return;
        }

        Layout layout = layout();
        if (layout.compact) {
            repositionCompact(layout);
            return;
        }

        // Button width is a third of the panel, clamped to 132..210. On an 854x480 screen the
        // panel is 760 wide at x 47, y 18, which gives width 210, x 581 and a first row at y 92.
        int buttonWidth = Math.min(210, Math.max(132, layout.panelWidth / 3));
        int buttonX = layout.panelX + layout.panelWidth - 16 - buttonWidth;
        int y = layout.panelY + 74;
        shadowsButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        aoButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        waterButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        cloudsButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        atmosphereButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        bloomButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        aaButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);

        // Footer buttons sit 30 px above the panel bottom and are right-aligned with an 8 px gap.
        // In the 760x444 example footerY is 432 and halfWidth is 150, so Apply spans x 483..633
        // and Back starts at 641.
        int footerY = layout.panelY + layout.panelHeight - 30;
        int halfWidth = Math.min(150, (layout.panelWidth - 40) / 2);
        applyButton.setRectangle(halfWidth, BUTTON_HEIGHT, layout.panelX + layout.panelWidth - 16 - (halfWidth * 2) - 8, footerY);
        backButton.setRectangle(halfWidth, BUTTON_HEIGHT, layout.panelX + layout.panelWidth - 16 - halfWidth, footerY);
    }

    private void repositionCompact(Layout layout) {
        int innerX = layout.panelX + 12;
        int innerWidth = Math.max(1, layout.panelWidth - 24);
        int columns = innerWidth >= 280 ? 2 : 1;
        // Ceiling of 7 divided by columns, where 7 must equal the number of setting buttons in the
        // array below; one column gives 7 rows and two give 4.
        int rows = (7 + columns - 1) / columns;
        int footerHeight = Math.min(BUTTON_HEIGHT, Math.max(12, layout.panelHeight / 10));
        int footerY = layout.panelY + layout.panelHeight - 10 - footerHeight;
        int settingsY = layout.panelY + 48;
        // For a 400x300 screen: margin 6, panel 388x288, innerWidth 364 so 2 columns and 4 rows,
        // footerHeight 20, footerY 264, settingsY 54 and availableHeight 204.
        int availableHeight = Math.max(rows, footerY - 6 - settingsY);
        // The 4 px gap is kept only when full-height rows fit (4*20 + 3*4 = 92 <= 204 in the
        // example); otherwise the rows close up to 2 px.
        int rowGap = availableHeight >= rows * BUTTON_HEIGHT + (rows - 1) * 4 ? 4 : 2;
        // Rows shrink to share the available height but stay between 10 and 20 px; the example
        // gives min(20, (204-12)/4 = 48) = 20.
        int settingHeight = Math.max(10, Math.min(BUTTON_HEIGHT, (availableHeight - (rows - 1) * rowGap) / rows));
        int columnGap = 6;
        int settingWidth = Math.max(1, (innerWidth - (columns - 1) * columnGap) / columns);

        Button[] settings = new Button[] {
                shadowsButton,
                aoButton,
                waterButton,
                cloudsButton,
                atmosphereButton,
                bloomButton,
                aaButton
        };
        // Buttons fill row by row, with index i at column i % columns and row i / columns, so with
        // two columns the seventh button sits alone in the last row.
        for (int i = 0; i < settings.length; i++) {
            int column = i % columns;
            int row = i / columns;
            settings[i].setRectangle(
                    settingWidth,
                    settingHeight,
                    innerX + column * (settingWidth + columnGap),
                    settingsY + row * (settingHeight + rowGap)
            );
        }

        int footerGap = 6;
        // Apply and Back split the inner width in half around a 6 px gap, which is (364-6)/2 = 179
        // in the example.
        int footerWidth = Math.max(1, (innerWidth - footerGap) / 2);
        applyButton.setRectangle(footerWidth, footerHeight, innerX, footerY);
        backButton.setRectangle(footerWidth, footerHeight, innerX + footerWidth + footerGap, footerY);
    }

    private Layout layout() {
        // The wider 18 px margin applies only when the screen is at least 520 wide and 320 high.
        int margin = width >= 520 && height >= 320 ? 18 : 6;
        int panelWidth = Math.max(1, Math.min(width - margin * 2, MAX_CONTENT_WIDTH));
        int panelHeight = Math.max(1, height - margin * 2);
        int panelX = (width - panelWidth) / 2;
        int panelY = margin;
        // Compact mode is chosen when the panel is narrower than 620 or shorter than 340, so a
        // tall but narrow window also gets the grid.
        boolean compact = panelWidth < 620 || panelHeight < 340;
        return new Layout(panelX, panelY, panelWidth, panelHeight, compact);
    }

    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, boolean compact) {
    }

    private void drawRow(GuiGraphicsExtractor guiGraphicsExtractor, int x, int buttonY, int width, Component title, Component description) {
        // Reserves 242 px at the right end of the row, which covers the widest 210 px button plus
        // a 32 px gap, and never wraps narrower than 120; a 728 px row in the 760 panel gives 486.
        int descriptionWidth = Math.max(120, width - 242);
        guiGraphicsExtractor.text(font, title, x, buttonY + 1, 0xFFF6F8FB, true);
        guiGraphicsExtractor.textWithWordWrap(font, description, x, buttonY + 13, descriptionWidth, 0xFFB7C2CE);
    }

    private void loadFromConfig() {
        ShaderConfig config = ShaderRuntime.config();
        shadows = config.shadowQualityPreset();
        ao = config.aoQualityPreset();
        water = config.waterQualityPreset();
        clouds = config.cloudQualityPreset();
        atmosphere = config.atmosphereQualityPreset();
        bloom = config.bloomEnabled();
        antiAliasing = config.antiAliasingMode();
    }

    private void updateLabels() {
        shadowsButton.setMessage(Component.literal("Shadows: " + shadows.displayName().getString()));
        aoButton.setMessage(Component.literal("AO: " + ao.displayName().getString()));
        waterButton.setMessage(Component.literal("Water: " + water.displayName().getString()));
        cloudsButton.setMessage(Component.literal("Clouds: " + clouds.displayName().getString()));
        atmosphereButton.setMessage(Component.literal("Atmosphere: " + atmosphere.displayName().getString()));
        bloomButton.setMessage(Component.literal(bloom ? "Bloom: On" : "Bloom: Off"));
        aaButton.setMessage(antiAliasing.displayName());
        // Both footer buttons are disabled while an apply is in flight, so they cannot be clicked
        // during it.
        applyButton.active = !busy;
        backButton.active = !busy;
    }

    private void apply() {
        // Ignores clicks while an apply is running; minecraft is needed because the config is
        // applied against it and the completion work is scheduled on it.
        if (minecraft == null || busy) {
            return;
        }

        busy = true;
        updateLabels();
        // Built from the current runtime config with the presets, bloom flag and anti-aliasing
        // mode from this screen.
        ShaderConfig nextConfig = ShaderRuntime.config()
                .withQualityPresets(shadows, ao, water, clouds, atmosphere)
                .withBloomEnabled(bloom)
                .withAntiAliasingMode(antiAliasing);
        // The completion callback may run off the client thread, so minecraft.execute moves the
        // busy reset, the label update and the parent refresh onto it. The parent is told of both
        // success and failure, and true marks the failure case.
        ShaderRuntime.applyConfig(minecraft, nextConfig, true).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            busy = false;
            updateLabels();
            if (throwable != null) {
                parent.refreshFromSettings(Component.literal("Failed to apply shader settings."), true);
                return;
            }
            parent.refreshFromSettings(Component.literal("Shader settings applied."), false);
        }));
    }

    private static ShaderQualityPreset next(ShaderQualityPreset current) {
        ShaderQualityPreset[] values = ShaderQualityPreset.values();
        // Steps to the next preset in declaration order and wraps from the last back to the first.
        return values[(current.ordinal() + 1) % values.length];
    }
}
