// Stand-in for Minecraft's client: the hub the mod reaches. It holds the options, the resource packs, the world
// and its renderers, runs the tasks queued for the client thread at each frame, and shows one screen at a time
// on an 854x480 window. The console (net.minecraft.client.main.Main) drives it through the methods at the end.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static Minecraft instance;
    public final Options options;
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public final LevelRenderer levelRenderer;
    public final GameRenderer gameRenderer;
    private final TextureManager textureManager;
    private Screen screen;
    private final PackRepository resourcePackRepository;
    private ResourceManager resourceManager = new ResourceManager(List.of());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private double mouseX = WIDTH / 2.0;
    private double mouseY = HEIGHT / 2.0;

    public Minecraft(Path gameDir) {
        instance = this;
        this.options = new Options(gameDir);
        this.resourcePackRepository = new PackRepository(gameDir.resolve("resourcepacks"));
        this.resourcePackRepository.setSelected(options.resourcePacks);
        RenderSystem.initRenderer(options.preferredGraphicsBackend().get() == PreferredGraphicsApi.OPENGL ? "OpenGL" : "Vulkan");
        this.level = new ClientLevel();
        this.player = level.player;
        this.textureManager = new TextureManager();
        this.gameRenderer = new GameRenderer(this, WIDTH, HEIGHT);
        this.levelRenderer = new LevelRenderer(this, gameRenderer);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // The first load of the selected packs; until then only the class-path resources are there.
    public void start() {
        loadResources();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    // Runs on the client thread at the start of the next frame.
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Re-reads the selected packs on the client thread at the next frame, then completes there.
    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                loadResources();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    private void loadResources() {
        LOGGER.info("Reloading ResourceManager: {}", resourcePackRepository.getSelectedIds());
        RenderSystem.getDevice().clearPipelineCache();
        resourceManager = new ResourceManager(resourcePackRepository.getSelectedFolders());
        Language.inject(resourceManager.readLanguage());
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // Unlike Minecraft.setScreen, the old screen gets no removed() call, the new one no
            // added() call, and init gets the fixed 854x480 rather than the window's GUI-scaled
            // size.
            screen.init(this, WIDTH, HEIGHT);
        }
    }

    public void runFrames(int count) {
        for (int i = 0; i < count; i++) {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
                task.run();
            }
            // One level tick per frame, whereas Minecraft ticks at 20 per second however many
            // frames it renders.
            level.tick();
            gameRenderer.render(DeltaTracker.ONE, true);
        }
    }

    public void openVideoSettings() {
        setScreenAndShow(new VideoSettingsScreen(new OptionsScreen()));
    }

    // Moves the mouse onto the text drawn with that label and clicks there. "label #n" takes the n-th such text.
    public void click(String label) {
        int occurrence = 1;
        int hash = label.lastIndexOf(" #");
        if (hash >= 0 && label.substring(hash + 2).matches("\\d+")) {
            occurrence = Integer.parseInt(label.substring(hash + 2));
            label = label.substring(0, hash);
        }
        int[] at = screen == null ? null : drawScreen().find(label, occurrence);
        if (at == null) {
            System.out.println("Nothing labelled \"" + label + "\" on the screen");
            return;
        }
        mouseX = at[0];
        mouseY = at[1];
        screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, 0), false);
    }

    public void pressKey(int keyCode, boolean ctrl, boolean shift) {
        if (screen != null) {
            screen.keyPressed(new KeyEvent(keyCode, (shift ? 1 : 0) | (ctrl ? 2 : 0)));
        }
    }

    // Turns the wheel where the mouse is; positive rows scroll up.
    public void scroll(double rows) {
        if (screen != null) {
            screen.mouseScrolled(mouseX, mouseY, 0, rows);
        }
    }

    public String show() {
        if (screen == null) {
            return "No screen";
        }
        StringBuilder out = new StringBuilder("screen " + screen.getTitle().getString());
        for (AbstractWidget widget : screen.getWidgets()) {
            out.append("\nwidget ").append(widget.describe());
        }
        drawScreen().drawn().forEach(line -> out.append('\n').append(line));
        return out.toString();
    }

    private GuiGraphicsExtractor drawScreen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0.0F);
        return graphics;
    }

    public String f3() {
        DebugScreenOverlay overlay = new DebugScreenOverlay(this);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        return String.join("\n", overlay.getLines(graphics, true)) + "\n" + String.join("\n", overlay.getLines(graphics, false));
    }

    public String passes() {
        return RenderSystem.getDevice().describeLastFrame();
    }

    public void setTimeOfDay(long ticks) {
        level.setDayTime(ticks);
    }

    public void stop() {
        levelRenderer.close();
        RenderSystem.getDevice().close();
    }
}
