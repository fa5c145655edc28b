// Stand-in for Minecraft's PackType: the kind of pack a format number is asked for.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
