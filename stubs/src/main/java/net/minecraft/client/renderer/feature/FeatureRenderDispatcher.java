// Stand-in for Minecraft's FeatureRenderDispatcher: draws every submit of a storage, order by
// order and phase by phase, with the buffers it was given.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;

public class FeatureRenderDispatcher implements AutoCloseable {
    private final RenderBuffers renderBuffers;

    public FeatureRenderDispatcher(RenderBuffers renderBuffers, ModelManager modelManager, AtlasManager atlasManager,
            Font font, GameRenderState gameRenderState) {
        this.renderBuffers = renderBuffers;
    }

    /**
     * The submits of a frame, ready for the main pass.
     */
    public record PreparedFrame(SubmitNodeStorage storage) {
    }

    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        return new PreparedFrame(storage);
    }

    private FeatureFrameContext createFrameContext() {
        return new FeatureFrameContext(this.renderBuffers);
    }

    public void renderAllFeatures(SubmitNodeStorage storage) {
        FeatureFrameContext context = createFrameContext();
        for (SubmitNodeCollection submits : storage.getSubmitsPerOrder().values()) {
            for (FeatureRenderPhase<?> phase : submits.allPhases()) {
                phase.render(context);
            }
        }
    }

    @Override
    public void close() {
    }
}
