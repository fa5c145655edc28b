/*
 * Builds the shader selection screen from two panels. The first panel lists the packs: the
 * built-in pack plus the packs found by scanning the shader folder. The second is an actions panel
 * whose upper part scrolls and holds the toggle, reload, settings and help buttons. Pack state is
 * read from ShaderPackManager by refreshFromManager and written back through applySelection, which
 * runs the manager's future and then, on the client thread, clears the busy flag, re-reads state
 * and sets a status line. repositionElements first computes every panel rectangle, then lays out
 * both panels, and the render pass reads the coordinates it stores. While busy, the list and the
 * state-changing buttons are disabled and applySelection refuses to start, so only one apply is
 * pending at a time.
 */
package com.selvilin.client.screen;

import com.selvilin.client.SelvilinGraphicsApi;
import com.selvilin.client.pack.ShaderPackManager;
import com.selvilin.client.pack.ShaderPackScanner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Extends ShaderScreenBase, from which the fillPanel, wrappedHeight and containsPoint helpers used
 * by layout and drawing are inherited.
 */
public final class ShadersScreen extends ShaderScreenBase {
    private static final Component TITLE = Component.translatable("selvilin.shaders.title");
    private static final Component SUBTITLE = Component.translatable("selvilin.shaders.subtitle");
    private static final Component ACTIONS_HEADING = Component.translatable("selvilin.shaders.actions");
    private static final Component ACTIONS_HINT = Component.translatable("selvilin.shaders.actions.hint");
    private static final String KOFI_URL = "https://ko-fi.com/exampleuser";
    /**
     * Caps the combined width of both panels; wider screens leave equal margins on the left and
     * right.
     */
    private static final int MAX_CONTENT_WIDTH = 1020;
    /**
     * Below this content width the actions panel is placed above the pack panel instead of beside
     * it.
     */
    private static final int MIN_TWO_COLUMN_WIDTH = 820;
    /**
     * Minimum pack panel height in the stacked layout, also reserved when capping the actions
     * panel height there.
     */
    private static final int MIN_PACK_PANEL_HEIGHT = 220;
    private static final int PANEL_GAP = 14;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    /**
     * Pixels the actions content moves per unit of vertical wheel scroll.
     */
    private static final int ACTION_SCROLL_STEP = 24;

    /**
     * Local copy of the enabled flag; toggleShaders flips it before the manager receives it, and
     * refreshFromManager overwrites it from the manager afterwards.
     */
    private boolean shadersEnabled;
    private String selectedPackId;
    /**
     * Set for the span from the start of applySelection until its future completes on the client
     * thread; blocks new selections and disables the interactive widgets.
     */
    private boolean busy;
    private boolean statusError;
    private Component statusMessage = Component.empty();
    private List<ShaderPackScanner.AvailableShaderPack> availablePacks = List.of();
    private List<ShaderPackScanner.UnsupportedShaderEntry> unsupportedEntries = List.of();
    /**
     * Summary text built from the first two unsupported entries; empty when there are none.
     */
    private Component unsupportedSummary = Component.empty();

    private ShaderPackList packList;
    private Button toggleButton;
    private Button reloadButton;
    private Button settingsButton;
    private Button helpButton;
    private Button supportButton;
    private Button doneButton;
    private Button openFolderButton;
    private Button refreshFolderButton;

    /**
     * The coordinates below are recomputed by repositionElements and read by rendering and input
     * handlers; they stay zero until the first layout.
     */
    private boolean stackedLayout;
    private int packPanelX;
    private int packPanelY;
    private int packPanelWidth;
    private int packPanelHeight;
    private int actionsPanelX;
    private int actionsPanelY;
    private int actionsPanelWidth;
    private int actionsPanelHeight;
    private int statusTextX;
    private int statusTextY;
    private int statusTextWidth;
    private int statusTextHeight;
    private int unsupportedTextX;
    private int unsupportedTextY;
    private int unsupportedTextWidth;
    private int unsupportedTextHeight;
    private int actionsContentViewportX;
    private int actionsContentViewportY;
    private int actionsContentViewportWidth;
    private int actionsContentViewportHeight;
    /**
     * Unscrolled height of the scrollable actions content; actionsMaxScroll is how far it exceeds
     * the viewport, and actionsScrollOffset is kept between 0 and that value.
     */
    private int actionsContentHeight;
    private int actionsMaxScroll;
    private int actionsScrollOffset;
    /**
     * Already-scrolled y positions of the text lines drawn inside the actions viewport.
     */
    private int actionsHeadingY;
    private int actionsHintY;
    private int actionsShadowQualityY;
    private int actionsSsaoQualityY;
    private int actionsWaterQualityY;
    private int actionsCloudQualityY;
    private int actionsBackendY;

    /**
     * Reads manager state before any widget exists, so the null checks in refreshFromManager skip
     * the button and list updates here; the idle status depends on the enabled flag and pack id
     * just read.
     */
    public ShadersScreen(Screen lastScreen) {
        super(lastScreen, TITLE);
        refreshFromManager();
        resetPassiveStatus();
    }

    @Override
    protected void init() {
        // init may run more than once, so the old widgets are dropped and every field is
        // reassigned to a fresh widget; state is re-read from the manager each time.
        clearWidgets();
        refreshFromManager();

        // The list must exist before refreshPackEntries fills it near the end of init.
        packList = addRenderableWidget(new ShaderPackList());
        toggleButton = addRenderableWidget(Button.builder(toggleButtonLabel(), button -> toggleShaders())
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.toggle.tooltip")))
                .build());
        reloadButton = addRenderableWidget(Button.builder(Component.translatable("selvilin.shaders.reload"), button -> reloadShaders())
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.reload.tooltip")))
                .build());
        settingsButton = addRenderableWidget(Button.builder(Component.translatable("selvilin.shaders.settings"),
                        button -> minecraft.setScreenAndShow(new ShaderSettingsScreen(this)))
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.settings.tooltip")))
                .build());
        helpButton = addRenderableWidget(Button.builder(Component.translatable("selvilin.shaders.help"),
                        button -> minecraft.setScreenAndShow(new ShaderHelpScreen(this)))
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.help.tooltip")))
                .build());
        // confirmLink shows a confirmation screen before opening the address and returns to this
        // screen.
        supportButton = addRenderableWidget(Button.builder(Component.translatable("selvilin.shaders.support"),
                        ConfirmLinkScreen.confirmLink(this, URI.create(KOFI_URL)))
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.support.tooltip")))
                .build());
        doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).build());
        openFolderButton = addRenderableWidget(Button.builder(Component.translatable("selvilin.shaders.folder.open"), button -> openShaderFolder())
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.folder.open.tooltip")))
                .build());
        refreshFolderButton = addRenderableWidget(Button.builder(Component.translatable("selvilin.shaders.folder.refresh"), button -> refreshFolderView())
                .tooltip(Tooltip.create(Component.translatable("selvilin.shaders.folder.refresh.tooltip")))
                .build());

        // Filling, enabling and positioning run only after every widget is assigned, since each of
        // these touches the list and buttons directly.
        refreshPackEntries();
        updateInteractivity();
        repositionElements();
        setInitialFocus(packList);
    }

    @Override
    protected void repositionElements() {
        // Screens under 520 wide get a 10-pixel margin, others 18, with 8 extra at the top.
        // Example: width 1000 gives contentWidth min(964, 1020) = 964 and contentX 18; 964 is not
        // below MIN_TWO_COLUMN_WIDTH, so the two-column branch is used.
        int margin = this.width < 520 ? 10 : 18;
        int top = margin + 8;
        int bottom = this.height - margin;
        int contentWidth = Math.min(this.width - margin * 2, MAX_CONTENT_WIDTH);
        int contentX = (this.width - contentWidth) / 2;
        int availableHeight = bottom - top;

        this.stackedLayout = contentWidth < MIN_TWO_COLUMN_WIDTH;
        // Actions go on top at their natural height, capped to leave room for the gap and a
        // minimum pack panel, with a floor of 176; the pack panel takes the rest, but never less
        // than MIN_PACK_PANEL_HEIGHT.
        if (this.stackedLayout) {
            this.actionsPanelX = contentX;
            this.actionsPanelY = top;
            this.actionsPanelWidth = contentWidth;
            int maxActionsHeight = Math.max(176, availableHeight - PANEL_GAP - MIN_PACK_PANEL_HEIGHT);
            this.actionsPanelHeight = Math.min(computeActionsPanelHeight(contentWidth), maxActionsHeight);
            this.packPanelX = contentX;
            this.packPanelY = this.actionsPanelY + this.actionsPanelHeight + PANEL_GAP;
            this.packPanelWidth = contentWidth;
            this.packPanelHeight = Math.max(MIN_PACK_PANEL_HEIGHT, bottom - this.packPanelY);
        } else {
            // Actions width is a third of the content clamped to 220..248; for 964 that is 248,
            // leaving the pack panel 964 - 248 - 14 = 702. Both panels span the full available
            // height.
            this.actionsPanelWidth = Math.min(248, Math.max(220, contentWidth / 3));
            this.packPanelWidth = contentWidth - this.actionsPanelWidth - PANEL_GAP;
            this.packPanelX = contentX;
            this.packPanelY = top;
            this.packPanelHeight = availableHeight;
            this.actionsPanelX = this.packPanelX + this.packPanelWidth + PANEL_GAP;
            this.actionsPanelY = top;
            this.actionsPanelHeight = availableHeight;
        }

        // Panel rectangles must already be set, because these methods place widgets inside them.
        layoutPackPanel();
        layoutActionsPanel();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor guiGraphicsExtractor, final int mouseX, final int mouseY, final float partialTick) {
        // The title and subtitle offsets match the 28-pixel header offset layoutPackPanel uses to
        // start the list below the subtitle.
        int packInnerX = this.packPanelX + 16;
        int packInnerWidth = this.packPanelWidth - 32;
        int subtitleY = this.packPanelY + 28;

        fillPanel(guiGraphicsExtractor, this.packPanelX, this.packPanelY, this.packPanelWidth, this.packPanelHeight);
        fillPanel(guiGraphicsExtractor, this.actionsPanelX, this.actionsPanelY, this.actionsPanelWidth, this.actionsPanelHeight);

        guiGraphicsExtractor.text(this.font, this.title, packInnerX, this.packPanelY + 14, 0xFFF6F8FB, true);
        guiGraphicsExtractor.textWithWordWrap(this.font, SUBTITLE, packInnerX, subtitleY, packInnerWidth, 0xFFB7C2CE);

        // Draws the scrollable actions content, including the four scrolling buttons, clipped to
        // its viewport.
        drawActionsPanel(guiGraphicsExtractor, mouseX, mouseY, partialTick);

        // unsupportedTextHeight is zero when the scan reported no unsupported entries, so the
        // summary and its hover tooltip appear only when there are some.
        if (this.unsupportedTextHeight > 0) {
            guiGraphicsExtractor.textWithWordWrap(this.font, this.unsupportedSummary, this.unsupportedTextX, this.unsupportedTextY, this.unsupportedTextWidth, 0xFFF3A6A6);
            if (containsPoint(this.unsupportedTextX, this.unsupportedTextY, this.unsupportedTextWidth, this.unsupportedTextHeight, mouseX, mouseY)) {
                guiGraphicsExtractor.setComponentTooltipForNextFrame(this.font, buildUnsupportedTooltip(), mouseX, mouseY);
            }
        }

        // The status line is red when statusError is set and green otherwise.
        guiGraphicsExtractor.textWithWordWrap(this.font, this.statusMessage, this.statusTextX, this.statusTextY, this.statusTextWidth,
                this.statusError ? 0xFFF3A6A6 : 0xFFA6E3A1);

        // The four scrolling buttons were already drawn with clipping in drawActionsPanel; hiding
        // them during the base render stops a second unclipped draw, and restoring the flags
        // afterwards keeps them visible to input handling.
        boolean toggleVisible = this.toggleButton.visible;
        boolean reloadVisible = this.reloadButton.visible;
        boolean settingsVisible = this.settingsButton.visible;
        boolean helpVisible = this.helpButton.visible;
        this.toggleButton.visible = false;
        this.reloadButton.visible = false;
        this.settingsButton.visible = false;
        this.helpButton.visible = false;
        super.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        this.toggleButton.visible = toggleVisible;
        this.reloadButton.visible = reloadVisible;
        this.settingsButton.visible = settingsVisible;
        this.helpButton.visible = helpVisible;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel events over the actions viewport scroll it only when content overflows; a positive
        // scrollY lowers the offset. Example: offset 30 with scrollY 1 gives clamp(30 - 24, 0,
        // max) = 6. If the clamped offset is unchanged because it is already at an end, the event
        // falls through to the base screen.
        if (this.actionsMaxScroll > 0
                && containsPoint(this.actionsContentViewportX, this.actionsContentViewportY, this.actionsContentViewportWidth, this.actionsContentViewportHeight, (int) mouseX, (int) mouseY)) {
            int nextScrollOffset = Mth.clamp(this.actionsScrollOffset - (int) Math.round(scrollY * ACTION_SCROLL_STEP), 0, this.actionsMaxScroll);
            if (nextScrollOffset != this.actionsScrollOffset) {
                this.actionsScrollOffset = nextScrollOffset;
                // Only the scrolled text and button positions are recomputed, not the whole
                // layout.
                layoutScrollableActions();
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Key code 82 with both Control and Shift held triggers a reload, checked before base key
        // handling.
        if (event.key() == 82 && event.hasControlDown() && event.hasShiftDown()) {
            reloadShaders();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Re-reads the enabled flag and selected pack id, rescans the folder and refreshes the toggle
     * label; the null check allows calling this before init has built the widgets.
     */
    void refreshFromManager() {
        this.shadersEnabled = ShaderPackManager.areShadersEnabled();
        this.selectedPackId = ShaderPackManager.getSelectedPackId();
        refreshFolderScan();
        if (this.toggleButton != null) {
            this.toggleButton.setMessage(toggleButtonLabel());
        }
    }

    /**
     * Re-reading state and re-laying out are both needed, because a new message can change the
     * wrapped status height, which moves the list and the text above the folder buttons.
     */
    void showSettingsStatus(Component statusMessage) {
        this.statusError = false;
        this.statusMessage = statusMessage;
        refreshFromManager();
        repositionElements();
    }

    /**
     * Same steps as showSettingsStatus, but the message is drawn in the error colour.
     */
    void showSettingsError(Component statusMessage) {
        this.statusError = true;
        this.statusMessage = statusMessage;
        refreshFromManager();
        repositionElements();
    }

    /**
     * The summary is rebuilt from the new entries on each scan, and list rows are rebuilt only
     * once the list exists.
     */
    private void refreshFolderScan() {
        ShaderPackScanner.ShaderFolderScan scan = ShaderPackManager.scanShaderFolder();
        this.availablePacks = scan.supportedPacks();
        this.unsupportedEntries = scan.unsupportedEntries();
        this.unsupportedSummary = buildUnsupportedSummary();
        if (this.packList != null) {
            refreshPackEntries();
        }
    }

    private void refreshPackEntries() {
        if (this.packList == null) {
            return;
        }

        // The built-in entry always comes first, followed by scanned packs in the order the scan
        // returned them.
        List<PackEntry> entries = new ArrayList<>();
        PackEntry selectedEntry = null;

        PackEntry builtinEntry = new PackEntry(ShaderPackManager.BUILTIN_PACK_ID, Component.translatable("selvilin.shaders.pack.basic"),
                Component.translatable("selvilin.shaders.pack.type.builtin"), Component.translatable("selvilin.shaders.pack.type.builtin.tooltip"));
        entries.add(builtinEntry);
        if (Objects.equals(this.selectedPackId, ShaderPackManager.BUILTIN_PACK_ID)) {
            selectedEntry = builtinEntry;
        }

        // Scanned packs use their path as tooltip; if no entry's id equals selectedPackId, no row
        // is marked selected.
        for (ShaderPackScanner.AvailableShaderPack shaderPack : this.availablePacks) {
            PackEntry entry = new PackEntry(shaderPack.id(), Component.literal(shaderPack.displayName()),
                    Component.translatable("selvilin.shaders.pack.type.external"), Component.literal(shaderPack.path().toString()));
            entries.add(entry);
            if (Objects.equals(this.selectedPackId, shaderPack.id())) {
                selectedEntry = entry;
            }
        }

        // After replacing the rows, the selection is pointed at the new row object matching
        // selectedPackId.
        this.packList.replaceEntries(entries);
        if (selectedEntry != null) {
            this.packList.setSelected(selectedEntry);
        }
    }

    /**
     * Works upward from the bottom edge: the folder buttons sit 16 above the panel bottom, the
     * unsupported summary 10 above them, and the status text 8 above that (or 10 above the buttons
     * when there is no summary). The list fills from the header down to 12 above the status.
     * Example: panel y 26 and height 600 put the buttons at 26 + 600 - 16 - 20 = 590.
     */
    private void layoutPackPanel() {
        int innerX = this.packPanelX + 16;
        int innerWidth = this.packPanelWidth - 32;
        int subtitleHeight = wrappedHeight(SUBTITLE, innerWidth);
        int headerBottom = this.packPanelY + 28 + subtitleHeight + 14;
        int buttonRowY = this.packPanelY + this.packPanelHeight - 16 - BUTTON_HEIGHT;
        // Two equal folder buttons share the inner width with BUTTON_GAP between them; integer
        // division drops an odd remaining pixel.
        int folderButtonWidth = (innerWidth - BUTTON_GAP) / 2;
        this.openFolderButton.setRectangle(folderButtonWidth, BUTTON_HEIGHT, innerX, buttonRowY);
        this.refreshFolderButton.setRectangle(folderButtonWidth, BUTTON_HEIGHT, innerX + folderButtonWidth + BUTTON_GAP, buttonRowY);

        this.statusTextWidth = innerWidth;
        this.statusTextHeight = wrappedHeight(this.statusMessage, innerWidth);
        this.unsupportedTextWidth = innerWidth;
        this.unsupportedTextHeight = this.unsupportedEntries.isEmpty() ? 0 : wrappedHeight(this.unsupportedSummary, innerWidth);

        this.unsupportedTextX = innerX;
        this.unsupportedTextY = buttonRowY - 10 - this.unsupportedTextHeight;
        this.statusTextX = innerX;
        this.statusTextY = this.unsupportedTextHeight > 0 ? this.unsupportedTextY - 8 - this.statusTextHeight : buttonRowY - 10 - this.statusTextHeight;

        int listY = headerBottom;
        int listBottom = this.statusTextY - 12;
        // The list height never goes below 88 pixels.
        int listHeight = Math.max(88, listBottom - listY);
        this.packList.updateSizeAndPosition(this.packPanelWidth - 24, listHeight, this.packPanelX + 12, listY);
    }

    /**
     * Done sits at the bottom, with support one button height plus one gap above it. The
     * scrollable viewport runs from 12 below the panel top to 12 above the support button, at
     * least 24 tall. layoutScrollableActions must run after this because it reads the viewport
     * height.
     */
    private void layoutActionsPanel() {
        int innerX = this.actionsPanelX + 16;
        int innerWidth = this.actionsPanelWidth - 32;
        int footerY = this.actionsPanelY + this.actionsPanelHeight - 16 - BUTTON_HEIGHT;
        this.supportButton.setRectangle(innerWidth, BUTTON_HEIGHT, innerX, footerY - BUTTON_HEIGHT - BUTTON_GAP);
        this.doneButton.setRectangle(innerWidth, BUTTON_HEIGHT, innerX, footerY);
        this.actionsContentViewportX = this.actionsPanelX + 12;
        this.actionsContentViewportY = this.actionsPanelY + 12;
        this.actionsContentViewportWidth = this.actionsPanelWidth - 24;
        this.actionsContentViewportHeight = Math.max(24, this.supportButton.getY() - 12 - this.actionsContentViewportY);
        layoutScrollableActions();
    }

    /**
     * The scissor clips text and buttons scrolled outside the viewport. Preset names and the
     * backend name are read anew on every frame, so they show current values without a relayout.
     */
    private void drawActionsPanel(final GuiGraphicsExtractor guiGraphicsExtractor, final int mouseX, final int mouseY, final float partialTick) {
        int innerX = this.actionsPanelX + 16;
        int innerWidth = this.actionsPanelWidth - 32;

        guiGraphicsExtractor.enableScissor(this.actionsContentViewportX, this.actionsContentViewportY, this.actionsContentViewportX + this.actionsContentViewportWidth, this.actionsContentViewportY + this.actionsContentViewportHeight);
        guiGraphicsExtractor.text(this.font, ACTIONS_HEADING, innerX, this.actionsHeadingY, 0xFFF6F8FB);
        guiGraphicsExtractor.textWithWordWrap(this.font, ACTIONS_HINT, innerX, this.actionsHintY, innerWidth, 0xFFB7C2CE);
        guiGraphicsExtractor.text(this.font, Component.translatable("selvilin.shaders.quick_shadow", ShaderPackManager.getShadowQualityPreset().displayName()), innerX, this.actionsShadowQualityY, 0xFFF6F8FB);
        guiGraphicsExtractor.text(this.font, Component.translatable("selvilin.shaders.quick_ao", ShaderPackManager.getAoQualityPreset().displayName()), innerX, this.actionsSsaoQualityY, 0xFFF6F8FB);
        guiGraphicsExtractor.text(this.font, Component.translatable("selvilin.shaders.quick_water", ShaderPackManager.getWaterQualityPreset().displayName()), innerX, this.actionsWaterQualityY, 0xFFF6F8FB);
        guiGraphicsExtractor.text(this.font, Component.translatable("selvilin.shaders.quick_clouds", ShaderPackManager.getCloudQualityPreset().displayName()), innerX, this.actionsCloudQualityY, 0xFFF6F8FB);
        guiGraphicsExtractor.text(this.font, Component.translatable("selvilin.shaders.quick_backend", SelvilinGraphicsApi.getActiveBackendName()), innerX, this.actionsBackendY, 0xFFB7C2CE);
        this.toggleButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        this.reloadButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        this.settingsButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        this.helpButton.extractRenderState(guiGraphicsExtractor, mouseX, mouseY, partialTick);
        guiGraphicsExtractor.disableScissor();

        // The thumb size is proportional to the visible share of the content, at least 18.
        // Example: viewport 100 and content 250 give a thumb of 100 * 100 / 250 = 40 and a travel
        // of 60; offset 75 of max 150 puts the thumb 30 below the track top.
        if (this.actionsMaxScroll > 0) {
            int trackX = this.actionsPanelX + this.actionsPanelWidth - 8;
            int trackY = this.actionsContentViewportY;
            int trackHeight = this.actionsContentViewportHeight;
            int thumbHeight = Math.max(18, trackHeight * trackHeight / this.actionsContentHeight);
            int thumbTravel = Math.max(0, trackHeight - thumbHeight);
            int thumbY = trackY + (int) Math.round(this.actionsScrollOffset / (double) this.actionsMaxScroll * thumbTravel);
            guiGraphicsExtractor.fill(trackX, trackY, trackX + 3, trackY + trackHeight, 0x80303C48);
            guiGraphicsExtractor.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xFFB38A49);
        }
    }

    /**
     * Natural actions height for the stacked layout: fixed spacing for the heading, lines and
     * buttons, plus the wrapped hint height, plus 18. The fixed parts sum to 270, so the result is
     * 288 plus the hint height, or 224 if that is larger.
     */
    private int computeActionsPanelHeight(int panelWidth) {
        int innerWidth = panelWidth - 32;
        int contentHeight = 28 + wrappedHeight(ACTIONS_HINT, innerWidth) + 10 + 12 + 12 + 24 + 120 + 32 + 16 + 16;
        return Math.max(224, contentHeight + 18);
    }

    /**
     * Lays out positions unscrolled from the viewport top, then shifts them up by the offset. The
     * heading sits 14 above the hint, then come the hint plus a 10-pixel gap, four 12-pixel lines,
     * the backend line, 24 pixels to the buttons, and four buttons 28 apart. The content height is
     * therefore 200 plus the hint height.
     */
    private void layoutScrollableActions() {
        int innerX = this.actionsPanelX + 16;
        int innerWidth = this.actionsPanelWidth - 32;
        int contentBaseY = this.actionsContentViewportY + 2;
        int hintHeight = wrappedHeight(ACTIONS_HINT, innerWidth);
        int baseHeadingY = contentBaseY;
        int baseHintY = baseHeadingY + 14;
        int baseShadowQualityY = baseHintY + hintHeight + 10;
        int baseSsaoQualityY = baseShadowQualityY + 12;
        int baseWaterQualityY = baseSsaoQualityY + 12;
        int baseCloudQualityY = baseWaterQualityY + 12;
        int baseBackendY = baseCloudQualityY + 12;
        int baseButtonY = baseBackendY + 24;
        this.actionsContentHeight = (baseButtonY + 80 + 24) - contentBaseY;
        this.actionsMaxScroll = Math.max(0, this.actionsContentHeight - this.actionsContentViewportHeight);
        // Re-clamping keeps an earlier offset valid after the overflow shrinks.
        this.actionsScrollOffset = Mth.clamp(this.actionsScrollOffset, 0, this.actionsMaxScroll);

        int yOffset = -this.actionsScrollOffset;
        this.actionsHeadingY = baseHeadingY + yOffset;
        this.actionsHintY = baseHintY + yOffset;
        this.actionsShadowQualityY = baseShadowQualityY + yOffset;
        this.actionsSsaoQualityY = baseSsaoQualityY + yOffset;
        this.actionsWaterQualityY = baseWaterQualityY + yOffset;
        this.actionsCloudQualityY = baseCloudQualityY + yOffset;
        this.actionsBackendY = baseBackendY + yOffset;

        int buttonY = baseButtonY + yOffset;
        this.toggleButton.setRectangle(innerWidth, BUTTON_HEIGHT, innerX, buttonY);
        this.reloadButton.setRectangle(innerWidth, BUTTON_HEIGHT, innerX, buttonY + BUTTON_HEIGHT + BUTTON_GAP);
        this.settingsButton.setRectangle(innerWidth, BUTTON_HEIGHT, innerX, buttonY + (BUTTON_HEIGHT + BUTTON_GAP) * 2);
        this.helpButton.setRectangle(innerWidth, BUTTON_HEIGHT, innerX, buttonY + (BUTTON_HEIGHT + BUTTON_GAP) * 3);
    }

    /**
     * Flips the local flag and the button label at once; the manager receives the new value
     * through applySelection.
     */
    private void toggleShaders() {
        this.shadersEnabled = !this.shadersEnabled;
        this.toggleButton.setMessage(toggleButtonLabel());
        applySelection(false, Component.translatable(this.shadersEnabled ? "selvilin.shaders.status.enabling" : "selvilin.shaders.status.disabling"));
    }

    /**
     * Ignores calls while busy or for the already selected id, so no apply starts for an unchanged
     * pack.
     */
    private void selectPack(String packId) {
        if (this.busy || Objects.equals(this.selectedPackId, packId)) {
            return;
        }

        this.selectedPackId = packId;
        applySelection(false, Component.translatable("selvilin.shaders.status.switching", packLabel(packId)));
    }

    /**
     * Forces a reload of the current selection even when nothing has changed.
     */
    private void reloadShaders() {
        applySelection(true, Component.translatable("selvilin.shaders.status.reloading", packLabel(this.selectedPackId)));
    }

    /**
     * Opening the folder does not rescan it; refreshFolderView does that.
     */
    private void openShaderFolder() {
        Util.getPlatform().openPath(ShaderPackManager.getShaderPackDirectory());
        this.statusError = false;
        this.statusMessage = Component.translatable("selvilin.shaders.folder.opened");
        repositionElements();
    }

    /**
     * The status includes a count when the rescan found unsupported entries.
     */
    private void refreshFolderView() {
        refreshFromManager();
        this.statusError = false;
        this.statusMessage = this.unsupportedEntries.isEmpty()
                ? Component.translatable("selvilin.shaders.folder.refreshed")
                : Component.translatable("selvilin.shaders.folder.refreshed_with_unsupported", this.unsupportedEntries.size());
        repositionElements();
    }

    /**
     * Does nothing before the screen has a client or while an earlier apply is pending. Widgets
     * and layout update before the future starts, so the pending status and the disabled widgets
     * show right away.
     */
    private void applySelection(boolean forceReload, Component pendingStatus) {
        if (this.minecraft == null || this.busy) {
            return;
        }

        this.busy = true;
        this.statusError = false;
        this.statusMessage = pendingStatus;
        updateInteractivity();
        repositionElements();

        // forceReload picks the manager's reload path; both paths receive the local enabled flag
        // and pack id.
        CompletableFuture<Void> applyFuture = forceReload
                ? ShaderPackManager.reloadSelection(this.minecraft, this.shadersEnabled, this.selectedPackId)
                : ShaderPackManager.applySelection(this.minecraft, this.shadersEnabled, this.selectedPackId);

        // The completion callback can run on whichever thread finished the future, so the screen
        // state changes are handed to the client thread through execute.
        applyFuture.whenComplete((ignored, throwable) -> {
            if (this.minecraft == null) {
                return;
            }
            this.minecraft.execute(() -> {
                this.busy = false;
                // Manager state is re-read before building the message, so the label uses the pack
                // id the manager reports after the apply.
                refreshFromManager();
                updateInteractivity();
                if (throwable != null) {
                    this.statusError = true;
                    this.statusMessage = Component.translatable("selvilin.shaders.status.error", packLabel(this.selectedPackId));
                } else {
                    this.statusError = false;
                    // A successful apply names the pack when shaders are enabled and shows the off
                    // label otherwise.
                    this.statusMessage = forceReload
                            ? Component.translatable("selvilin.shaders.status.reloaded", packLabel(this.selectedPackId))
                            : Component.translatable("selvilin.shaders.status.applied", this.shadersEnabled ? packLabel(this.selectedPackId) : Component.translatable("selvilin.shaders.off"));
                }
                repositionElements();
            });
        });
    }

    /**
     * The list and the toggle, reload, settings, help and refresh buttons follow busy; open
     * folder, support and done stay active throughout.
     */
    private void updateInteractivity() {
        boolean interactive = !this.busy;
        this.packList.active = interactive;
        this.toggleButton.active = interactive;
        this.reloadButton.active = interactive;
        this.settingsButton.active = interactive;
        this.helpButton.active = interactive;
        this.refreshFolderButton.active = interactive;
        this.openFolderButton.active = true;
        this.supportButton.active = true;
        this.doneButton.active = true;
    }

    private void resetPassiveStatus() {
        this.statusError = false;
        this.statusMessage = this.shadersEnabled
                ? Component.translatable("selvilin.shaders.status.idle", packLabel(this.selectedPackId))
                : Component.translatable("selvilin.shaders.status.off_idle");
    }

    /**
     * Example: five entries give "A (reason); B (reason) +3 more", passed as the argument of the
     * summary key. Reason keys are resolved to text here because the summary is assembled as a
     * plain string.
     */
    private Component buildUnsupportedSummary() {
        if (this.unsupportedEntries.isEmpty()) {
            return Component.empty();
        }

        int previewCount = Math.min(2, this.unsupportedEntries.size());
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < previewCount; index++) {
            ShaderPackScanner.UnsupportedShaderEntry entry = this.unsupportedEntries.get(index);
            if (index > 0) {
                builder.append("; ");
            }
            builder.append(entry.displayName()).append(" (").append(Component.translatable(entry.reasonKey()).getString()).append(")");
        }
        if (this.unsupportedEntries.size() > previewCount) {
            builder.append(" +").append(this.unsupportedEntries.size() - previewCount).append(" more");
        }
        return Component.translatable("selvilin.shaders.unsupported.summary", builder.toString());
    }

    /**
     * Lists every unsupported entry with its translated reason, unlike the two-entry summary.
     */
    private List<Component> buildUnsupportedTooltip() {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.translatable("selvilin.shaders.unsupported.tooltip.title"));
        for (ShaderPackScanner.UnsupportedShaderEntry entry : this.unsupportedEntries) {
            tooltip.add(Component.literal(entry.displayName() + ": ").append(Component.translatable(entry.reasonKey())));
        }
        return tooltip;
    }

    private Component toggleButtonLabel() {
        return Component.translatable(this.shadersEnabled ? "selvilin.shaders.disable" : "selvilin.shaders.enable");
    }

    /**
     * External pack ids are shown with a trailing .zip removed, so "Foo.zip" becomes "Foo".
     */
    private Component packLabel(String packId) {
        if (ShaderPackManager.BUILTIN_PACK_ID.equals(packId)) {
            return Component.translatable("selvilin.shaders.pack.basic");
        }
        return Component.literal(stripZipExtension(packId));
    }

    /**
     * Returns the full text if it fits; otherwise it returns the longest prefix that fits in
     * maxWidth minus the ellipsis width, followed by three dots. A maxWidth narrower than the dots
     * still gets the dots.
     */
    private String ellipsize(final Component text, final int maxWidth) {
        String fullText = text.getString();
        if (this.font.width(fullText) <= maxWidth) {
            return fullText;
        }

        String ellipsis = "...";
        int truncatedWidth = Math.max(0, maxWidth - this.font.width(ellipsis));
        return this.font.plainSubstrByWidth(fullText, truncatedWidth) + ellipsis;
    }

    /**
     * Only the exact lower-case suffix is stripped.
     */
    private static String stripZipExtension(final String fileName) {
        if (fileName.endsWith(".zip")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Selection list with 46-pixel rows; its size and position start at zero and are set by
     * layoutPackPanel.
     */
    private final class ShaderPackList extends ObjectSelectionList<PackEntry> {
        private ShaderPackList() {
            super(ShadersScreen.this.minecraft, 0, 0, 0, 46);
        }

        @Override
        public int getRowWidth() {
            // Rows are 12 pixels narrower than the list, leaving room for the scrollbar placed 6
            // from the right edge.
            return this.width - 12;
        }

        @Override
        protected int scrollBarX() {
            return this.getX() + this.width - 6;
        }

        @Override
        protected boolean entriesCanBeSelected() {
            return true;
        }

        /**
         * Both overrides are empty, so the default list background and separators are not drawn.
         */
        @Override
        protected void extractListBackground(final GuiGraphicsExtractor guiGraphicsExtractor) {
        }

        @Override
        protected void extractListSeparators(final GuiGraphicsExtractor guiGraphicsExtractor) {
        }
    }

    /**
     * A single list row; packId ties it to the screen selection and to the manager, and the other
     * fields are display text.
     */
    private final class PackEntry extends ObjectSelectionList.Entry<PackEntry> {
        private final String packId;
        private final Component packName;
        private final Component packType;
        private final Component tooltipText;

        private PackEntry(final String packId, final Component packName, final Component packType, final Component tooltipText) {
            this.packId = packId;
            this.packName = packName;
            this.packType = packType;
            this.tooltipText = tooltipText;
        }

        @Override
        public Component getNarration() {
            return Component.translatable("selvilin.shaders.pack.narration", this.packName, this.packType);
        }

        @Override
        public void extractContent(final GuiGraphicsExtractor guiGraphicsExtractor, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
            // selected follows the screen's chosen id, and live means shaders are on and the
            // manager's current id matches this row. Badge priority goes applying (busy and
            // selected), then live, then selected, else no badge.
            boolean selected = Objects.equals(this.packId, ShadersScreen.this.selectedPackId);
            boolean live = ShadersScreen.this.shadersEnabled && Objects.equals(this.packId, ShaderPackManager.getSelectedPackId());
            int backgroundColor = selected ? 0xF0243344 : hovered ? 0xCC1A2531 : 0xA0141C25;
            int borderColor = selected ? 0xFFB38A49 : hovered ? 0xFF6485A4 : 0xFF3A4A5C;
            Component badge = null;
            int badgeColor = 0xFFF6F8FB;
            int badgeBackground = 0xCC203041;

            if (ShadersScreen.this.busy && selected) {
                badge = Component.translatable("selvilin.shaders.pack.badge.applying");
                badgeBackground = 0xCC6F562E;
            } else if (live) {
                badge = Component.translatable("selvilin.shaders.pack.badge.live");
                badgeColor = 0xFFA6E3A1;
                badgeBackground = 0xCC173523;
            } else if (selected) {
                badge = Component.translatable("selvilin.shaders.pack.badge.selected");
            }

            // Both text lines share a width that leaves room for the badge and padding, never
            // below 32.
            int badgeWidth = badge == null ? 0 : ShadersScreen.this.font.width(badge) + 12;
            int textMaxWidth = Math.max(32, this.getContentWidth() - 20 - badgeWidth - 12);
            String titleText = ShadersScreen.this.ellipsize(this.packName, textMaxWidth);
            String typeText = ShadersScreen.this.ellipsize(this.packType, textMaxWidth);

            guiGraphicsExtractor.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), backgroundColor);
            guiGraphicsExtractor.outline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), borderColor);
            guiGraphicsExtractor.text(ShadersScreen.this.font, titleText, this.getContentX() + 10, this.getContentY() + 8, 0xFFF6F8FB, true);
            guiGraphicsExtractor.text(ShadersScreen.this.font, typeText, this.getContentX() + 10, this.getContentY() + 23, 0xFFB7C2CE);

            if (badge != null) {
                int badgeX = this.getContentRight() - badgeWidth - 8;
                guiGraphicsExtractor.fill(badgeX, this.getContentY() + 8, badgeX + badgeWidth, this.getContentY() + 22, badgeBackground);
                guiGraphicsExtractor.outline(badgeX, this.getContentY() + 8, badgeWidth, 14, borderColor);
                guiGraphicsExtractor.text(ShadersScreen.this.font, badge, badgeX + 6, this.getContentY() + 11, badgeColor);
            }

            // Built-in rows show a translated explanation as tooltip, scanned rows show their
            // path.
            if (hovered && this.tooltipText != null) {
                guiGraphicsExtractor.setTooltipForNextFrame(ShadersScreen.this.font, this.tooltipText, mouseX, mouseY);
            }
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
            // Only button 0 selects, and nothing happens while busy; returning false leaves the
            // event unconsumed.
            if (event.button() != 0 || ShadersScreen.this.busy) {
                return false;
            }
            // The highlight is set before selectPack, which returns early for the current pack
            // without touching the list.
            ShadersScreen.this.packList.setSelected(this);
            ShadersScreen.this.selectPack(this.packId);
            return true;
        }
    }
}
