// Stand-in for Minecraft's AtlasManager: owns the block atlas texture the terrain samples.
package net.minecraft.client.resources.model.sprite;

public class AtlasManager {
}
