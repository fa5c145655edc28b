// Stand-in for Minecraft's TagKey: a named tag of blocks or fluids.
package net.minecraft.tags;

public record TagKey<T>(String name) {
}
