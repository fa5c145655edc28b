/*
 * Builds a client screen that lists the built-in profile and the scanned external shader packs,
 * and lets the player pick one, turn shaders on or off, force a reload, open or rescan the pack
 * folder, and open the settings screen. refreshState loads the enabled flag, the selected pack id
 * and both pack lists from ShaderRuntime's config and ShaderPackScanner. The constructor, init,
 * folder refresh, refreshFromSettings and each apply completion all call it. Every change goes
 * through applySelection, which sends a new config to ShaderRuntime.applyConfig and sets busy
 * until the completion callback runs. The panel layout math is repeated in extractRenderState and
 * repositionElements, so the two must stay in step.
 */
package com.selvilin.shaders.screen;

import com.selvilin.shaders.config.ShaderConfig;
import com.selvilin.shaders.pack.ShaderPackScanner;
import com.selvilin.shaders.runtime.ShaderRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class ShadersScreen extends ShaderScreenBase {
    private static final Component TITLE = Component.literal("Shaders");
    private static final Component SUBTITLE = Component.literal("Select a shader pack from the list. Built-in is the rewritten Selvilin profile bundled with the mod.");
    private static final int MAX_CONTENT_WIDTH = 980;
    private static final int PANEL_GAP = 14;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;

    private final Screen lastScreen;

    private PackList packList;
    private Button toggleButton;
    private Button reloadButton;
    private Button settingsButton;
    private Button openFolderButton;
    private Button refreshButton;
    private Button doneButton;

    /**
     * The screen's pending choice, copied from the config by refreshState. It can differ from the
     * live config while an apply is running.
     */
    private boolean shadersEnabled;
    private String selectedPackId;
    /**
     * True from the start of applySelection until its completion callback runs. While it is set,
     * new applies and pack clicks are refused and most controls are inactive.
     */
    private boolean busy;
    private boolean statusError;
    private Component status = Component.empty();
    /**
     * Empty until refreshState runs, and replaced by each rescan.
     */
    private List<ShaderPackScanner.AvailableShaderPack> packs = List.of();
    private List<ShaderPackScanner.UnsupportedShaderPack> unsupportedPacks = List.of();

    public ShadersScreen(Screen lastScreen) {
        super(lastScreen, TITLE);
        this.lastScreen = lastScreen;
        // State is loaded here so that resetStatus can build its first message from the real
        // enabled flag and pack. refreshState does not need the minecraft field, which init sets
        // up later.
        refreshState();
        resetStatus();
    }

    @Override
    protected void init() {
        // init runs each time the screen is shown, so widgets from an earlier pass are removed
        // before the new ones are added.
        clearWidgets();
        refreshState();

        this.packList = addRenderableWidget(new PackList());
        this.toggleButton = addRenderableWidget(Button.builder(toggleLabel(), b -> toggleShaders()).build());
        // Unlike a pack click, this passes forceReload, so the current selection is applied again
        // even when nothing has changed.
        this.reloadButton = addRenderableWidget(Button.builder(Component.literal("Reload shaders"), b -> applySelection(true, Component.literal("Reloading " + packLabelText(selectedPackId) + "..."))).build());
        this.settingsButton = addRenderableWidget(Button.builder(Component.literal("Settings"), b -> minecraft.setScreenAndShow(new ShaderSettingsScreen(this))).build());
        this.openFolderButton = addRenderableWidget(Button.builder(Component.literal("Open folder"), b -> openShaderFolder()).build());
        this.refreshButton = addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> refreshFolder()).build());
        this.doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).build());

        // Order matters: entries need packList, repositionElements needs every button to exist,
        // and updateInteractivity sets their active flags.
        refreshPackEntries();
        repositionElements();
        updateInteractivity();
        setInitialFocus(packList);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Below a content width of 760 the sidebar stacks under the list at full width. Otherwise
        // it sits to the right of the list.
        int margin = width < 520 ? 10 : 18;
        int contentWidth = Math.min(width - margin * 2, MAX_CONTENT_WIDTH);
        int contentX = (width - contentWidth) / 2;
        int contentY = margin + 8;
        int contentHeight = height - margin - contentY;

        // The sidebar width is clamped to 220..260 in side-by-side mode. For example, a content
        // width of 980 gives 326, clamped to 260, which leaves a list width of 980 - 260 - 14 =
        // 706.
        int sidebarWidth = Math.min(260, Math.max(220, contentWidth / 3));
        if (contentWidth < 760) {
            sidebarWidth = contentWidth;
        }

        int listWidth = contentWidth < 760 ? contentWidth : contentWidth - sidebarWidth - PANEL_GAP;
        int listHeight = contentWidth < 760 ? Math.max(180, contentHeight - 248) : contentHeight;
        int sidebarX = contentWidth < 760 ? contentX : contentX + listWidth + PANEL_GAP;
        int sidebarY = contentWidth < 760 ? contentY + listHeight + PANEL_GAP : contentY;
        int sidebarHeight = contentWidth < 760 ? Math.min(234, height - margin - sidebarY) : contentHeight;

        fillPanel(guiGraphics, contentX, contentY, listWidth, listHeight);
        fillPanel(guiGraphics, sidebarX, sidebarY, sidebarWidth, sidebarHeight);

        guiGraphics.text(font, TITLE, contentX + 16, contentY + 14, 0xFFF6F8FB, true);
        guiGraphics.textWithWordWrap(font, SUBTITLE, contentX + 16, contentY + 30, listWidth - 32, 0xFFB7C2CE);

        int sidebarTextX = sidebarX + 14;
        int sidebarTextY = sidebarY + 14;
        int sidebarTextWidth = sidebarWidth - 28;
        guiGraphics.text(font, Component.literal("Actions"), sidebarTextX, sidebarTextY, 0xFFF6F8FB, true);
        // The four preset lines sit at +36 to +72, above the first button, which
        // repositionElements places at +92.
        int presetLinesY = sidebarY + 36;
        guiGraphics.text(font, Component.literal("Shadows: " + ShaderRuntime.config().shadowQualityPreset().displayName().getString()), sidebarTextX, presetLinesY, 0xFFB7C2CE);
        guiGraphics.text(font, Component.literal("AO: " + ShaderRuntime.config().aoQualityPreset().displayName().getString()), sidebarTextX, presetLinesY + 12, 0xFFB7C2CE);
        guiGraphics.text(font, Component.literal("Water: " + ShaderRuntime.config().waterQualityPreset().displayName().getString()), sidebarTextX, presetLinesY + 24, 0xFFB7C2CE);
        guiGraphics.text(font, Component.literal("Clouds: " + ShaderRuntime.config().cloudQualityPreset().displayName().getString()), sidebarTextX, presetLinesY + 36, 0xFFB7C2CE);
        int statusColor = statusError ? 0xFFF3A6A6 : 0xFFA6E3A1;
        // The status text and the unsupported count are drawn in the 56 px band that
        // repositionElements leaves free under the list's inner area.
        guiGraphics.textWithWordWrap(font, status, contentX + 16, contentY + listHeight - 34, listWidth - 32, statusColor);
        if (!unsupportedPacks.isEmpty()) {
            guiGraphics.text(font, Component.literal("Unsupported entries ignored: " + unsupportedPacks.size()), contentX + 16, contentY + listHeight - 48, 0xFFF3A6A6);
        }

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Updates the screen with a status message and error flag passed in by the caller. Widgets are
     * only refreshed when packList exists, which means init has already run.
     */
    void refreshFromSettings(Component message, boolean error) {
        refreshState();
        this.status = message;
        this.statusError = error;
        if (packList != null) {
            refreshPackEntries();
            repositionElements();
            updateInteractivity();
        }
    }

    @Override
    protected void repositionElements() {
        // Returns early until init has built the list and buttons, since every step below
        // dereferences them.
        if (packList == null) {
            return;
        }

        // Stacked example: width 700, height 480 gives contentWidth 664, listHeight max(180, 436 -
        // 248) = 188, sidebarY 228, sidebarHeight 234: room for the four button rows from + 92 and
        // Done under them.
        int margin = width < 520 ? 10 : 18;
        int contentWidth = Math.min(width - margin * 2, MAX_CONTENT_WIDTH);
        int contentX = (width - contentWidth) / 2;
        int contentY = margin + 8;
        int contentHeight = height - margin - contentY;

        int sidebarWidth = Math.min(260, Math.max(220, contentWidth / 3));
        boolean stacked = contentWidth < 760;
        if (stacked) {
            sidebarWidth = contentWidth;
        }

        int listWidth = stacked ? contentWidth : contentWidth - sidebarWidth - PANEL_GAP;
        int listHeight = stacked ? Math.max(180, contentHeight - 248) : contentHeight;
        int sidebarX = stacked ? contentX : contentX + listWidth + PANEL_GAP;
        int sidebarY = stacked ? contentY + listHeight + PANEL_GAP : contentY;
        int sidebarHeight = stacked ? Math.min(234, height - margin - sidebarY) : contentHeight;

        int listInnerX = contentX + 12;
        int listInnerY = contentY + 58;
        int listInnerWidth = listWidth - 24;
        // The list's inner area ends 56 px above the panel bottom to make room for the status
        // lines. Its height never drops below 96 px.
        int listInnerHeight = Math.max(96, (contentY + listHeight - 56) - listInnerY);
        packList.updateSizeAndPosition(listInnerWidth, listInnerHeight, listInnerX, listInnerY);

        int sidebarInnerX = sidebarX + 14;
        int sidebarInnerY = sidebarY + 92;
        int sidebarInnerWidth = sidebarWidth - 28;

        toggleButton.setRectangle(sidebarInnerWidth, BUTTON_HEIGHT, sidebarInnerX, sidebarInnerY);
        sidebarInnerY += BUTTON_HEIGHT + BUTTON_GAP;
        reloadButton.setRectangle(sidebarInnerWidth, BUTTON_HEIGHT, sidebarInnerX, sidebarInnerY);
        sidebarInnerY += BUTTON_HEIGHT + BUTTON_GAP;
        settingsButton.setRectangle(sidebarInnerWidth, BUTTON_HEIGHT, sidebarInnerX, sidebarInnerY);
        sidebarInnerY += BUTTON_HEIGHT + BUTTON_GAP;
        // Splits the row between two buttons with one gap. For example, an inner width of 232
        // gives (232 - 8) / 2 = 112 for each button.
        int halfWidth = (sidebarInnerWidth - BUTTON_GAP) / 2;
        openFolderButton.setRectangle(halfWidth, BUTTON_HEIGHT, sidebarInnerX, sidebarInnerY);
        refreshButton.setRectangle(halfWidth, BUTTON_HEIGHT, sidebarInnerX + halfWidth + BUTTON_GAP, sidebarInnerY);
        // Done is pinned 10 px above the sidebar bottom rather than stacked under the other
        // buttons.
        doneButton.setRectangle(sidebarInnerWidth, BUTTON_HEIGHT, sidebarInnerX, sidebarY + sidebarHeight - BUTTON_HEIGHT - 10);
    }

    private void refreshState() {
        // Packs are reloaded in the runtime before the folder scan, so the scan and the config are
        // read after that reload.
        ShaderRuntime.reloadPacks();
        ShaderPackScanner.ScanResult scan = ShaderPackScanner.scan();
        this.packs = scan.supportedPacks();
        this.unsupportedPacks = scan.unsupportedPacks();
        ShaderConfig config = ShaderRuntime.config();
        this.shadersEnabled = config.enabled();
        this.selectedPackId = config.selectedPackId();
        // If the configured id is not among the scanned packs, the screen falls back to the
        // built-in id, so refreshPackEntries finds an entry to select.
        if (!ShaderPackScanner.isKnownPackId(selectedPackId, packs)) {
            selectedPackId = "__builtin__";
        }
    }

    /**
     * The built-in entry always comes first, followed by the scanned packs in scan order. The
     * selection is restored by matching the id, and if two ids match, the later entry is the one
     * kept.
     */
    private void refreshPackEntries() {
        List<PackEntry> entries = new ArrayList<>();
        PackEntry selected = null;

        PackEntry builtin = new PackEntry("__builtin__", Component.literal("Built-in Selvilin"), Component.literal("Built-in profile"));
        entries.add(builtin);
        if (Objects.equals(selectedPackId, "__builtin__")) {
            selected = builtin;
        }

        for (ShaderPackScanner.AvailableShaderPack pack : packs) {
            PackEntry entry = new PackEntry(pack.id(), Component.literal(pack.displayName()), Component.literal("External shader pack"));
            entries.add(entry);
            if (Objects.equals(selectedPackId, pack.id())) {
                selected = entry;
            }
        }

        packList.replaceEntries(entries);
        if (selected != null) {
            packList.setSelected(selected);
        }
    }

    /**
     * Clicking the pack already selected does nothing. selectedPackId is set before applySelection
     * because that method reads it to build the config.
     */
    private void selectPack(String packId) {
        if (busy || Objects.equals(selectedPackId, packId)) {
            return;
        }
        selectedPackId = packId;
        applySelection(false, Component.literal("Applying " + packLabelText(packId) + "..."));
    }

    private void toggleShaders() {
        // The flag is flipped and the label updated first, because applySelection reads
        // shadersEnabled to build the new config.
        shadersEnabled = !shadersEnabled;
        toggleButton.setMessage(toggleLabel());
        applySelection(false, Component.literal(shadersEnabled ? "Enabling shaders..." : "Disabling shaders..."));
    }

    /**
     * Applies the pending enabled flag and pack. With forceReload false, a click that changes
     * nothing is not sent, because selectPack already filters it out.
     */
    private void applySelection(boolean forceReload, Component pendingStatus) {
        if (minecraft == null || busy) {
            return;
        }

        // busy is set before the asynchronous call so that a second click or toggle is rejected
        // until this apply finishes.
        busy = true;
        statusError = false;
        status = pendingStatus;
        updateInteractivity();

        ShaderConfig next = ShaderRuntime.config().withSelection(shadersEnabled, selectedPackId);
        // Enabling the built-in profile also switches its effects on in the new config.
        if (shadersEnabled && "__builtin__".equals(selectedPackId)) {
            next = next.withBuiltinEffectsEnabled();
        }
        // The completion is passed to minecraft.execute so that the screen state and widgets are
        // changed on the client thread, whatever thread the future completes on.
        ShaderRuntime.applyConfig(minecraft, next, forceReload).whenComplete((ignored, throwable) -> minecraft.execute(() -> {
            busy = false;
            // Re-reads the runtime config, so after success or failure the list and toggle show
            // what the runtime now holds, not the pending choice.
            refreshState();
            refreshPackEntries();
            updateInteractivity();
            if (throwable != null) {
                statusError = true;
                status = Component.literal("Reload failed while applying " + packLabelText(selectedPackId) + ". Check the log for shader errors.");
                return;
            }
            statusError = false;
            // A forced reload reports "Reloaded <pack>". Otherwise the message is "Applied
            // <pack>", or "Applied Off" when shaders are disabled.
            status = forceReload
                    ? Component.literal("Reloaded " + packLabelText(selectedPackId) + ".")
                    : Component.literal("Applied " + (shadersEnabled ? packLabelText(selectedPackId) : "Off") + ".");
        }));
    }

    private void openShaderFolder() {
        Util.getPlatform().openPath(ShaderPackScanner.shaderPackDirectory());
        statusError = false;
        status = Component.literal("Opened the shader folder.");
    }

    /**
     * Rescans the folder and rebuilds the list without applying anything. The status line reports
     * how many entries were ignored.
     */
    private void refreshFolder() {
        refreshState();
        refreshPackEntries();
        statusError = false;
        status = unsupportedPacks.isEmpty()
                ? Component.literal("Shader folder refreshed.")
                : Component.literal("Shader folder refreshed. " + unsupportedPacks.size() + " unsupported entries were ignored.");
    }

    /**
     * Open folder and Done stay usable during an apply. The toggle label is set again because
     * refreshState may have changed shadersEnabled.
     */
    private void updateInteractivity() {
        boolean interactive = !busy;
        packList.active = interactive;
        toggleButton.active = interactive;
        reloadButton.active = interactive;
        settingsButton.active = interactive;
        refreshButton.active = interactive;
        openFolderButton.active = true;
        doneButton.active = true;
        toggleButton.setMessage(toggleLabel());
    }

    private void resetStatus() {
        this.statusError = false;
        this.status = shadersEnabled
                ? Component.literal("Ready. Live pack: " + packLabelText(selectedPackId))
                : Component.literal("Shaders are off. Select a pack now and enable when ready.");
    }

    private Component toggleLabel() {
        return Component.literal(shadersEnabled ? "Disable shaders" : "Enable shaders");
    }

    private Component packLabel(String packId) {
        return Component.literal(packLabelText(packId));
    }

    /**
     * Strips a trailing ".zip" for display, so "Foo.zip" is shown as "Foo". Other ids are shown
     * unchanged.
     */
    private String packLabelText(String packId) {
        if ("__builtin__".equals(packId)) {
            return "Built-in Selvilin";
        }
        return packId.endsWith(".zip") ? packId.substring(0, packId.length() - 4) : packId;
    }

    /**
     * Created with zero size and 42 px rows. repositionElements gives it its real bounds.
     */
    private final class PackList extends ObjectSelectionList<PackEntry> {
        private PackList() {
            super(ShadersScreen.this.minecraft, 0, 0, 0, 42);
        }

        @Override
        public int getRowWidth() {
            // Rows are 12 px narrower than the list, which keeps them clear of the scrollbar
            // placed 6 px from the right edge.
            return width - 12;
        }

        @Override
        protected int scrollBarX() {
            return this.getX() + this.width - 6;
        }

        @Override
        protected boolean entriesCanBeSelected() {
            return true;
        }

        @Override
        protected void extractListBackground(GuiGraphicsExtractor guiGraphics) {
            // Background already painted by the screen layout.
        }

        @Override
        protected void extractListSeparators(GuiGraphicsExtractor guiGraphics) {
            // No separators are drawn between entries.
        }
    }

    /**
     * One row, holding the pack id used for selection and the two text lines it shows.
     */
    private final class PackEntry extends ObjectSelectionList.Entry<PackEntry> {
        private final String packId;
        private final Component name;
        private final Component type;

        private PackEntry(String packId, Component name, Component type) {
            this.packId = packId;
            this.name = name;
            this.type = type;
        }

        @Override
        public Component getNarration() {
            return Component.literal(name.getString() + ", " + type.getString());
        }

        @Override
        public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // "selected" follows the screen's pending choice, while "active" requires shaders to
            // be on and the runtime config to name this pack. When both are true, the badge reads
            // LIVE.
            boolean selected = Objects.equals(packId, selectedPackId);
            boolean active = shadersEnabled && Objects.equals(packId, ShaderRuntime.config().selectedPackId());

            int fill = selected
                    ? 0xF0243344
                    : hovered ? 0xCC1A2531 : 0xA0141C25;
            int outline = selected ? 0xFFB38A49 : hovered ? 0xFF6485A4 : 0xFF3A4A5C;

            guiGraphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), fill);
            guiGraphics.outline(getX(), getY(), getWidth(), getHeight(), outline);
            guiGraphics.text(font, name, getContentX() + 10, getContentY() + 7, 0xFFF6F8FB, true);
            guiGraphics.text(font, type, getContentX() + 10, getContentY() + 22, 0xFFB7C2CE);

            if (active || selected) {
                Component badge = Component.literal(active ? "LIVE" : "SELECTED");
                // The badge adds 6 px of padding on each side of the text and sits 8 px from the
                // row's right edge.
                int badgeWidth = font.width(badge) + 12;
                int badgeX = getContentRight() - badgeWidth - 8;
                guiGraphics.fill(badgeX, getContentY() + 8, badgeX + badgeWidth, getContentY() + 22, active ? 0xCC173523 : 0xCC203041);
                guiGraphics.text(font, badge, badgeX + 6, getContentY() + 11, active ? 0xFFA6E3A1 : 0xFFF6F8FB);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only the left button counts, and clicks are ignored while an apply is running. The
            // row is highlighted first, then selectPack starts the apply.
            if (event.button() == 0 && !busy) {
                packList.setSelected(this);
                selectPack(packId);
                return true;
            }
            return false;
        }
    }
}
