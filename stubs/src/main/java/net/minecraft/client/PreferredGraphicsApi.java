// Stand-in for Minecraft's PreferredGraphicsApi: the graphics API option saved in options.txt.
package net.minecraft.client;

public enum PreferredGraphicsApi {
    DEFAULT,
    OPENGL,
    VULKAN
}
