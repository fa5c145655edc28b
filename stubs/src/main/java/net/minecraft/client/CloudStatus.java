// Stand-in for Minecraft's CloudStatus: the clouds option.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
