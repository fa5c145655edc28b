// Stand-in for Minecraft's DeltaTracker: the stand-in renders one frame per tick, so the partial tick is whole.
package net.minecraft.client;

public class DeltaTracker {
    public static final DeltaTracker ONE = new DeltaTracker();

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 1.0F;
    }
}
