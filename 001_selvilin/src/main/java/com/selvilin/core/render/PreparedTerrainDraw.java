/*
 * Carries one terrain draw: its batch key, encoded instance, index range and base vertex.
 */
package com.selvilin.core.render;

public record PreparedTerrainDraw(TerrainBatchKey key, int encodedInstance, int indexCount, int firstIndex, int baseVertex) {
}
