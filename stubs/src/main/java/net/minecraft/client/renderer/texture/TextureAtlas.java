// Stand-in for Minecraft's TextureAtlas: the block atlas (the stand-in's is 256x256 with one mip
// level and no pixels).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    public TextureAtlas(Identifier location) {
        this.texture = RenderSystem.getDevice().createTexture(location::toString,
            GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8_UNORM, 256, 256, 1, 1);
        this.textureView = RenderSystem.getDevice().createTextureView(this.texture);
    }
}
