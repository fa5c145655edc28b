/*
 * Shows a scrollable settings screen for shader pipeline options: a quality preset for each of
 * five pipeline sections, a bloom toggle and an anti-aliasing mode. Edits are held in pending
 * fields, which are loaded once from ShaderPackManager when the screen is built. Each button
 * callback updates its pending value, recomputes the dirty flag against the manager and lays the
 * content out again. repositionElements sizes the panel and the content viewport, then
 * layoutScrollableContent stacks the seven sections and a note, clamps the scroll range and places
 * every button at its scrolled position. On close, changed settings are applied asynchronously and
 * the parent screen gets status messages on the client thread; if nothing changed, the parent is
 * told to refresh instead.
 */
package com.selvilin.client.screen;

import com.selvilin.client.config.AntiAliasingMode;
import com.selvilin.client.config.ShaderQualityPreset;
import com.selvilin.client.pack.ShaderPackManager;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Passes the parent and title to the base screen and keeps its own reference to the parent, which
 * receives the status, error and refresh calls made from onClose.
 */
public final class ShaderSettingsScreen extends ShaderScreenBase {
    private static final Component TITLE = Component.translatable("selvilin.shaders.settings.title");
    private static final Component SUBTITLE = Component.translatable("selvilin.shaders.settings.subtitle");
    private static final Component NOTE = Component.translatable("selvilin.shaders.settings.note");
    private static final Component BLOOM_TITLE = Component.translatable("selvilin.shaders.settings.pipeline.bloom");
    private static final Component BLOOM_DESCRIPTION = Component.translatable("selvilin.shaders.settings.pipeline.bloom.description");
    private static final Component ANTI_ALIASING_TITLE = Component.translatable("selvilin.shaders.settings.pipeline.antialiasing");
    private static final Component ANTI_ALIASING_DESCRIPTION = Component.translatable("selvilin.shaders.settings.pipeline.antialiasing.description");
    /**
     * CycleButton steps through its values in list order, so a quality button goes OFF, LOW,
     * MEDIUM, HIGH, ULTRA and then wraps back to OFF.
     */
    private static final List<ShaderQualityPreset> QUALITY_OPTIONS = List.of(
            ShaderQualityPreset.OFF,
            ShaderQualityPreset.LOW,
            ShaderQualityPreset.MEDIUM,
            ShaderQualityPreset.HIGH,
            ShaderQualityPreset.ULTRA
    );
    /**
     * FALSE comes first, so the bloom button cycles from off to on and back.
     */
    private static final List<Boolean> TOGGLE_OPTIONS = List.of(Boolean.FALSE, Boolean.TRUE);
    private static final List<AntiAliasingMode> ANTI_ALIASING_OPTIONS = List.of(AntiAliasingMode.OFF, AntiAliasingMode.FXAA);
    private static final int BUTTON_HEIGHT = 20;
    private static final int SECTION_GAP = 12;
    private static final int SECTION_INNER_PADDING = 14;
    private static final int SECTION_COLUMN_GAP = 18;
    /**
     * These bounds feed computeControlsColumnWidth, which aims for a third of the inner width but
     * keeps the control column between these limits where space allows.
     */
    private static final int MIN_CONTROLS_WIDTH = 148;
    private static final int PREF_CONTROLS_WIDTH = 212;
    private static final int MIN_DESCRIPTION_WIDTH = 164;
    /**
     * The panel is inset from the window by 12 pixels on each side and by 14 pixels at the top and
     * bottom.
     */
    private static final int PANEL_MARGIN = 12;
    private static final int PANEL_VERTICAL_MARGIN = 14;
    /**
     * Pixels moved per unit of wheel scroll.
     */
    private static final int SCROLL_STEP = 24;

    private final ShadersScreen parent;
    /**
     * Rebuilt on every init, keyed by section, so getButton returns a button only after init has
     * run.
     */
    private final EnumMap<PipelineSection, CycleButton<ShaderQualityPreset>> qualityButtons = new EnumMap<>(PipelineSection.class);
    /**
     * Filled lazily by layoutSection; drawSection skips any section that has no entry yet.
     */
    private final EnumMap<PipelineSection, SectionLayout> sectionLayouts = new EnumMap<>(PipelineSection.class);
    private CycleButton<Boolean> bloomButton;
    private final SectionLayout bloomLayout = new SectionLayout();
    private CycleButton<AntiAliasingMode> antiAliasingButton;
    private final SectionLayout antiAliasingLayout = new SectionLayout();
    private Button backButton;

    /**
     * The panel and viewport geometry below is recomputed by repositionElements, and the section
     * and note positions by layoutScrollableContent.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentViewportX;
    private int contentViewportY;
    private int contentViewportWidth;
    private int contentViewportHeight;
    /**
     * Unscrolled height of all sections, the gaps between them and the note, measured from the top
     * of the viewport.
     */
    private int contentHeight;
    private int maxScroll;
    /**
     * Survives relayouts but is clamped to 0..maxScroll each time layoutScrollableContent runs.
     */
    private int scrollOffset;
    private int sectionX;
    private int sectionWidth;
    private int noteY;
    private int noteWidth;

    /**
     * The pending values are edits only; nothing reaches ShaderPackManager until onClose.
     */
    private ShaderQualityPreset pendingShadowQualityPreset;
    private ShaderQualityPreset pendingAoQualityPreset;
    private ShaderQualityPreset pendingWaterQualityPreset;
    private ShaderQualityPreset pendingCloudQualityPreset;
    private ShaderQualityPreset pendingAtmosphericQualityPreset;
    private boolean pendingBloomEnabled;
    private AntiAliasingMode pendingAntiAliasingMode;
    /**
     * True only when at least one pending value differs from the manager's current value, as
     * computed by markDirtyIfChanged.
     */
    private boolean settingsDirty;

    /**
     * The pending values are loaded here and not in init, so edits survive a repeated init; the
     * buttons built in init start from them.
     */
    public ShaderSettingsScreen(ShadersScreen parent) {
        super(parent, TITLE);
        this.parent = parent;
        loadPendingSettingsFromManager();
    }

    @Override
    protected void init() {
        // Both the registered widgets and the map are emptied first, so a repeated init does not
        // keep stale buttons alongside the new ones.
        clearWidgets();
        qualityButtons.clear();
        for (PipelineSection pipeline : PipelineSection.values()) {
            qualityButtons.put(pipeline, addRenderableWidget(buildQualityButton(pipeline)));
        }
        bloomButton = addRenderableWidget(buildBloomButton());
        antiAliasingButton = addRenderableWidget(buildAntiAliasingButton());
        backButton = addRenderableWidget(
                Button.builder(Component.translatable("gui.back"), button -> onClose()).build()
        );
        // Pushes the pending values into the freshly built buttons so they match the edits made so
        // far.
        updateQualityButtons();
        updateBloomButton();
        updateAntiAliasingButton();
        // Must come after the back button exists, because repositionElements positions it and
        // measures the viewport from it.
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        panelX = PANEL_MARGIN;
        panelY = PANEL_VERTICAL_MARGIN;
        // The panel fills the window minus its margins but never drops below 320 by 240; a
        // 400-wide window gives a 376-wide panel.
        panelWidth = Math.max(320, width - PANEL_MARGIN * 2);
        panelHeight = Math.max(240, height - PANEL_VERTICAL_MARGIN * 2);

        int headerX = panelX + 18;
        int headerWidth = panelWidth - 36;
        int subtitleY = panelY + 30;
        int subtitleHeight = wrappedHeight(SUBTITLE, headerWidth);

        // The back button is 96 by 20, placed 18 pixels in from the panel's right edge and 30
        // pixels above its bottom.
        backButton.setRectangle(96, BUTTON_HEIGHT, panelX + panelWidth - 18 - 96, panelY + panelHeight - 30);

        contentViewportX = panelX + 16;
        // The viewport starts 18 pixels below the wrapped subtitle, so a longer subtitle pushes
        // all content down.
        contentViewportY = subtitleY + subtitleHeight + 18;
        contentViewportWidth = panelWidth - 32;
        // The viewport ends 14 pixels above the back button and is at least 48 tall. For a
        // 300-high window the panel is 272 high, the back button sits at 256, and with a subtitle
        // 9 pixels high the viewport runs from 71 and is 256 - 14 - 71 = 171 tall.
        contentViewportHeight = Math.max(48, backButton.getY() - 14 - contentViewportY);

        layoutScrollableContent();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphicsExtractor, int mouseX, int mouseY, float partialTick) {
        fillPanel(guiGraphicsExtractor, panelX, panelY, panelWidth, panelHeight);
        guiGraphicsExtractor.text(this.font, this.title, panelX + 18, panelY + 16, 0xFFF6F8FB, true);
        guiGraphicsExtractor.textWithWordWrap(this.font, SUBTITLE, panelX + 18, panelY + 30, panelWidth - 36, 0xFFB7C2CE);

        // Clips the scrolled sections to the viewport, so content shifted up or down cannot draw
        // over the header or the back button.
        guiGraphicsExtractor.enableScissor(
                contentViewportX,
                contentViewportY,
                contentViewportX + contentViewportWidth,
                contentViewportY + contentViewportHeight
        );
        drawSection(guiGraphicsExtractor, PipelineSection.SHADOWS, mouseX, mouseY, partialTick);
        drawSection(guiGraphicsExtractor, PipelineSection.AO, mouseX, mouseY, partialTick);
        drawSection(guiGraphicsExtractor, PipelineSection.WATER, mouseX, mouseY, partialTick);
        drawSection(guiGraphicsExtractor, PipelineSection.CLOUDS, mouseX, mouseY, partialTick);
        drawSection(guiGraphicsExtractor, PipelineSection.ATMOSPHERICS, mouseX, mouseY, partialTick);
        drawBloomSection(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        drawAntiAliasingSection(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        // The note is drawn inside the clip, because it scrolls with the sections.
        guiGraphicsExtractor.textWithWordWrap(this.font, NOTE, sectionX, noteY, noteWidth, 0xFF8A97A6);
        guiGraphicsExtractor.disableScissor();

        // Drawn after the clip is removed, because the track lies to the right of the viewport.
        drawScrollbar(guiGraphicsExtractor);
        backButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is handled here only when the content overflows and the pointer is inside the
        // viewport; every other case goes to the default handling.
        if (maxScroll > 0 && containsPoint(contentViewportX, contentViewportY, contentViewportWidth, contentViewportHeight, (int) mouseX, (int) mouseY)) {
            // A positive scrollY (wheel up) lowers the offset. From offset 30, scrollY of -1 gives
            // 54, which is then clamped to maxScroll.
            int nextScrollOffset = Mth.clamp(scrollOffset - (int) Math.round(scrollY * SCROLL_STEP), 0, maxScroll);
            // At either end the offset does not change, so the event falls through to the default
            // handling.
            if (nextScrollOffset != scrollOffset) {
                scrollOffset = nextScrollOffset;
                // The relayout moves the buttons along with the content, so their click areas
                // match where they are drawn.
                layoutScrollableContent();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The section buttons are clipped to the viewport, so a click outside it, on the header
        // for one, reaches only the back button and never a button scrolled out of sight.
        if (!containsPoint(contentViewportX, contentViewportY, contentViewportWidth, contentViewportHeight,
                (int) event.x(), (int) event.y())) {
            return backButton.mouseClicked(event, doubleClick);
        }
        // Inside the viewport, the default dispatch finds the section button under the pointer at
        // the position the last layout gave it.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClose() {
        // Settings are applied only when something differs from the manager's values and the
        // client instance is present.
        if (settingsDirty && this.minecraft != null) {
            // The applying message is shown at once, before the asynchronous work finishes.
            parent.showSettingsStatus(Component.translatable("selvilin.shaders.settings.applying"));
            // All seven pending values are sent in one call, so unchanged sections are sent again
            // along with the changed ones.
            ShaderPackManager.applyPipelineSettings(
                    this.minecraft,
                    pendingShadowQualityPreset,
                    pendingAoQualityPreset,
                    pendingWaterQualityPreset,
                    pendingCloudQualityPreset,
                    pendingAtmosphericQualityPreset,
                    pendingBloomEnabled,
                    pendingAntiAliasingMode
            ).whenComplete((ignored, throwable) -> {
                // The completion callback can run after the client instance is gone; in that case
                // it reports nothing.
                if (this.minecraft == null) {
                    return;
                }
                // The result is handed to the client thread before the parent screen is touched,
                // whichever thread completed the work.
                this.minecraft.execute(() -> {
                    if (throwable != null) {
                        parent.showSettingsError(Component.translatable("selvilin.shaders.settings.apply_failed"));
                    } else {
                        parent.showSettingsStatus(Component.translatable("selvilin.shaders.settings.applied_all"));
                    }
                });
            });
        } else {
            // Nothing changed, so the parent only reloads its own view from the manager.
            parent.refreshFromManager();
        }
        // Runs right after the apply starts, so the screen closes without waiting for it to
        // finish.
        super.onClose();
    }

    /**
     * Takes a snapshot of the manager's current values and clears the dirty flag, because pending
     * now equals applied.
     */
    private void loadPendingSettingsFromManager() {
        pendingShadowQualityPreset = ShaderPackManager.getShadowQualityPreset();
        pendingAoQualityPreset = ShaderPackManager.getAoQualityPreset();
        pendingWaterQualityPreset = ShaderPackManager.getWaterQualityPreset();
        pendingCloudQualityPreset = ShaderPackManager.getCloudQualityPreset();
        pendingAtmosphericQualityPreset = ShaderPackManager.getAtmosphericQualityPreset();
        pendingBloomEnabled = ShaderPackManager.isBloomEnabled();
        pendingAntiAliasingMode = ShaderPackManager.getAntiAliasingMode();
        settingsDirty = false;
    }

    private void drawSection(GuiGraphicsExtractor guiGraphicsExtractor, PipelineSection pipeline, int mouseX, int mouseY, float partialTick) {
        // Has no layout until layoutScrollableContent has placed this section.
        SectionLayout layout = sectionLayouts.get(pipeline);
        if (layout == null) {
            return;
        }
        // Each section is a translucent box with an outline and a 1-pixel divider, inset 10 pixels
        // at the top and bottom, between the control and description columns.
        guiGraphicsExtractor.fill(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height, 0xA0141B24);
        guiGraphicsExtractor.outline(layout.x, layout.y, layout.width, layout.height, 0xFF516579);
        guiGraphicsExtractor.fill(layout.dividerX, layout.y + 10, layout.dividerX + 1, layout.y + layout.height - 10, 0x70445465);
        guiGraphicsExtractor.text(this.font, pipeline.title(), layout.titleX, layout.titleY, 0xFFF6F8FB);
        guiGraphicsExtractor.textWithWordWrap(this.font, pipeline.description(), layout.descriptionX, layout.descriptionY, layout.descriptionWidth, 0xFFB7C2CE);

        // The button is drawn inside the clip, so a partly scrolled-out button is cut off at the
        // viewport edge.
        getButton(pipeline).extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the same frame as drawSection, but from the single antiAliasingLayout with its own
     * title and description.
     */
    private void drawAntiAliasingSection(GuiGraphicsExtractor guiGraphicsExtractor, int mouseX, int mouseY, float partialTick) {
        SectionLayout layout = antiAliasingLayout;
        guiGraphicsExtractor.fill(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height, 0xA0141B24);
        guiGraphicsExtractor.outline(layout.x, layout.y, layout.width, layout.height, 0xFF516579);
        guiGraphicsExtractor.fill(layout.dividerX, layout.y + 10, layout.dividerX + 1, layout.y + layout.height - 10, 0x70445465);
        guiGraphicsExtractor.text(this.font, ANTI_ALIASING_TITLE, layout.titleX, layout.titleY, 0xFFF6F8FB);
        guiGraphicsExtractor.textWithWordWrap(this.font, ANTI_ALIASING_DESCRIPTION, layout.descriptionX, layout.descriptionY, layout.descriptionWidth, 0xFFB7C2CE);
        antiAliasingButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the same frame as drawSection, but from bloomLayout.
     */
    private void drawBloomSection(GuiGraphicsExtractor guiGraphicsExtractor, int mouseX, int mouseY, float partialTick) {
        SectionLayout layout = bloomLayout;
        guiGraphicsExtractor.fill(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height, 0xA0141B24);
        guiGraphicsExtractor.outline(layout.x, layout.y, layout.width, layout.height, 0xFF516579);
        guiGraphicsExtractor.fill(layout.dividerX, layout.y + 10, layout.dividerX + 1, layout.y + layout.height - 10, 0x70445465);
        guiGraphicsExtractor.text(this.font, BLOOM_TITLE, layout.titleX, layout.titleY, 0xFFF6F8FB);
        guiGraphicsExtractor.textWithWordWrap(this.font, BLOOM_DESCRIPTION, layout.descriptionX, layout.descriptionY, layout.descriptionWidth, 0xFFB7C2CE);
        bloomButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
    }

    private CycleButton<ShaderQualityPreset> buildQualityButton(PipelineSection pipeline) {
        // Starts at the pending preset. The callback captures the section, so one builder serves
        // all five buttons. The zero width and origin are placeholders until layoutSection calls
        // setRectangle.
        return CycleButton.builder(ShaderQualityPreset::displayName, getPendingPreset(pipeline))
                .withValues(QUALITY_OPTIONS)
                .create(
                        0,
                        0,
                        0,
                        BUTTON_HEIGHT,
                        Component.translatable("selvilin.shaders.settings.quality"),
                        (button, preset) -> applyPreset(pipeline, preset)
                );
    }

    private CycleButton<AntiAliasingMode> buildAntiAliasingButton() {
        // Starts at the pending mode, and cycling calls applyAntiAliasingMode; its size and
        // position come later from layoutAntiAliasingSection.
        return CycleButton.builder(AntiAliasingMode::displayName, pendingAntiAliasingMode)
                .withValues(ANTI_ALIASING_OPTIONS)
                .create(
                        0,
                        0,
                        0,
                        BUTTON_HEIGHT,
                        Component.translatable("selvilin.shaders.settings.antialiasing"),
                        (button, mode) -> applyAntiAliasingMode(mode)
                );
    }

    private CycleButton<Boolean> buildBloomButton() {
        // The labels come from toggleLabel, and the button's caption reuses the section title.
        return CycleButton.builder(ShaderSettingsScreen::toggleLabel, pendingBloomEnabled)
                .withValues(TOGGLE_OPTIONS)
                .create(
                        0,
                        0,
                        0,
                        BUTTON_HEIGHT,
                        BLOOM_TITLE,
                        (button, enabled) -> applyBloomEnabled(enabled)
                );
    }

    /**
     * Updates in a fixed order: store the value, recompute the dirty flag, resync the buttons,
     * then relayout.
     */
    private void applyPreset(PipelineSection pipeline, ShaderQualityPreset preset) {
        setPendingPreset(pipeline, preset);
        markDirtyIfChanged();
        updateQualityButtons();
        // Section heights depend only on widths and text, not on the chosen values, so this
        // relayout keeps the same geometry and only re-places the buttons.
        layoutScrollableContent();
    }

    private void applyBloomEnabled(boolean enabled) {
        pendingBloomEnabled = enabled;
        markDirtyIfChanged();
        updateBloomButton();
        layoutScrollableContent();
    }

    private void applyAntiAliasingMode(AntiAliasingMode mode) {
        // A null mode is stored as OFF.
        pendingAntiAliasingMode = mode == null ? AntiAliasingMode.OFF : mode;
        markDirtyIfChanged();
        updateAntiAliasingButton();
        layoutScrollableContent();
    }

    /**
     * Rewrites all five buttons, not only the one that changed.
     */
    private void updateQualityButtons() {
        for (PipelineSection pipeline : PipelineSection.values()) {
            getButton(pipeline).setValue(getPendingPreset(pipeline));
        }
    }

    private void updateBloomButton() {
        bloomButton.setValue(pendingBloomEnabled);
    }

    private void updateAntiAliasingButton() {
        antiAliasingButton.setValue(pendingAntiAliasingMode);
    }

    private ShaderQualityPreset getPendingPreset(PipelineSection pipeline) {
        // The switch covers every constant, so it needs no default case.
        return switch (pipeline) {
            case SHADOWS -> pendingShadowQualityPreset;
            case AO -> pendingAoQualityPreset;
            case WATER -> pendingWaterQualityPreset;
            case CLOUDS -> pendingCloudQualityPreset;
            case ATMOSPHERICS -> pendingAtmosphericQualityPreset;
        };
    }

    private void setPendingPreset(PipelineSection pipeline, ShaderQualityPreset preset) {
        // A null preset is stored as MEDIUM.
        ShaderQualityPreset resolvedPreset = preset == null ? ShaderQualityPreset.MEDIUM : preset;
        switch (pipeline) {
            case SHADOWS -> pendingShadowQualityPreset = resolvedPreset;
            case AO -> pendingAoQualityPreset = resolvedPreset;
            case WATER -> pendingWaterQualityPreset = resolvedPreset;
            case CLOUDS -> pendingCloudQualityPreset = resolvedPreset;
            case ATMOSPHERICS -> pendingAtmosphericQualityPreset = resolvedPreset;
        }
    }

    /**
     * Compares against the manager each time rather than flipping a flag. So cycling shadows from
     * HIGH to ULTRA sets dirty, and cycling on round to HIGH clears it again if every other value
     * matches.
     */
    private void markDirtyIfChanged() {
        settingsDirty = pendingShadowQualityPreset != ShaderPackManager.getShadowQualityPreset()
                || pendingAoQualityPreset != ShaderPackManager.getAoQualityPreset()
                || pendingWaterQualityPreset != ShaderPackManager.getWaterQualityPreset()
                || pendingCloudQualityPreset != ShaderPackManager.getCloudQualityPreset()
                || pendingAtmosphericQualityPreset != ShaderPackManager.getAtmosphericQualityPreset()
                || pendingBloomEnabled != ShaderPackManager.isBloomEnabled()
                || pendingAntiAliasingMode != ShaderPackManager.getAntiAliasingMode();
    }

    /**
     * Works in two passes: first stack all unscrolled tops and heights to find the content height
     * and scroll range, then place everything shifted by the clamped offset.
     */
    private void layoutScrollableContent() {
        int contentBaseY = contentViewportY;
        sectionX = contentViewportX;
        // Sections and the note are 8 pixels narrower than the viewport.
        sectionWidth = contentViewportWidth - 8;
        noteWidth = sectionWidth;

        int shadowSectionBaseY = contentBaseY;
        int shadowSectionHeight = computeSectionHeight(PipelineSection.SHADOWS);
        // Each section starts SECTION_GAP (12) pixels below the bottom of the one before it.
        int aoSectionBaseY = shadowSectionBaseY + shadowSectionHeight + SECTION_GAP;
        int aoSectionHeight = computeSectionHeight(PipelineSection.AO);
        int waterSectionBaseY = aoSectionBaseY + aoSectionHeight + SECTION_GAP;
        int waterSectionHeight = computeSectionHeight(PipelineSection.WATER);
        int cloudSectionBaseY = waterSectionBaseY + waterSectionHeight + SECTION_GAP;
        int cloudSectionHeight = computeSectionHeight(PipelineSection.CLOUDS);
        int atmosphereSectionBaseY = cloudSectionBaseY + cloudSectionHeight + SECTION_GAP;
        int atmosphereSectionHeight = computeSectionHeight(PipelineSection.ATMOSPHERICS);
        int bloomSectionBaseY = atmosphereSectionBaseY + atmosphereSectionHeight + SECTION_GAP;
        int bloomSectionHeight = computeBloomSectionHeight();
        int antiAliasingSectionBaseY = bloomSectionBaseY + bloomSectionHeight + SECTION_GAP;
        int antiAliasingSectionHeight = computeAntiAliasingSectionHeight();
        // The note sits 16 pixels below the last section.
        int noteBaseY = antiAliasingSectionBaseY + antiAliasingSectionHeight + 16;
        int noteHeight = wrappedHeight(NOTE, noteWidth);

        contentHeight = (noteBaseY + noteHeight) - contentBaseY;
        // Zero when the content fits, which also hides the scrollbar and turns off wheel handling.
        maxScroll = Math.max(0, contentHeight - contentViewportHeight);
        // Clamped again because a resize or a taller viewport can leave the old offset past the
        // new maximum.
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);

        // Every unscrolled top is shifted by the same negative offset, so content slides up as the
        // offset grows.
        int yOffset = -scrollOffset;
        layoutSection(PipelineSection.SHADOWS, shadowSectionBaseY + yOffset);
        layoutSection(PipelineSection.AO, aoSectionBaseY + yOffset);
        layoutSection(PipelineSection.WATER, waterSectionBaseY + yOffset);
        layoutSection(PipelineSection.CLOUDS, cloudSectionBaseY + yOffset);
        layoutSection(PipelineSection.ATMOSPHERICS, atmosphereSectionBaseY + yOffset);
        layoutBloomSection(bloomSectionBaseY + yOffset);
        layoutAntiAliasingSection(antiAliasingSectionBaseY + yOffset);
        noteY = noteBaseY + yOffset;
        // Marks the back button visible after each layout pass.
        backButton.visible = true;
    }

    /**
     * A section is 28 pixels of padding (14 above, 14 below) plus the taller of its two columns.
     * The controls column is title height + 10 + 20, which is 39 with a 9-pixel line height. This
     * must stay in step with layoutSection, which uses the same widths.
     */
    private int computeSectionHeight(PipelineSection pipeline) {
        int innerWidth = Math.max(1, sectionWidth - SECTION_INNER_PADDING * 2);
        int columnGap = computeSectionColumnGap(innerWidth);
        int controlsWidth = computeControlsColumnWidth(innerWidth, columnGap);
        int descriptionWidth = Math.max(1, innerWidth - controlsWidth - columnGap);
        int controlsHeight = font.lineHeight + 10 + BUTTON_HEIGHT;
        int descriptionHeight = wrappedHeight(pipeline.description(), descriptionWidth);
        return 28 + Math.max(controlsHeight, descriptionHeight);
    }

    /**
     * The same formula as computeSectionHeight, using the anti-aliasing description.
     */
    private int computeAntiAliasingSectionHeight() {
        int innerWidth = Math.max(1, sectionWidth - SECTION_INNER_PADDING * 2);
        int columnGap = computeSectionColumnGap(innerWidth);
        int controlsWidth = computeControlsColumnWidth(innerWidth, columnGap);
        int descriptionWidth = Math.max(1, innerWidth - controlsWidth - columnGap);
        int controlsHeight = font.lineHeight + 10 + BUTTON_HEIGHT;
        int descriptionHeight = wrappedHeight(ANTI_ALIASING_DESCRIPTION, descriptionWidth);
        return 28 + Math.max(controlsHeight, descriptionHeight);
    }

    /**
     * The same formula as computeSectionHeight, using the bloom description.
     */
    private int computeBloomSectionHeight() {
        int innerWidth = Math.max(1, sectionWidth - SECTION_INNER_PADDING * 2);
        int columnGap = computeSectionColumnGap(innerWidth);
        int controlsWidth = computeControlsColumnWidth(innerWidth, columnGap);
        int descriptionWidth = Math.max(1, innerWidth - controlsWidth - columnGap);
        int controlsHeight = font.lineHeight + 10 + BUTTON_HEIGHT;
        int descriptionHeight = wrappedHeight(BLOOM_DESCRIPTION, descriptionWidth);
        return 28 + Math.max(controlsHeight, descriptionHeight);
    }

    private void layoutSection(PipelineSection pipeline, int y) {
        // Creates the layout the first time a section is placed and reuses it after that.
        SectionLayout layout = sectionLayouts.computeIfAbsent(pipeline, ignored -> new SectionLayout());
        layout.x = sectionX;
        layout.y = y;
        layout.width = sectionWidth;
        layout.height = computeSectionHeight(pipeline);

        int innerX = layout.x + SECTION_INNER_PADDING;
        // Matches the 14-pixel top padding counted in the section height.
        int innerY = layout.y + 14;
        int innerWidth = Math.max(1, layout.width - SECTION_INNER_PADDING * 2);
        int columnGap = computeSectionColumnGap(innerWidth);
        int controlsWidth = computeControlsColumnWidth(innerWidth, columnGap);

        layout.titleX = innerX;
        layout.titleY = innerY;
        layout.buttonX = innerX;
        // Places the button one text line plus 10 pixels below the title, which is the controls
        // height counted in computeSectionHeight.
        layout.buttonY = innerY + font.lineHeight + 10;
        layout.buttonWidth = controlsWidth;
        layout.descriptionX = innerX + controlsWidth + columnGap;
        // The description starts 1 pixel below the title.
        layout.descriptionY = innerY + 1;
        layout.descriptionWidth = Math.max(1, innerWidth - controlsWidth - columnGap);
        // The divider sits in the middle of the column gap.
        layout.dividerX = innerX + controlsWidth + (columnGap / 2);

        // Moves the button's click area to the scrolled position where drawSection draws it.
        getButton(pipeline).setRectangle(layout.buttonWidth, BUTTON_HEIGHT, layout.buttonX, layout.buttonY);
    }

    /**
     * Same placement as layoutSection, using the anti-aliasing height and button.
     */
    private void layoutAntiAliasingSection(int y) {
        SectionLayout layout = antiAliasingLayout;
        layout.x = sectionX;
        layout.y = y;
        layout.width = sectionWidth;
        layout.height = computeAntiAliasingSectionHeight();

        int innerX = layout.x + SECTION_INNER_PADDING;
        int innerY = layout.y + 14;
        int innerWidth = Math.max(1, layout.width - SECTION_INNER_PADDING * 2);
        int columnGap = computeSectionColumnGap(innerWidth);
        int controlsWidth = computeControlsColumnWidth(innerWidth, columnGap);

        layout.titleX = innerX;
        layout.titleY = innerY;
        layout.buttonX = innerX;
        layout.buttonY = innerY + font.lineHeight + 10;
        layout.buttonWidth = controlsWidth;
        layout.descriptionX = innerX + controlsWidth + columnGap;
        layout.descriptionY = innerY + 1;
        layout.descriptionWidth = Math.max(1, innerWidth - controlsWidth - columnGap);
        layout.dividerX = innerX + controlsWidth + (columnGap / 2);

        antiAliasingButton.setRectangle(layout.buttonWidth, BUTTON_HEIGHT, layout.buttonX, layout.buttonY);
    }

    /**
     * Same placement as layoutSection, using the bloom height and button.
     */
    private void layoutBloomSection(int y) {
        SectionLayout layout = bloomLayout;
        layout.x = sectionX;
        layout.y = y;
        layout.width = sectionWidth;
        layout.height = computeBloomSectionHeight();

        int innerX = layout.x + SECTION_INNER_PADDING;
        int innerY = layout.y + 14;
        int innerWidth = Math.max(1, layout.width - SECTION_INNER_PADDING * 2);
        int columnGap = computeSectionColumnGap(innerWidth);
        int controlsWidth = computeControlsColumnWidth(innerWidth, columnGap);

        layout.titleX = innerX;
        layout.titleY = innerY;
        layout.buttonX = innerX;
        layout.buttonY = innerY + font.lineHeight + 10;
        layout.buttonWidth = controlsWidth;
        layout.descriptionX = innerX + controlsWidth + columnGap;
        layout.descriptionY = innerY + 1;
        layout.descriptionWidth = Math.max(1, innerWidth - controlsWidth - columnGap);
        layout.dividerX = innerX + controlsWidth + (columnGap / 2);

        bloomButton.setRectangle(layout.buttonWidth, BUTTON_HEIGHT, layout.buttonX, layout.buttonY);
    }

    private int computeSectionColumnGap(int innerWidth) {
        // The gap is a twelfth of the inner width, kept between 12 and 18; an inner width of 180
        // gives 15, and 332 gives 18.
        return Math.min(SECTION_COLUMN_GAP, Math.max(12, innerWidth / 12));
    }

    /**
     * For inner width 332 and gap 18: the third is 110, raised to 148; the minimum description
     * width is min(164, 166) = 164; the cap is 332 - 18 - 164 = 150; the result is 148. For inner
     * width 200 and gap 16, the cap falls to 64, so the 120 floor wins and the description gets
     * 64.
     */
    private int computeControlsColumnWidth(int innerWidth, int columnGap) {
        int controlsWidth = Math.min(PREF_CONTROLS_WIDTH, Math.max(MIN_CONTROLS_WIDTH, innerWidth / 3));
        int minDescriptionWidth = Math.min(MIN_DESCRIPTION_WIDTH, Math.max(120, innerWidth / 2));
        int maxControlsWidth = Math.max(120, innerWidth - columnGap - minDescriptionWidth);
        return Math.max(120, Math.min(controlsWidth, maxControlsWidth));
    }

    private CycleButton<ShaderQualityPreset> getButton(PipelineSection pipeline) {
        // Returns null before init has filled the map.
        return qualityButtons.get(pipeline);
    }

    /**
     * Gives the translated on or off label for the bloom button.
     */
    private static Component toggleLabel(boolean enabled) {
        return Component.translatable(enabled ? "selvilin.shaders.on" : "selvilin.shaders.off");
    }

    private void drawScrollbar(GuiGraphicsExtractor guiGraphicsExtractor) {
        // Nothing is drawn when the content fits the viewport.
        if (maxScroll <= 0) {
            return;
        }

        int trackX = panelX + panelWidth - 8;
        int trackY = contentViewportY;
        int trackHeight = contentViewportHeight;
        // The thumb is sized by the visible fraction, with an 18-pixel minimum. For a 171 track
        // and 400 of content the thumb is 73, so it travels 98 pixels, and an offset of half
        // maxScroll puts it 49 pixels down the track. contentHeight is positive here because
        // maxScroll > 0.
        int thumbHeight = Math.max(18, trackHeight * trackHeight / contentHeight);
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = trackY + (int) Math.round((scrollOffset / (double) maxScroll) * thumbTravel);

        guiGraphicsExtractor.fill(trackX, trackY, trackX + 3, trackY + trackHeight, 0x80303C48);
        guiGraphicsExtractor.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFFB38A49);
    }

    /**
     * The five quality sections. Declaration order drives button creation in init, while drawing
     * and layout name each section explicitly; each constant supplies its translatable title and
     * description.
     */
    private enum PipelineSection {
        SHADOWS {
            @Override
            Component title() {
                return Component.translatable("selvilin.shaders.settings.pipeline.shadow");
            }

            @Override
            Component description() {
                return Component.translatable("selvilin.shaders.settings.pipeline.shadow.description");
            }
        },
        AO {
            @Override
            Component title() {
                return Component.translatable("selvilin.shaders.settings.pipeline.ao");
            }

            @Override
            Component description() {
                return Component.translatable("selvilin.shaders.settings.pipeline.ao.description");
            }
        },
        WATER {
            @Override
            Component title() {
                return Component.translatable("selvilin.shaders.settings.pipeline.water");
            }

            @Override
            Component description() {
                return Component.translatable("selvilin.shaders.settings.pipeline.water.description");
            }
        },
        CLOUDS {
            @Override
            Component title() {
                return Component.translatable("selvilin.shaders.settings.pipeline.clouds");
            }

            @Override
            Component description() {
                return Component.translatable("selvilin.shaders.settings.pipeline.clouds.description");
            }
        },
        ATMOSPHERICS {
            @Override
            Component title() {
                return Component.translatable("selvilin.shaders.settings.pipeline.atmospherics");
            }

            @Override
            Component description() {
                return Component.translatable("selvilin.shaders.settings.pipeline.atmospherics.description");
            }
        };

        abstract Component title();

        abstract Component description();
    }

    /**
     * Mutable geometry for one section, in screen coordinates that already include the scroll
     * shift, overwritten by each layout pass.
     */
    private static final class SectionLayout {
        int x;
        int y;
        int width;
        int height;
        int titleX;
        int titleY;
        int buttonX;
        int buttonY;
        int buttonWidth;
        int descriptionX;
        int descriptionY;
        int descriptionWidth;
        int dividerX;
    }
}
