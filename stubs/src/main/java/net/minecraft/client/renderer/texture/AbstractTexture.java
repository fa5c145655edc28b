// Stand-in for Minecraft's AbstractTexture: a GPU texture and the view passes sample it through.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    public GpuTextureView getTextureView() {
        return this.textureView;
    }
}
