// Stand-in for Blaze3D's QuadInstance: the per-vertex light coordinates of the block quad being emitted.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] lightCoords = new int[4];

    public int getLightCoords(int vertex) {
        return this.lightCoords[vertex];
    }

    public void setLightCoords(int vertex, int lightCoords) {
        this.lightCoords[vertex] = lightCoords;
    }
}
