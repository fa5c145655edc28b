// Stand-in for Minecraft's Util: the platform that opens a folder; here it prints the path instead.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openPath(Path path) {
            System.out.println("Opening " + path.toAbsolutePath());
        }
    }
}
