/*
 * The three terrain layers. TerrainRegion sizes and indexes its per-layer state by these ordinals.
 */
package com.selvilin.core.render;

public enum TerrainLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
