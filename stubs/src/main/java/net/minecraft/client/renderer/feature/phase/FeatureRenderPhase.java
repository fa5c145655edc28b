// Stand-in for Minecraft's FeatureRenderPhase: the submits of one kind, and how each is drawn.
package net.minecraft.client.renderer.feature.phase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.feature.FeatureFrameContext;

public class FeatureRenderPhase<T> {
    private final List<T> submits = new ArrayList<>();
    private final BiConsumer<T, FeatureFrameContext> renderer;

    public FeatureRenderPhase(BiConsumer<T, FeatureFrameContext> renderer) {
        this.renderer = renderer;
    }

    public void add(T submit) {
        this.submits.add(submit);
    }

    public boolean isEmpty() {
        return this.submits.isEmpty();
    }

    public void render(FeatureFrameContext context) {
        for (T submit : this.submits) {
            this.renderer.accept(submit, context);
        }
    }
}
