// Stand-in for Minecraft's TextureManager: the textures by location, each made on first use; the only one
// asked for is the block atlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier location) {
        return this.textures.computeIfAbsent(location, TextureAtlas::new);
    }
}
