/*
 * Settings screen that lets the user cycle five quality presets, toggle bloom and switch
 * anti-aliasing, keeping the choices in pending fields until Apply is pressed. Pending values are
 * reloaded from ShaderRuntime's config in the constructor and on every init, so unapplied edits
 * are dropped whenever widgets are rebuilt. init creates the buttons, repositionElements stacks
 * them in fixed rows, and extractRenderState draws the panel and each row's text at its button's
 * current Y. apply builds a new config from the pending fields, hands it to ShaderRuntime
 * asynchronously, and on completion goes back to the client thread to clear the busy flag and
 * report the outcome to the parent screen.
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
    private static final Component SUBTITLE = Component.literal("Tune the rewritten Selvilin effects independently. Changes apply after pressing Apply.");
    /**
     * Upper bound on panel width; on wider windows the panel is centered, leaving equal gaps on
     * both sides.
     */
    private static final int MAX_CONTENT_WIDTH = 760;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step between setting buttons: rows start at panelY + 74, so the seventh button sits
     * at panelY + 74 + 6 * 34 = panelY + 278.
     */
    private static final int ROW_HEIGHT = 34;

    /**
     * Receives the success or failure message once an apply finishes.
     */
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

    /**
     * Pending choices edited by the buttons; none of them reach the config until apply builds a
     * new one.
     */
    private ShaderQualityPreset shadows;
    private ShaderQualityPreset ao;
    private ShaderQualityPreset water;
    private ShaderQualityPreset clouds;
    private ShaderQualityPreset atmosphere;
    private boolean bloom;
    private AntiAliasingMode antiAliasing;
    /**
     * True while an apply is in flight; it disables Apply and Back and makes apply return early,
     * so only one request runs at a time.
     */
    private boolean busy;

    public ShaderSettingsScreen(ShadersScreen parent) {
        super(parent, TITLE);
        this.parent = parent;
        loadFromConfig();
    }

    @Override
    protected void init() {
        // Widgets are cleared first so a repeated init does not stack duplicate buttons, and the
        // reload discards edits that were never applied.
        clearWidgets();
        loadFromConfig();

        // Cycle buttons start with empty labels; the updateLabels call at the end of init fills
        // them in.
        this.shadowsButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            this.shadows = next(this.shadows);
            updateLabels();
        }).build());

        this.aoButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            this.ao = next(this.ao);
            updateLabels();
        }).build());

        this.waterButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            this.water = next(this.water);
            updateLabels();
        }).build());

        this.cloudsButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            this.clouds = next(this.clouds);
            updateLabels();
        }).build());

        this.atmosphereButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            this.atmosphere = next(this.atmosphere);
            updateLabels();
        }).build());

        this.bloomButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            this.bloom = !this.bloom;
            updateLabels();
        }).build());

        this.aaButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            // Only OFF and FXAA are reachable from here; any mode other than OFF becomes OFF on
            // the first click.
            this.antiAliasing = this.antiAliasing == AntiAliasingMode.OFF ? AntiAliasingMode.FXAA : AntiAliasingMode.OFF;
            updateLabels();
        }).build());

        this.applyButton = addRenderableWidget(Button.builder(Component.literal("Apply"), button -> apply()).build());
        this.backButton = addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).build());

        // Layout must follow widget creation because repositionElements returns early while
        // applyButton is null, and updateLabels dereferences every button.
        repositionElements();
        updateLabels();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This panel arithmetic matches repositionElements and must stay in step with it. Width
        // 400 gives margin 10, panelWidth 380, panelX 10; width 1000 gives margin 18, panelWidth
        // 760, panelX 120.
        int margin = this.width < 520 ? 10 : 18;
        int panelWidth = Math.min(this.width - margin * 2, MAX_CONTENT_WIDTH);
        int panelX = (this.width - panelWidth) / 2;
        int panelY = margin + 8;
        int panelHeight = this.height - margin - panelY;

        fillPanel(guiGraphics, panelX, panelY, panelWidth, panelHeight);
        guiGraphics.text(this.font, TITLE, panelX + 16, panelY + 14, 0xFFF6F8FB, true);
        guiGraphics.textWithWordWrap(this.font, SUBTITLE, panelX + 16, panelY + 30, panelWidth - 32, 0xFFB7C2CE);

        // Row text is anchored to each button's Y, so it follows whatever layout
        // repositionElements chose.
        drawRow(guiGraphics, panelX + 16, this.shadowsButton.getY(), panelWidth - 32, Component.literal("Shadows"), Component.literal("Cascaded directional terrain and entity shadows from the current sun direction."));
        drawRow(guiGraphics, panelX + 16, this.aoButton.getY(), panelWidth - 32, Component.literal("Ambient Occlusion"), Component.literal("Depth-aware screen-space ambient occlusion."));
        drawRow(guiGraphics, panelX + 16, this.waterButton.getY(), panelWidth - 32, Component.literal("Water"), Component.literal("Depth-edge water tinting with reflection-style scene sampling."));
        drawRow(guiGraphics, panelX + 16, this.cloudsButton.getY(), panelWidth - 32, Component.literal("Clouds"), Component.literal("Sky-only cloud composite driven by the scene depth buffer."));
        drawRow(guiGraphics, panelX + 16, this.atmosphereButton.getY(), panelWidth - 32, Component.literal("Atmosphere"), Component.literal("Depth-based fog, sun glow, and sky color grading."));
        drawRow(guiGraphics, panelX + 16, this.bloomButton.getY(), panelWidth - 32, Component.literal("Bloom"), Component.literal("Light highlight bloom composite."));
        drawRow(guiGraphics, panelX + 16, this.aaButton.getY(), panelWidth - 32, Component.literal("Anti-Aliasing"), Component.literal("Late full-scene FXAA smoothing."));

        // The superclass call comes after the panel and row text, so whatever it draws lands on
        // top of them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void repositionElements() {
        // Can be called before init has built the buttons; a null applyButton means there is
        // nothing to lay out yet.
        if (this.applyButton == null) {
            return;
        }

        int margin = this.width < 520 ? 10 : 18;
        int panelWidth = Math.min(this.width - margin * 2, MAX_CONTENT_WIDTH);
        int panelX = (this.width - panelWidth) / 2;
        int panelY = margin + 8;
        // Clamped to 132..210 pixels: panelWidth 760 gives 253, capped to 210; panelWidth 380
        // gives 126, raised to 132.
        int buttonWidth = Math.min(210, Math.max(132, panelWidth / 3));
        // Buttons are right-aligned with a 16-pixel inset from the panel's right edge.
        int buttonX = panelX + panelWidth - 16 - buttonWidth;
        int y = panelY + 74;

        this.shadowsButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        this.aoButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        this.waterButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        this.cloudsButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        this.atmosphereButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        this.bloomButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);
        y += ROW_HEIGHT;
        this.aaButton.setRectangle(buttonWidth, BUTTON_HEIGHT, buttonX, y);

        int footerY = this.height - margin - BUTTON_HEIGHT - 10;
        // With panelWidth 760, halfWidth is 150; Apply starts at panelX + 436 and ends at 586,
        // Back starts at 594, leaving an 8-pixel gap.
        int halfWidth = Math.min(150, (panelWidth - 40) / 2);
        this.applyButton.setRectangle(halfWidth, BUTTON_HEIGHT, panelX + panelWidth - 16 - halfWidth * 2 - 8, footerY);
        this.backButton.setRectangle(halfWidth, BUTTON_HEIGHT, panelX + panelWidth - 16 - halfWidth, footerY);
    }

    private void drawRow(GuiGraphicsExtractor guiGraphics, int x, int buttonY, int width, Component title, Component description) {
        // Keeps 242 pixels on the right clear for the button column; width 728 (panel 760 minus
        // insets) leaves 486 for wrapped text, never less than 120.
        int descriptionWidth = Math.max(120, width - 242);
        guiGraphics.text(this.font, title, x, buttonY + 1, 0xFFF6F8FB, true);
        guiGraphics.textWithWordWrap(this.font, description, x, buttonY + 13, descriptionWidth, 0xFFB7C2CE);
    }

    private void loadFromConfig() {
        ShaderConfig config = ShaderRuntime.config();
        this.shadows = config.shadowQualityPreset();
        this.ao = config.aoQualityPreset();
        this.water = config.waterQualityPreset();
        this.clouds = config.cloudQualityPreset();
        this.atmosphere = config.atmosphereQualityPreset();
        this.bloom = config.bloomEnabled();
        this.antiAliasing = config.antiAliasingMode();
    }

    /**
     * Also syncs Apply and Back with busy, so it must run after every change to that flag.
     */
    private void updateLabels() {
        this.shadowsButton.setMessage(Component.literal("Shadows: " + this.shadows.displayName().getString()));
        this.aoButton.setMessage(Component.literal("AO: " + this.ao.displayName().getString()));
        this.waterButton.setMessage(Component.literal("Water: " + this.water.displayName().getString()));
        this.cloudsButton.setMessage(Component.literal("Clouds: " + this.clouds.displayName().getString()));
        this.atmosphereButton.setMessage(Component.literal("Atmosphere: " + this.atmosphere.displayName().getString()));
        this.bloomButton.setMessage(Component.literal(this.bloom ? "Bloom: On" : "Bloom: Off"));
        this.aaButton.setMessage(this.antiAliasing.displayName());
        this.applyButton.active = !this.busy;
        this.backButton.active = !this.busy;
    }

    private void apply() {
        // A null minecraft means the screen has not been initialized, and a second request while
        // busy is ignored.
        if (this.minecraft == null || this.busy) {
            return;
        }
        this.busy = true;
        // Refreshing now disables Apply and Back before the asynchronous work starts.
        updateLabels();

        // Starting from the current config keeps any settings this screen does not edit; only
        // presets, bloom and anti-aliasing are replaced.
        ShaderConfig nextConfig = ShaderRuntime.config()
                .withQualityPresets(this.shadows, this.ao, this.water, this.clouds, this.atmosphere)
                .withBloomEnabled(this.bloom)
                .withAntiAliasingMode(this.antiAliasing);

        // The completion callback may run on another thread, so widget and flag updates are queued
        // onto the client thread with execute; the result value is ignored and only throwable
        // decides the outcome.
        ShaderRuntime.applyConfig(this.minecraft, nextConfig, true).whenComplete((ignored, throwable) -> {
            this.minecraft.execute(() -> {
                this.busy = false;
                updateLabels();
                if (throwable != null) {
                    // Failure passes true to the parent and success passes false, each with its
                    // own message.
                    this.parent.refreshFromSettings(Component.literal("Failed to apply shader settings."), true);
                    return;
                }
                this.parent.refreshFromSettings(Component.literal("Shader settings applied."), false);
            });
        });
    }

    /**
     * Advances to the next preset in declaration order, wrapping from the last back to the first:
     * with n presets, ordinal n - 1 becomes (n - 1 + 1) % n = 0.
     */
    private static ShaderQualityPreset next(ShaderQualityPreset current) {
        ShaderQualityPreset[] values = ShaderQualityPreset.values();
        return values[(current.ordinal() + 1) % values.length];
    }
}
