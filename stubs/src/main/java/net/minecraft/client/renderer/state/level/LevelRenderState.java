// Stand-in for Minecraft's LevelRenderState: what the level renderer extracted for one frame.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public boolean shouldShowEntityOutlines;
}
