// Stand-in for Minecraft's SharedConstants: the running game's version and its resource pack format.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion(64);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }

    public record WorldVersion(int resourcePackFormat) {
        public PackFormat packVersion(PackType type) {
            return new PackFormat(resourcePackFormat);
        }
    }

    public record PackFormat(int major) {
    }
}
