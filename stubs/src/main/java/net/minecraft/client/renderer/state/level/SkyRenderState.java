// Stand-in for Minecraft's SkyRenderState: sky colours and the sun and moon angles (radians, 0 = overhead).
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    public int skyColor;
    public int sunriseAndSunsetColor;
    public float sunAngle;
    public float moonAngle;
}
