// Stand-in for Minecraft's FogData: the fog distances and colour of one frame.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float environmentalEnd;
    public float skyEnd;
    public float cloudEnd;
    public final Vector4f color = new Vector4f();
}
